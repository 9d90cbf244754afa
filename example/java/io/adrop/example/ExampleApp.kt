package io.adrop.example

import android.app.Application
import startup.SdkInitializer

/**
 * The example app: starts the SDK as an app does, before any screen.
 */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        SdkInitializer.initialize(this, false)
    }
}
