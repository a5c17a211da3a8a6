/*
 * Tests, loads and saves the database connection settings. testConnection opens a connection from
 * the given config inside executeAsync and closes it at once, so only whether opening succeeds
 * reaches the subscriber. Settings are kept as a fastjson string under one storage key.
 */
package com.ly.binary.lypowerfulsearch.model

import android.content.Context
import com.alibaba.fastjson.JSON
import com.ly.binary.lypowerfulsearch.bean.DataBaseConfig
import com.ly.binary.lypowerfulsearch.database.DEFAULT_NAME
import com.ly.binary.lypowerfulsearch.database.DEFAULT_PORT
import com.ly.binary.lypowerfulsearch.database.DEFAULT_USER_NAME
import com.ly.binary.lypowerfulsearch.database.QueryBase
import com.ly.binary.lypowerfulsearch.database.getConnection
import com.ly.binary.lypowerfulsearch.storage.getSpString
import com.ly.binary.lypowerfulsearch.storage.putSpString
import rx.Subscriber

class DatabaseModel : QueryBase() {

    fun testConnection(dataBaseConfig: DataBaseConfig, callback: Subscriber<Unit>) {
        executeAsync(callback) {
            getConnection(dataBaseConfig).close()
        }
    }

    /**
     * Nothing stored returns the built-in default config, while stored text that fails to parse
     * returns null instead of the default.
     */
    fun getLocalDataBaseConfig(context: Context): DataBaseConfig? {
        val localDataBaseConfig = getSpString(context, PREF_DATA_BASE_KEY)
        if (localDataBaseConfig.isNotEmpty()) {
            return try {
                JSON.parseObject(localDataBaseConfig, DataBaseConfig::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        return DataBaseConfig().apply {
            serverHost = "erp-server.example"
            serverPort = DEFAULT_PORT
            databaseName = DEFAULT_NAME
            username = DEFAULT_USER_NAME
            password = "YOUR_DATABASE_PASSWORD"
        }
    }

    /**
     * Serialization or storage errors are printed and swallowed, so the caller gets no failure
     * signal.
     */
    fun saveDataBaseConfigLocal(context: Context, dataBaseConfig: DataBaseConfig) {
        try {
            val json = JSON.toJSONString(dataBaseConfig)
            putSpString(context, PREF_DATA_BASE_KEY, json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

private const val PREF_DATA_BASE_KEY = "pre_data_base_key"
