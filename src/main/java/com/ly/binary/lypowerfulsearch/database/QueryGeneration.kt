/*
 * Builds a SQL call from a base statement and optional filters, runs it through executeAsync with
 * the caller's subscriber, and turns the result set into a QueryResult of column names and rows.
 * appendQueryParameters and queryParameterValues must stay in step. The first writes a ? for each
 * non-empty value, and the second lists those values in the same order, so list index i binds
 * placeholder i+1. An empty keyword, or an enabled but empty filter, is written as a '%%' literal
 * and adds no value.
 */
package com.ly.binary.lypowerfulsearch.database

import android.text.TextUtils
import com.ly.binary.lypowerfulsearch.bean.QueryResult
import java.sql.ResultSet
import rx.Subscriber

class QueryGeneration : QueryBase() {

    fun execute(sql: String,
                key: String,
                startTime: String = "",
                endTime: String = "",
                shouldUseParam1: Boolean,
                filterParam1: String,
                shouldUseParam2: Boolean,
                filterParam2: String,
                callback: Subscriber<QueryResult>) {

        val sqlStr = appendQueryParameters(sql, key, startTime, endTime, shouldUseParam1, filterParam1, shouldUseParam2, filterParam2)
        val values = queryParameterValues(key, startTime, endTime, shouldUseParam1, filterParam1, shouldUseParam2, filterParam2)

        executeAsync(callback) {
            // use closes both the statement and the connection even when the query throws, and the
            // result set is fully read before they close.
            getConnection().use { conn ->
                conn.prepareStatement(sqlStr).use { pst ->
                    values.forEachIndexed { index, value ->
                        pst.setString(index + 1, value)
                    }
                    resolveQueryResult(pst.executeQuery())
                }
            }
        }
    }

    private fun appendQueryParameters(queryCode: String,
                                  searchKeyword: String,
                                  startTime: String,
                                  endTime: String,
                                  showParam1: Boolean,
                                  param1: String,
                                  showParam2: Boolean,
                                  param2: String): String {
        // Each supplied value is a placeholder bound in the order given by queryParameterValues
        val sqlBuilder = StringBuilder(queryCode)
        if (TextUtils.isEmpty(searchKeyword)) {
            // With no keyword this literal replaces the placeholder, so queryParameterValues must
            // not add a value for it.
            sqlBuilder.append(" '%%' ")
        } else {
            sqlBuilder.append(" ? ")
        }

        if (!TextUtils.isEmpty(startTime)) {
            // Only startTime decides this, so endTime is bound as given, even when it is empty.
            sqlBuilder.append(" ,@btime=?, @etime=? ")
        }

        // The flag decides whether @CanShu2 appears at all, and the value decides between a
        // placeholder and the '%%' literal.
        if (showParam1) {
            if (!TextUtils.isEmpty(param1)) {
                sqlBuilder.append(", @CanShu2=? ")
            } else {
                sqlBuilder.append(", @CanShu2='%%' ")
            }
        }

        if (showParam2) {
            if (!TextUtils.isEmpty(param2)) {
                sqlBuilder.append(", @CanShu3=? ")
            } else {
                sqlBuilder.append(", @CanShu3='%%' ")
            }
        }
        return sqlBuilder.toString()
    }

    private fun queryParameterValues(searchKeyword: String,
                                     startTime: String,
                                     endTime: String,
                                     showParam1: Boolean,
                                     param1: String,
                                     showParam2: Boolean,
                                     param2: String): List<String> {
        val values = ArrayList<String>()
        if (!TextUtils.isEmpty(searchKeyword)) {
            values.add(searchKeyword)
        }
        if (!TextUtils.isEmpty(startTime)) {
            values.add(startTime)
            values.add(endTime)
        }
        if (showParam1 && !TextUtils.isEmpty(param1)) {
            values.add(param1)
        }
        if (showParam2 && !TextUtils.isEmpty(param2)) {
            values.add(param2)
        }
        return values
    }

    /**
     * JDBC columns are 1-based, hence i + 1. A null result set yields an empty QueryResult, and a
     * null column name becomes "".
     */
    private fun resolveQueryResult(resultSet: ResultSet?): QueryResult {
        val queryResult = QueryResult()
        if (resultSet != null) {
            val resultMetaData = resultSet.metaData
            for (i in 0 until resultMetaData.columnCount) {
                queryResult.metaData.add(resultMetaData.getColumnName(i + 1) ?: "")
            }

            // Cells are added in column order, so each row's cell index matches its name's index
            // in metaData.
            while (resultSet.next()) {
                val row = QueryResult.Row()
                for (i in 0 until resultMetaData.columnCount) {
                    // An image column is already a Blob here; an SQL NULL becomes an empty cell.
                    row.data.add(resultSet.getObject(i + 1) ?: "")
                }
                queryResult.rows.add(row)
            }
        }
        return queryResult
    }
}
