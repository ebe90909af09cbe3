// Stand-in for React Native's ReactNativeHost: lists the packages whose native modules are loaded.
package com.facebook.react

import android.app.Application

/**
 * The application is ignored in this stub; React Native's host keeps it for getApplication.
 */
abstract class ReactNativeHost(application: Application) {
  abstract fun getPackages(): List<ReactPackage>
}
