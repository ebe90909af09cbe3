// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the new architecture is on.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  /**
   * Always true here; React Native's value stays false until load() turns it on.
   */
  val fabricEnabled = true
}
