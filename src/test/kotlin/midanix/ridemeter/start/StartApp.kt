package midanix.ridemeter.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.printToString
import java.io.File
import midanix.ridemeter.screens.MeterActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start launcher (not a test: Surefire's *Test pattern skips it). Boots MeterApplication
 * (TestMeterApplication: Environment setting LOCALHOST, i.e. the stubs/ server) and MeterActivity
 * under Robolectric, prints the text on screen and writes target/screenshots/start.png.
 *   stubs/server/start.sh && mvn -B -pl app -am test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
  @get:Rule
  val rule = createAndroidComposeRule<MeterActivity>()

  @Test
  fun start() {
    // Lets the start destination, the session check and the first loads settle.
    repeat(10) {
      Thread.sleep(300)
      rule.waitForIdle()
    }
    val activity = rule.activity
    println("=== app: ${activity.application.javaClass.name}, activity: ${activity.javaClass.name}")
    rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().indices.forEach { i ->
      println(rule.onAllNodes(isRoot(), useUnmergedTree = true)[i].printToString(maxDepth = Int.MAX_VALUE))
    }

    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val file = File("target/screenshots/start.png")
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("=== screenshot: ${file.absolutePath} (${view.width}x${view.height})")
  }
}
