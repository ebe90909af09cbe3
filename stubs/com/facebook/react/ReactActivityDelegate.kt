// Stand-in for React Native's ReactActivityDelegate: where the JS engine would render the main
// component, it loads one ReactApplicationContext with the native modules of the host's packages.
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import com.facebook.react.bridge.ReactApplicationContext

open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
  private var reactContext: ReactApplicationContext? = null

  open val currentReactContext: ReactApplicationContext?
    get() = reactContext

  /**
   * In this stub the context and every package's modules are ready when onCreate returns; React
   * Native loads the instance in the background, so currentReactContext stays null until then.
   */
  open fun onCreate(savedInstanceState: Bundle?) {
    val context = ReactApplicationContext(activity.applicationContext)
    (activity.application as ReactApplication).reactNativeHost.getPackages()
      .forEach { context.addNativeModules(it.createNativeModules(context)) }
    reactContext = context
  }
}
