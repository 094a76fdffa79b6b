/*
 * Hands out sequential identifiers from a counter kept in settings, so the numbering continues
 * across instances that share those settings.
 */
package com.google.android.libraries.navigation.internal.gl

import com.google.android.libraries.navigation.internal.aap.ClassInitRegistry
import com.google.android.libraries.navigation.internal.jb.GmmSettings
import com.google.android.libraries.navigation.internal.jb.SettingKey
import com.google.android.libraries.navigation.internal.jb.SettingScope

class IdGenerator(private val gmmSettings: GmmSettings) {

    /**
     * Reads the counter (0 if unset), stores the next value and returns the one read, so the first
     * call gives "0" and the next "1". Synchronized so two callers on one instance never read the
     * same value.
     */
    @Synchronized
    fun nextId(): Identifier {
        val id = gmmSettings.getInt(nextIdKey, 0)
        gmmSettings.setInt(nextIdKey, id + 1)
        return Identifier(id.toString())
    }

    companion object {
        init {
            ClassInitRegistry.register("com.google.android.libraries.navigation.internal.gl.c")
        }

        private val nextIdKey = SettingKey("GMM_STORAGE_NEXT_ID", SettingScope.DEFAULT)
    }
}
