/*
 * Installs Timber's debug tree at process start so log calls produce output.
 */
package com.zalnevio.qwixxscore

import android.app.Application

import timber.log.Timber

class ClickerApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
    }
}
