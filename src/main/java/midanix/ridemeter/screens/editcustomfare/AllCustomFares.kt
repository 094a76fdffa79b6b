/*
 * Suspending helper that fetches all custom fares from the shared SqliteUtils instance.
 */
package midanix.ridemeter.screens.editcustomfare

import midanix.ridemeter.sql.SqliteUtils

suspend fun loadAllCustomFares() = SqliteUtils.instance.getAllCustomFares()
