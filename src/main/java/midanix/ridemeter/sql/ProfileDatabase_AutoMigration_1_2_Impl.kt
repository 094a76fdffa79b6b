/*
 * Moves Profile from schema version 1 to 2: adds a nullable driver_realtime_status column, then
 * rebuilds the table by copying rows into a new definition and swapping it in, and finally runs
 * the post-migrate callback on the same connection.
 */
package midanix.ridemeter.sql

import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class ProfileDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {
  private val callback: AutoMigrationSpec

  init {
    callback = DeleteFleetLocation()
  }

  public override fun migrate(connection: SQLiteConnection) {
    // Every existing row gets NULL here, so the copy below can leave this column out and lose
    // nothing.
    connection.execSQL("ALTER TABLE `Profile` ADD COLUMN `driver_realtime_status` TEXT DEFAULT NULL")
  // Only columns named here survive; any other column of the old table is discarded by the
  // rebuild.
  connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_Profile` (`id` TEXT NOT NULL, `email` TEXT NOT NULL, `phone` TEXT, `full_name` TEXT, `taxi_company_name` TEXT, `has_uploaded_initial_trips` INTEGER NOT NULL, `is_meter_pro_enabled` INTEGER NOT NULL, `is_ad_free_enabled` INTEGER NOT NULL, `fcm_token` TEXT, `venmo_username` TEXT, `stripe_account` TEXT, `driver_realtime_status` TEXT, `is_test_account` INTEGER NOT NULL, `profile_photo_url` TEXT, PRIMARY KEY(`id`))")
    connection.execSQL("INSERT INTO `_new_Profile` (`id`,`email`,`phone`,`full_name`,`taxi_company_name`,`has_uploaded_initial_trips`,`is_meter_pro_enabled`,`is_ad_free_enabled`,`fcm_token`,`venmo_username`,`stripe_account`,`is_test_account`,`profile_photo_url`) SELECT `id`,`email`,`phone`,`full_name`,`taxi_company_name`,`has_uploaded_initial_trips`,`is_meter_pro_enabled`,`is_ad_free_enabled`,`fcm_token`,`venmo_username`,`stripe_account`,`is_test_account`,`profile_photo_url` FROM `Profile`")
    connection.execSQL("DROP TABLE `Profile`")
    connection.execSQL("ALTER TABLE `_new_Profile` RENAME TO `Profile`")
    callback.onPostMigrate(connection)
  }
}
