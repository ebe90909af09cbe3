/*
 * Checks that the launcher starts MainActivity and that MainActivity registers the splash screen.
 * It also checks that MainActivity wraps React's default delegate for component main in Expo's
 * wrapper and that AppUpdateModule is loaded. AppUpdateModuleTest also uses launchApp to reach the
 * React context. The back test covers both branches of the back handling by lowering SDK_INT to 30
 * for the second launch.
 */
package com.jalriza.simplebistool

import android.os.Build
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Starts the app as the launcher does. */
fun launchApp(): MainActivity {
  val app = RuntimeEnvironment.getApplication()
  // Uses the manifest's launcher intent, so a wrong launcher activity fails here.
  val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
  assertEquals(MainActivity::class.java.name, intent.component!!.className)
  // setup() runs create, start and resume, so the delegate has loaded the native modules when this
  // returns.
  return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startLoadsTheAppWithTheUpdateModule() {
    val activity = launchApp()
    assertSame(activity, SplashScreenManager.activity)
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
    assertEquals("main", wrapper.delegate.mainComponentName)
    assertTrue(wrapper.currentReactContext!!.getNativeModule("AppUpdateModule") is AppUpdateModule)
  }

  @Test
  fun backFinishesOnAndroid12UpAndMovesTheTaskBackBefore() {
    val current = launchApp()
    current.onBackPressed()
    assertTrue(current.isFinishing)

    // Later launches in this test see API 30 through Build.VERSION.SDK_INT.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    val old = launchApp()
    old.onBackPressed()
    assertTrue(shadowOf(old).isTaskMovedToBack)
    assertFalse(old.isFinishing)
  }
}
