// Stand-in for React Native's ReactModule annotation: names a native module.
package com.facebook.react.module.annotations

/**
 * Only the name; React Native's ReactModule also takes flags such as needsEagerInit.
 */
annotation class ReactModule(val name: String)
