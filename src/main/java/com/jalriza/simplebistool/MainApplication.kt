/*
 * Makes the app a React Native application whose host loads only the native modules of
 * AppUpdatePackage.
 */
package com.jalriza.simplebistool

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages() = listOf(AppUpdatePackage())
  }
}
