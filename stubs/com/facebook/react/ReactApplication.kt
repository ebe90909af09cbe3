// Stand-in for React Native's ReactApplication: the application that names the host's packages.
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}
