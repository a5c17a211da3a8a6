/*
 * Keeps a static reference to the running Application, assigned when onCreate runs.
 */
package com.ly.binary.lypowerfulsearch

import android.app.Application

class MainApplication : Application() {

    companion object {
        private var mInstance: MainApplication? = null

        /**
         * Null until onCreate has run.
         */
        fun current(): MainApplication? {
            return mInstance
        }

    }

    override fun onCreate() {
        super.onCreate()
        mInstance = this
    }

}
