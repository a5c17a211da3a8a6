/*
 * Signs users in against the database and keeps the signed-in user as JSON under one local storage
 * key. login checks the password, account and this device's id in one transaction, binds the
 * device id to the account and raises the S09A counter by one. logout lowers that counter by one.
 * isLogin only tests that the stored string is non-empty, and localLogOut writes an empty string,
 * so both agree with getLocal's empty check.
 */
package com.ly.binary.lypowerfulsearch.model

import android.content.Context
import com.alibaba.fastjson.JSON
import com.ly.binary.lypowerfulsearch.MainApplication
import com.ly.binary.lypowerfulsearch.bean.User
import com.ly.binary.lypowerfulsearch.database.QueryBase
import com.ly.binary.lypowerfulsearch.utils.DeviceId
import com.ly.binary.lypowerfulsearch.storage.getSpString
import com.ly.binary.lypowerfulsearch.storage.putSpString
import rx.Subscriber

class UserModel: QueryBase() {

    companion object {
        /**
         * Returns a new instance on each call, and no state is kept between instances.
         */
        fun current() = UserModel()
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON cannot be parsed.
     */
    fun getLocal(context: Context) : User? {
        val localUser = getSpString(context, PREF_USER)
        if (localUser.isNotEmpty()) {
            return try {
                JSON.parseObject<User>(localUser, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        return null
    }

    fun isLogin(context: Context) = getSpString(context, PREF_USER).isNotEmpty()

    fun localLogOut(context: Context){
        putSpString(context, PREF_USER, "")
    }

    fun localLogIn(context: Context, user: User) {
        try {
            val json = JSON.toJSONString(user)
            putSpString(context, PREF_USER, json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun login(account: String, password: String, callback: Subscriber<User>) {
        requestUserWithDeviceId(account, password, callback)
    }

    /**
     * Sets S09A001 to the first row's value minus one, and the result is true when any row was
     * updated.
     */
    fun logout(callback: Subscriber<Boolean>) {
        val updateS09ASql = "update S09A set S09A001 = (select top 1 S09A001 from S09A) - 1"
        executeAsync(callback) {
            getConnection().use { conn ->
                conn.prepareStatement(updateS09ASql).executeUpdate() > 0
            }
        }
    }

    private fun requestUserWithDeviceId(userAccount: String,
                                        password: String,
                                        subscriber: Subscriber<User>) {
        // A row matches only while the S09A counter is below S04A's UserNumber, the password and
        // account match, and shoujiId is null, empty or equal to this device's id.
        val checkUserSql = "select u.UserNo, u.UserName, u.pwd_mobile, u.shoujiId, u.CDKey from " +
                " UserInfo u where " +
                "(select top 1 S09A001 from S09A) < (select top 1 UserNumber from S04A) " +
                " and u.pwd_mobile = ? " +
                " and u.UserNo = ? " +
                " and  (isnull(u.shoujiId, '') = '' or u.shoujiId = ? ) "
        val updateDeviceIdSql = "update UserInfo set UserInfo.shoujiId = ? where UserInfo.UserNo = ?"
        val addSumSql = "update S09A set S09A001 = (select top 1 S09A001 from S09A) + 1"

        // The block yields User?, which is null when no row matched, so the subscriber is cast to
        // accept a nullable value.
        @Suppress("UNCHECKED_CAST")
        executeAsync(subscriber as Subscriber<User?>) {
            getConnection().use { conn ->
                conn.autoCommit = false

                val checkUserStmt = conn.prepareStatement(checkUserSql)
                checkUserStmt.setString(1, password)
                checkUserStmt.setString(2, userAccount)
                checkUserStmt.setString(3, DeviceId.get(MainApplication.current()!!))

                val checkUserResultSet = checkUserStmt.executeQuery()
                // Only the first matching row is used.
                val isUserValid = checkUserResultSet.next()

                if (isUserValid) {
                    conn.prepareStatement(updateDeviceIdSql).apply {
                        setString(1, DeviceId.get(MainApplication.current()!!))
                        setString(2, userAccount)
                        executeUpdate()
                    }

                    conn.prepareStatement(addSumSql).executeUpdate()
                }

                var user : User? = null

                if (isUserValid) {
                    // Fields are read from the check query's row, which stays open while the two
                    // updates run on the same connection.
                    user = User().apply {
                        this.password = checkUserResultSet.getString("pwd_mobile")
                        this.userName = checkUserResultSet.getString("UserName")
                        this.account = checkUserResultSet.getString("UserNo")
                        this.cdKey = checkUserResultSet.getString("CDKey")
                    }
                }

                conn.commit()
                // autoCommit is restored before use closes the connection.
                conn.autoCommit = true
                user
            }
        }
    }

}

private const val PREF_USER = "pref_user"
