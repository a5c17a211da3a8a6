/*
 * User account record that fastjson binds from the JSON keys named in the annotations, with every
 * field nullable; toString lists all four fields on one line.
 */
package com.ly.binary.lypowerfulsearch.bean

import com.alibaba.fastjson.annotation.JSONField

class User {
    /**
     * "userName": "admin",
     * "password": "admin",
     * "account": "admin",
     * "cdKey": "12"
     */

    @JSONField(name = "userName")
    var userName: String? = null

    @JSONField(name = "password")
    var password: String? = null

    @JSONField(name = "account")
    var account: String? = null

    @JSONField(name = "cdKey")
    var cdKey: String? = null

    override fun toString(): String = "userName: $userName, password: $password, account: $account, cdKey: $cdKey"
}
