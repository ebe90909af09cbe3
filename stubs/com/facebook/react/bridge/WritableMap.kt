// Stand-in for React Native's WritableMap: a plain map instead of the native one.
package com.facebook.react.bridge

/**
 * A HashMap class here, so tests can index it directly; React Native's WritableMap is an
 * interface.
 */
class WritableMap : HashMap<String, Any?>() {
  fun putString(key: String, value: String?) {
    put(key, value)
  }

  fun putDouble(key: String, value: Double) {
    put(key, value)
  }
}
