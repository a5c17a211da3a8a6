/*
 * Loads the app_config rows linked to a user account through user_app_config and maps each to an
 * AppConfig. execute runs the query on a background thread through QueryBase.executeAsync and
 * hands the finished list to the subscriber on the main thread.
 */
package com.ly.binary.lypowerfulsearch.database

import com.ly.binary.lypowerfulsearch.bean.AppConfig
import com.ly.binary.lypowerfulsearch.bean.DB_OPERATION_QUERY

import java.sql.ResultSet

import rx.Subscriber

private const val SQL = "select * from app_config where app_config.id in (select btnno from user_app_config where userNo = ? )"

class QueryAppConfig : QueryBase() {

    fun execute(account: String, callback: Subscriber<List<AppConfig>>) {
        executeAsync(callback, {
            // Both use blocks close the statement and then the connection once the rows are read,
            // even if reading throws.
            getConnection().use {
                it.prepareStatement(SQL).use {
                    it.setString(1, account)
                    resolveAppConfigList(it.executeQuery())
                }
            }
        })
    }

    /**
     * getInt returns 0 for SQL NULL, so non-positive widths and heights keep the AppConfig
     * defaults: columnWidth 0 leaves 80, while 120 sets 120. Null strings become empty, except
     * operation and btnname, which get their own defaults.
     */
    private fun resolveAppConfigList(resultSet: ResultSet?): List<AppConfig> {
        val appConfigs = arrayListOf<AppConfig>()
        while (resultSet?.next() == true) {
            val appConfig = AppConfig()
            appConfig.id = resultSet.getInt("id")
            appConfig.title = resultSet.getString("title") ?: ""
            appConfig.sql = resultSet.getString("sql") ?: ""
            appConfig.operation = resultSet.getString("operation") ?: DB_OPERATION_QUERY
            appConfig.order = resultSet.getInt("order")
            appConfig.btnName = resultSet.getString("btnname") ?: "搜索"
            resultSet.getInt("columnWidth").let {
                if(it > 0){
                    appConfig.columnWidth = it
                }
            }
            resultSet.getInt("columnHeight").let {
                if(it > 0){
                    appConfig.rowHeight = it
                }
            }
            appConfig.beginTime = resultSet.getString("btime")?:""
            appConfig.filterParam1 = resultSet.getString("CanShu2")?:""
            appConfig.filterParam2 = resultSet.getString("CanShu3")?:""
            appConfig.searchHint = resultSet.getString("CanShu1")?:""
            appConfigs.add(appConfig)
        }
        return appConfigs
    }
}
