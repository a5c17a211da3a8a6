/*
 * Runs a query through getConnection against an in-process TDS server and captures what display
 * prints to standard output. It prints a header line of each column label followed by its index,
 * then one line per row in the same form, with a null value printed as null and four spaces after
 * every cell.
 */
package com.ly.binary.lypowerfulsearch.database

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Test
import tds.TdsServer

class DataBaseUtilsTest {
    @Test
    fun displayPrintsColumnsAndRows() {
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        TdsServer(0, "sa", "secret", DEFAULT_NAME).use { server ->
            getConnection("127.0.0.1:${server.port}", DEFAULT_NAME, "sa", "secret").use {
                // System.out is swapped only around the query and restored in finally, so a
                // failing query still leaves the runner's output in place.
                System.setOut(PrintStream(printed, true, "UTF-8"))
                try {
                    display(it.createStatement().executeQuery("select UserNo, UserName, shoujiId from UserInfo order by UserNo"))
                } finally {
                    System.setOut(stdout)
                }
            }
        }
        assertEquals("UserNo(0)    UserName(1)    shoujiId(2)    \nli(0)    李四(1)    null(2)    \nzhang(0)    张三(1)    null(2)    \n",
            printed.toString("UTF-8"))
    }
}
