/*
 * Tabular query result: column names in metaData, each row's values in order.
 */
package com.ly.binary.lypowerfulsearch.bean

class QueryResult {
    class Row {
        val data = arrayListOf<Any>()
    }

    val metaData = arrayListOf<String>()
    val rows = arrayListOf<Row>()

}
