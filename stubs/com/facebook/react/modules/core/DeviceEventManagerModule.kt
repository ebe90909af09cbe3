// Stand-in for React Native's DeviceEventManagerModule: only its emitter of events to JS.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  /**
   * A plain fun interface here; React Native's emitter is a JavaScriptModule that the context
   * proxies to JS.
   */
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
