// Stand-in for React Native's ReactMethod: marks a method that JS may call.
package com.facebook.react.bridge

/**
 * Lacks the isBlockingSynchronousMethod option of React Native's ReactMethod.
 */
annotation class ReactMethod
