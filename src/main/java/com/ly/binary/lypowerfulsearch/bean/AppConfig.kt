/*
 * Holds one configured query screen: its SQL, operation, display sizes, button label and filter
 * values. It is filled from a database row and passed between Android components as a Parcelable.
 * The parcel carries no field names, so the order in which fields are written is all that matches
 * them up.
 */
package com.ly.binary.lypowerfulsearch.bean

import android.os.Parcel
import android.os.Parcelable

const val DB_OPERATION_QUERY = "query"
const val DEFAULT_COLUMN_WIDTH_DP = 80
const val DEFAULT_ROW_HEIGHT_DP = 34

class AppConfig() : Parcelable {
    var id:Int = 0
    var title:String = ""
    var sql:String = ""
    /**
     * Kept at this default unless the app_config row holds a positive width; rowHeight follows the
     * same rule.
     */
    var columnWidth:Int= DEFAULT_COLUMN_WIDTH_DP
    var operation:String = DB_OPERATION_QUERY
    var order:Int = 0  // 显示顺序
    var btnName = ""  // 按钮名称或显示名称
    var rowHeight = DEFAULT_ROW_HEIGHT_DP
    var beginTime = ""  // 时间可见时间起始时刻
    var filterParam1 = ""  // 不可见参数1 如厂点
    var filterParam2 = ""  // 不可见参数2 如 分组
    var searchHint = ""  // 搜索关键字

    /**
     * Reads must follow writeToParcel's order exactly, four ints and eight strings interleaved, so
     * a new field goes at the same position in both methods.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        title = parcel.readString()
        sql = parcel.readString()
        columnWidth = parcel.readInt()
        operation = parcel.readString()
        order = parcel.readInt()
        btnName = parcel.readString()
        rowHeight = parcel.readInt()
        beginTime = parcel.readString()
        filterParam1 = parcel.readString()
        filterParam2 = parcel.readString()
        searchHint = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(sql)
        parcel.writeInt(columnWidth)
        parcel.writeString(operation)
        parcel.writeInt(order)
        parcel.writeString(btnName)
        parcel.writeInt(rowHeight)
        parcel.writeString(beginTime)
        parcel.writeString(filterParam1)
        parcel.writeString(filterParam2)
        parcel.writeString(searchHint)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR because Parcelable looks up a static field of that name to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<AppConfig> {
        override fun createFromParcel(parcel: Parcel): AppConfig {
            return AppConfig(parcel)
        }

        override fun newArray(size: Int): Array<AppConfig?> {
            return arrayOfNulls(size)
        }
    }
}
