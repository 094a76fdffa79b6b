/*
 * Finds the one-time code the local stub server logged for an email. It walks up from the working
 * directory to the folder that holds stubs/server, then polls that server's log.
 */
package midanix.ridemeter.repos

import java.io.File
import kotlinx.coroutines.delay

/** The one-time code the local replacement server (stubs/server) logged for this address. */
internal suspend fun loggedCode(email: String): String {
    var dir: File? = File(System.getProperty("user.dir")).absoluteFile
    // At the filesystem root dir becomes null, and File(null, path) then resolves the log as a
    // relative path.
    while (dir != null && !File(dir, "stubs/server").isDirectory) dir = dir.parentFile
    val log = File(dir, "stubs/server/target/stub-server.log")
    val pattern = Regex("one-time code for ${Regex.escape(email)}: (\\d+)")
    // Up to 50 reads 100 ms apart, about 5 seconds. The last match is used, so a newer code for
    // the same address wins.
    repeat(50) {
        pattern.findAll(log.readText()).lastOrNull()?.let { return it.groupValues[1] }
        delay(100)
    }
    error("no code logged for $email in $log")
}
