/*
 * Stores and reads string values by key in one private SharedPreferences file shared by both
 * helpers.
 */
package com.ly.binary.lypowerfulsearch.storage

import android.content.Context

const val KEY_APP_CONFIG = "key_app_config"

private const val DEFAULT_FILE_NAME = "ly_sp_file"

fun putSpString(context: Context, key: String, value: String) {
    // apply() updates the in-memory copy at once and writes to disk in the background, so an
    // immediate getSpString already sees the value.
    context.getSharedPreferences(DEFAULT_FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
}

fun getSpString(context: Context, key: String, defaultValue: String = ""): String {
    return context.getSharedPreferences(DEFAULT_FILE_NAME, Context.MODE_PRIVATE).getString(key, defaultValue)
}
