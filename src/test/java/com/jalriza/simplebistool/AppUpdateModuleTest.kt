/*
 * Drives AppUpdateModule.downloadAndInstallApk through the app's real startup under Robolectric,
 * with every https download answered by a local HttpServer whose handler each test can swap
 * through respond. LocalVendor sends https URLs to that server. TestPromise turns the module's
 * promise into a string to compare. events() reads the progress events that the module emitted on
 * its context. The app starts lazily on first use of module, so startServer has already routed
 * URLs and granted install permission by then.
 */
package com.jalriza.simplebistool

import android.content.Intent
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Plays vendor.example: https URLs open on the local test server at [port]. */
object LocalVendor {
  /**
   * Read on every connection, so each test's route call moves later requests to that test's
   * server.
   */
  var port = 0
  private var installed = false

  @Synchronized
  fun route(serverPort: Int) {
    port = serverPort
    // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a second
    // call, so later tests only change port.
    if (!installed) URL.setURLStreamHandlerFactory { protocol ->
      if (protocol != "https") null else object : URLStreamHandler() {
        override fun openConnection(url: URL) = URL("http", "127.0.0.1", port, url.file).openConnection()
      }
    }
    installed = true
  }
}

/** The JS side's promise; await() also waits for the thread that settled it to end. */
class TestPromise : Promise {
  private val result = CompletableFuture<String>()
  /**
   * Volatile because the thread that settles the promise need not be the one that awaits it.
   */
  @Volatile private var thread: Thread? = null

  override fun resolve(value: Any?) = settle("$value")

  override fun reject(code: String, message: String?) = settle("$code: $message")

  override fun reject(code: String, message: String?, throwable: Throwable?) = settle("$code: $message")

  private fun settle(value: String) {
    thread = Thread.currentThread()
    result.complete(value)
  }

  /**
   * Waits at most 10 seconds, with a TimeoutException after that. It then joins the settling
   * thread if that is another thread, so whatever it does after settling has finished before the
   * test checks files or makes the next call.
   */
  fun await(): String = result.get(10, TimeUnit.SECONDS).also {
    thread?.takeIf { it !== Thread.currentThread() }?.join()
  }
}

@RunWith(RobolectricTestRunner::class)
class AppUpdateModuleTest {
  private val url = "https://vendor.example/de/downloads/vendor-tool/file/android/0123456789abcdef01234567/download.apk"
  private val filename = "vendor-tool-1.2.3.apk"
  /**
   * Read relative to the working directory, so target/update-16.apk must exist there before the
   * tests run.
   */
  private val update = File("target/update-16.apk").readBytes()
  private val app = RuntimeEnvironment.getApplication()
  private val directory = File(app.cacheDir, "tool-updates")
  @Volatile private var requests = 0
  /**
   * Volatile because the test thread swaps it while the server's thread reads it.
   */
  @Volatile private var respond: (HttpExchange) -> Unit = { send(it, 200, update) }
  /**
   * Port 0 lets the system pick a free port, which startServer reads back.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  private val context by lazy { launchApp().reactActivityDelegate.currentReactContext!! }
  private val module by lazy { context.getNativeModule("AppUpdateModule") as AppUpdateModule }

  @Before
  fun startServer() {
    // Each test has its own data directory, but FileProvider keeps the paths that it saw first.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    // use closes the exchange after respond, even when respond throws; requests counts every
    // request to any path.
    server.createContext("/") { requests++; it.use(respond) }
    server.start()
    LocalVendor.route(server.address.port)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
  }

  @After
  fun stopServer() = server.stop(0)

  /**
   * For HttpServer, a length of 0 means a chunked body of unknown length, and a positive length
   * sets Content-Length; the default is body.size.
   */
  private fun send(exchange: HttpExchange, code: Int, body: ByteArray, length: Long = body.size.toLong()) {
    exchange.sendResponseHeaders(code, length)
    exchange.responseBody.write(body)
  }

  private fun call(url: String = this.url, name: String = filename) =
    TestPromise().also { module.downloadAndInstallApk(url, name, it) }

  /**
   * Every emitted event must be AppUpdateProgress, and each one becomes a (status, progress) pair.
   */
  private fun events() = context.emittedEvents.map { (name, payload) ->
    assertEquals("AppUpdateProgress", name)
    (payload as WritableMap).let { it["status"] to it["progress"] }
  }

  @Test
  fun downloadsACheckedUpdateAndOpensTheInstaller() {
    assertEquals("installer_opened", call().await())
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("application/vnd.android.package-archive", intent.type)
    assertTrue(intent.dataString!!.startsWith("content://com.jalriza.simplebistool.toolupdates/"))
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    assertArrayEquals(update, File(directory, filename).readBytes())
    // Only the new file may be left in tool-updates.
    assertEquals(listOf(filename), directory.list()!!.toList())
    val events = events()
    val progress = events.map { it.second as Double }
    assertEquals(listOf("progress" to 0.0, "downloaded" to 100.0), listOf(events.first(), events.last()))
    assertEquals(progress.sorted(), progress)
    // The event before downloaded must already be at 100, e.g. progress 0, 37, 100, then
    // downloaded 100.
    assertEquals(100.0, progress[progress.size - 2], 0.0)
  }

  @Test
  fun unknownLengthStillDownloadsAndReportsMinusOne() {
    // Length 0 sends no Content-Length, so the module can only report progress -1.
    respond = { send(it, 200, update, 0) }
    assertEquals("installer_opened", call().await())
    assertTrue("progress" to -1.0 in events())
  }

  @Test
  fun invalidInputIsRejectedBeforeAnyRequest() {
    for ((badUrl, name) in listOf(
      url.replace("https:", "http:") to filename,
      url.replace("vendor.", "other.") to filename,
      "$url?v=1" to filename,
      url to "x/$filename"
    )) assertEquals("INVALID_UPDATE: Ungültiger Tool-Download.", call(badUrl, name).await())
    // Each bad case must be rejected before the server is reached.
    assertEquals(0, requests)
  }

  @Test
  fun oneDownloadAtATime() {
    val release = CountDownLatch(1)
    // Holds the server until released, so the first download is still running when the second call
    // arrives.
    respond = { release.await(); send(it, 200, update) }
    val first = call()
    assertEquals("UPDATE_BUSY: Ein Update wird bereits heruntergeladen.", call().await())
    release.countDown()
    assertEquals("installer_opened", first.await())
    // Once the first download has finished, a new call succeeds, so the busy state ends with that
    // download.
    assertEquals("installer_opened", call().await())
  }

  @Test
  fun withoutInstallPermissionOpensTheSettingsAndDownloadsNothing() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    assertEquals("permission_required", call().await())
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
    assertEquals("package:com.jalriza.simplebistool", intent.dataString)
    assertEquals(0, requests)
  }

  @Test
  fun failuresRejectAndLeaveNoFile() {
    for ((code, body, message) in listOf(
      Triple(404, ByteArray(0), "APK-Download fehlgeschlagen: HTTP 404"),
      Triple(200, "kein APK".toByteArray(), "Ungültige APK-Datei."),
      Triple(200, File("target/app.apk").readBytes(), "APK gehört nicht zum Tool oder ist kein neueres Update.")
    )) {
      respond = { send(it, code, body) }
      assertEquals("UPDATE_FAILED: $message", call().await())
      // After each failure the directory exists but is empty, so no partial or rejected file
      // remains.
      assertEquals(listOf<String>(), directory.list()!!.toList())
    }
  }
}
