// Stand-in for React Native's Promise: the JS side hands one in to each call that returns a value.
package com.facebook.react.bridge

/**
 * Only three of the methods of React Native's Promise, which has further reject overloads.
 */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}
