/*
 * Returns an identifier for the device that stays the same across calls. It tries, in order, a
 * value already kept in shared preferences, the system Android ID, and finally a random UUID.
 * Whichever value is chosen first is saved under one preference key, so later calls return it from
 * the first branch.
 */
package com.ly.binary.lypowerfulsearch.utils

import android.content.Context
import android.provider.Settings
import com.ly.binary.lypowerfulsearch.storage.getSpString
import com.ly.binary.lypowerfulsearch.storage.putSpString
import java.util.UUID

class DeviceId {

    companion object {
        /**
         * Locking means two first calls at once cannot each create and save a different random ID.
         */
        @Synchronized
        fun get(context: Context): String {
            var deviceId: String = getDeviceIdFromPref(context)
            if (deviceId.isNotEmpty()) {
                return deviceId
            }

            deviceId = getAndroidId(context)
            // An empty ID, or this one hard-coded value, is rejected and falls through to the UUID
            // branch.
            if (deviceId.isNotEmpty() && "9774d56d682e549c" != deviceId) {
                saveDeviceIdToPref(context, deviceId)
                return deviceId
            }
            // No usable Android ID: fall back to a random one and remember it
            deviceId = UUID.randomUUID().toString()
            saveDeviceIdToPref(context, deviceId)
            return deviceId
        }

        private fun getDeviceIdFromPref(context: Context): String {
            // An empty result means nothing has been saved under this key yet.
            return getSpString(context, "pref_device_id_key")
        }

        private fun getAndroidId(context: Context): String {
            var deviceId: String
            try {
                deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (ignore: SecurityException) {
                deviceId = ""
            }

            return deviceId
        }

        private fun saveDeviceIdToPref(context: Context, deviceId: String) {
            putSpString(context, "pref_device_id_key", deviceId)
        }
    }
}
