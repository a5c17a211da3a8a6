/*
 * Opens SQL Server connections through the jTDS JDBC driver and prints result sets to standard
 * output. The config overload checks its fields, builds host:port and delegates to the parameter
 * overload. The parameter overload falls back to the constants here, registers the driver, sets
 * the login timeout and connects.
 */
package com.ly.binary.lypowerfulsearch.database

import com.ly.binary.lypowerfulsearch.bean.DataBaseConfig

import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException

const val DEFAULT_HOST = "db-server.example"
const val DEFAULT_HOST_NAME = "db-server.example:49196"
const val DEFAULT_NAME = "LYEA1Erp"
const val DEFAULT_USER_NAME = "sa"
const val DEFAULT_PASSWORD = "YOUR_DB_PASSWORD"
const val DEFAULT_PORT = "49196"

private const val CONN_STRING_FORMAT = "jdbc:jtds:sqlserver://%s/%s"
private const val JTDS_DRIVER = "net.sourceforge.jtds.jdbc.Driver"
private const val DEFAULT_TIME_OUT_IN_SECOND = 6

@Throws(ClassNotFoundException::class, SQLException::class)
fun getConnection(host: String = DEFAULT_HOST_NAME,
                  databaseName: String = DEFAULT_NAME,
                  userName: String =DEFAULT_USER_NAME,
                  password :String = DEFAULT_PASSWORD,
                  loginTimeOutSeconds:Int = DEFAULT_TIME_OUT_IN_SECOND): Connection {
    var conn: Connection
    try {
        // Step 1: Loading or registering the jTDS JDBC driver class
        Class.forName(JTDS_DRIVER)
        // Step 2: Opening database connection
        // Step 2.A: Create and get connection using DriverManager class
        val connStr = String.format(CONN_STRING_FORMAT, host, databaseName)
        // The login timeout is static on DriverManager, so it also applies to connections opened
        // later anywhere in the process.
        DriverManager.setLoginTimeout(loginTimeOutSeconds)
        conn = DriverManager.getConnection(connStr, userName, password)

    } catch (cnfe: ClassNotFoundException) {
        throw cnfe
    } catch (ex: SQLException) {
        throw ex
    }

    return conn
}

@Throws(SQLException::class)
fun getConnection(config: DataBaseConfig):Connection{
    val host:String? = config.serverHost
    val databaseName:String? = config.databaseName
    val userName:String? = config.username
    val password:String? = config.password
    // A null in any of these four raises SQLException rather than falling back to the default
    // constants.
    if(null != host && null != databaseName && null != userName && null != password){
        return getConnection(host+ ":" + config.serverPort, databaseName, userName, password)
    }
    throw SQLException("getConnection 出错， $config")
}

/**
 * Prints a header of column names tagged with zero-based indexes, then one line per row; JDBC
 * columns are one-based, hence i + 1. Exceptions are printed, not thrown, so a failure ends output
 * partway.
 */
fun display(resultSet: ResultSet) {
    try {
        val rsmd = resultSet.metaData
        val columnCount = rsmd.columnCount
        for (i in 0 until columnCount) {
            print("${rsmd.getColumnName(i + 1)}($i)    ")
        }
        println("")
        while (resultSet.next()) {
            val rowColumnCount = rsmd.columnCount
            for (i in 0 until rowColumnCount) {
                // An SQL NULL prints as "null", as the string template accepts a null value.
                print("${resultSet.getObject(i + 1)}($i)    ")
            }
            println("")
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
