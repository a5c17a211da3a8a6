/*
 * Database connection settings that fastjson binds to the JSON keys given in the annotations;
 * getHostPort joins host and port, so srv and 1433 give srv:1433.
 */
package com.ly.binary.lypowerfulsearch.bean

import com.alibaba.fastjson.annotation.JSONField

class DataBaseConfig {

    @JSONField(name = "host")
    var serverHost: String? = null

    @JSONField(name = "port")
    var serverPort: String? = null

    @JSONField(name = "db_name")
    var databaseName: String? = null

    @JSONField(name = "user_name")
    var username: String? = null

    @JSONField(name = "password")
    var password: String? = null

    fun getHostPort(): String = "$serverHost:$serverPort"

}
