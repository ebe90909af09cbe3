// Stand-in for React Native's Arguments: makes the maps that are sent to the JS side.
package com.facebook.react.bridge

object Arguments {
  /**
   * Returns a plain map here; React Native returns a WritableNativeMap.
   */
  fun createMap() = WritableMap()
}
