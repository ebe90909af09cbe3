// Stand-in for React Native's ReactApplicationContext: the app's context with its native modules;
// events emitted to JS are kept in order for the JS side stand-in to read.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.Collections

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  private val nativeModules = mutableMapOf<String, NativeModule>()
  val emittedEvents: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())

  fun addNativeModules(modules: List<NativeModule>) = modules.forEach { nativeModules[it.getName()] = it }

  fun getNativeModule(name: String): NativeModule? = nativeModules[name]

  /**
   * Any type gets a new emitter that only records the event. A type that RCTDeviceEventEmitter
   * does not implement makes cast throw ClassCastException, whereas React Native hands out a proxy
   * to the JS module of that type.
   */
  fun <T> getJSModule(type: Class<T>): T =
    type.cast(RCTDeviceEventEmitter { name, data -> emittedEvents.add(name to data) })
}
