// Stand-in for Expo's SplashScreenManager: keeps the activity that the splash is registered on.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var activity: Activity? = null
    private set

  /**
   * Only records the activity; Expo's manager also shows the splash screen on it.
   */
  fun registerOnActivity(activity: Activity) {
    this.activity = activity
  }
}
