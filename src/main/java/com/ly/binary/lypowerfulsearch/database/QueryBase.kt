/*
 * Base for database queries: it runs a blocking action on the io scheduler and delivers the single
 * result to a subscriber on the Android main thread.
 */
package com.ly.binary.lypowerfulsearch.database

import com.ly.binary.lypowerfulsearch.MainApplication
import com.ly.binary.lypowerfulsearch.model.DatabaseModel

import java.sql.Connection

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

open class QueryBase {

    protected fun <T> executeAsync(callback: Subscriber<T>, action: () -> T) {
        Observable.create<T> {
            it.onNext(action())
            it.onCompleted()
        }.run {
            subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(callback)
        }
    }

    /**
     * Uses the built-in defaults only when there is no Application instance or no stored config; a
     * stored config with a null field throws instead.
     */
    open fun getConnection(): Connection {
        MainApplication.current()?.let {
            DatabaseModel().getLocalDataBaseConfig(it)?.let {
                return getConnection(it)
            }
        }
        // Fall back to the built-in defaults; qualified to reach the top-level function, not this member
        return com.ly.binary.lypowerfulsearch.database.getConnection()
    }
}
