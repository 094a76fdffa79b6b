/*
 * Moves Profile from version 3 to 4 by rebuilding it: a new table is created, rows are copied
 * column by column, the old table is dropped and the new one renamed, then the spec's post-migrate
 * hook runs.
 */
package midanix.ridemeter.sql

import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class ProfileDatabase_AutoMigration_3_4_Impl : Migration(3, 4) {
  private val callback: AutoMigrationSpec

  init {
    callback = DeleteStripeAccountColumn()
  }

  public override fun migrate(connection: SQLiteConnection) {
    // At version 3, Profile still has stripe_account, which the 1-to-2 rebuild kept. Leaving it
    // out of this definition removes the column and its data.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_Profile` (`id` TEXT NOT NULL, `email` TEXT NOT NULL, `phone` TEXT, `full_name` TEXT, `taxi_company_name` TEXT, `has_uploaded_initial_trips` INTEGER NOT NULL, `is_meter_pro_enabled` INTEGER NOT NULL, `is_ad_free_enabled` INTEGER NOT NULL, `fcm_token` TEXT, `fcm_tokens` TEXT, `venmo_username` TEXT, `driver_realtime_status` TEXT, `is_test_account` INTEGER NOT NULL, `profile_photo_url` TEXT, PRIMARY KEY(`id`))")
    connection.execSQL("INSERT INTO `_new_Profile` (`id`,`email`,`phone`,`full_name`,`taxi_company_name`,`has_uploaded_initial_trips`,`is_meter_pro_enabled`,`is_ad_free_enabled`,`fcm_token`,`fcm_tokens`,`venmo_username`,`driver_realtime_status`,`is_test_account`,`profile_photo_url`) SELECT `id`,`email`,`phone`,`full_name`,`taxi_company_name`,`has_uploaded_initial_trips`,`is_meter_pro_enabled`,`is_ad_free_enabled`,`fcm_token`,`fcm_tokens`,`venmo_username`,`driver_realtime_status`,`is_test_account`,`profile_photo_url` FROM `Profile`")
    // Drop comes before the rename, because the new table cannot take the name Profile while the
    // old one exists.
    connection.execSQL("DROP TABLE `Profile`")
    connection.execSQL("ALTER TABLE `_new_Profile` RENAME TO `Profile`")
    callback.onPostMigrate(connection)
  }
}
