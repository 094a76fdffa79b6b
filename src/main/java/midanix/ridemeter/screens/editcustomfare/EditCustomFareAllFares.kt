/*
 * Fetches the custom fares held by the shared SqliteUtils instance on each call.
 */
package midanix.ridemeter.screens.editcustomfare

import midanix.ridemeter.sql.SqliteUtils

@Suppress("NOTHING_TO_INLINE")
internal inline fun loadAllCustomFares() = SqliteUtils.getInstance().allCustomFares
