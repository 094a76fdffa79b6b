/*
 * Declares TemplateDatabase, an abstract subclass of Room's RoomDatabase with no members.
 */
package midanix.ridemeter.templates

import androidx.room.RoomDatabase

abstract class TemplateDatabase : RoomDatabase()
