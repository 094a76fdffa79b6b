/*
 * Declares a Room auto-migration spec with no body, adding no annotations or callbacks.
 */
package midanix.ridemeter.sql

import androidx.room.migration.AutoMigrationSpec

class DeleteColumnMigration : AutoMigrationSpec
