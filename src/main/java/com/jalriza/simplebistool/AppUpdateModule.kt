/*
 * Downloads an update APK from one fixed HTTPS location on a background thread, checks it, and
 * opens the system package installer on it. downloadAndInstallApk validates the URL and filename
 * on the calling thread. It then claims the shared downloading flag so only one download runs at a
 * time, and the worker thread releases that flag on every outcome. Progress reaches JavaScript as
 * AppUpdateProgress events through emitProgress. The promise settles with "permission_required",
 * "installer_opened" or a rejection.
 */
package com.jalriza.simplebistool

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

@ReactModule(name = AppUpdateModule.NAME)
class AppUpdateModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

  /**
   * Busy flag shared across calls; it is set by compareAndSet before the thread starts and cleared
   * in the worker's finally block.
   */
  private val downloading = AtomicBoolean(false)

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun downloadAndInstallApk(url: String, filename: String, promise: Promise) {
    // A malformed URL becomes null, so it gets the same INVALID_UPDATE rejection as a URL that
    // parses but fails the checks below.
    val parsedUrl = try {
      URL(url)
    } catch (_: Exception) {
      null
    }
    val path = parsedUrl?.path.orEmpty()
    // Every part of the URL is pinned: scheme, host, no port or port 443 (-1 means none is given),
    // no credentials, query or fragment, and a path with exactly 24 lowercase hex characters.
    val validUrl = parsedUrl != null &&
        parsedUrl.protocol == "https" &&
        parsedUrl.host == "vendor.example" &&
        parsedUrl.port in listOf(-1, 443) &&
        parsedUrl.userInfo == null &&
        parsedUrl.query == null &&
        parsedUrl.ref == null &&
        path.matches(Regex("/de/downloads/vendor-tool/file/android/[0-9a-f]{24}/download\\.apk"))

    // The filename is later joined onto the cache directory, and this pattern also keeps it free
    // of path separators; vendor-tool-1.4.2.apk passes, while vendor-tool-1.4.apk does not.
    if (!validUrl || !filename.matches(Regex("vendor-tool-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk"))) {
      promise.reject("INVALID_UPDATE", "Ungültiger Tool-Download.")
      return
    }

    if (!downloading.compareAndSet(false, true)) {
      promise.reject("UPDATE_BUSY", "Ein Update wird bereits heruntergeladen.")
      return
    }

    Thread {
      var temporaryFile: File? = null
      var connection: HttpURLConnection? = null
      try {
        // On Android 8.0 and later, without permission to install unknown apps, the user is sent
        // to the settings screen and nothing is downloaded on this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
          !context.packageManager.canRequestPackageInstalls()) {
          val settingsIntent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
          ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          context.startActivity(settingsIntent)
          promise.resolve("permission_required")
          return@Thread
        }

        val downloadDirectory = File(context.cacheDir, "tool-updates")
        if (!downloadDirectory.isDirectory && !downloadDirectory.mkdirs()) {
          throw IllegalStateException("Update-Verzeichnis nicht verfügbar.")
        }
        val target = File(downloadDirectory, filename)
        val temporary = File(downloadDirectory, "pending-$filename")
        temporaryFile = temporary
        connection = parsedUrl.openConnection() as HttpURLConnection
        // Redirects are not followed, so a 3xx answer fails the 200 check below instead of leading
        // away from the validated host.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.connect()
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
          throw IllegalStateException("APK-Download fehlgeschlagen: HTTP ${connection.responseCode}")
        }
        // contentLengthLong is -1 when no length is sent, which passes this check; the per-chunk
        // check against MAX_BYTES still caps the file.
        val expectedLength = connection.contentLengthLong
        if (expectedLength > MAX_BYTES) throw IllegalStateException("APK ist zu groß.")
        var lastProgress = 0
        var written = 0L
        emitProgress("progress", 0.0)
        connection.inputStream.use { input ->
          temporary.outputStream().use { output ->
            val buffer = ByteArray(32768)
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              written += read
              if (written > MAX_BYTES) throw IllegalStateException("APK ist zu groß.")
              output.write(buffer, 0, read)
              // This is the percent of the announced length, so 16384 of 65536 bytes gives 25.
              // With an unknown length it is -1, which differs from the starting 0 and is
              // therefore emitted once.
              val progress = if (expectedLength > 0) {
                ((written * 100) / expectedLength).toInt().coerceIn(0, 100)
              } else {
                -1
              }
              if (progress != lastProgress) {
                lastProgress = progress
                emitProgress("progress", progress.toDouble())
              }
            }
          }
        }
        // && binds tighter than ||, so an empty body always fails, while a length mismatch fails
        // only when a length was announced.
        if (written == 0L || expectedLength >= 0 && written != expectedLength) {
          throw IllegalStateException("APK-Download ist unvollständig.")
        }
        // Parsing the archive confirms it is a readable APK before its package name and version
        // code are compared.
        val packageInfo = context.packageManager.getPackageArchiveInfo(temporary.absolutePath, 0)
          ?: throw IllegalStateException("Ungültige APK-Datei.")
        val downloadedVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          packageInfo.longVersionCode
        } else {
          @Suppress("DEPRECATION")
          packageInfo.versionCode.toLong()
        }
        // The APK is accepted only when its package name equals this app's and its version code is
        // above 15.
        if (packageInfo.packageName != context.packageName || downloadedVersionCode <= 15L) {
          throw IllegalStateException("APK gehört nicht zum Tool oder ist kein neueres Update.")
        }
        // The old file is removed first, so the rename below does not depend on how renameTo
        // treats an existing target.
        if (target.exists() && !target.delete()) {
          throw IllegalStateException("Vorherige Update-Datei konnte nicht ersetzt werden.")
        }
        if (!temporary.renameTo(target)) {
          throw IllegalStateException("Update-Datei konnte nicht gespeichert werden.")
        }
        emitProgress("downloaded", 100.0)
        // The authority has to match a FileProvider set up for the tool-updates cache folder;
        // otherwise getUriForFile throws, and the call ends in UPDATE_FAILED.
        val uri = FileProvider.getUriForFile(
          context,
          "${context.packageName}.toolupdates",
          target
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
          setDataAndType(uri, "application/vnd.android.package-archive")
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(installIntent)
        promise.resolve("installer_opened")
      } catch (error: Exception) {
        // Any thrown check above ends here; both this path and return@Thread still run the finally
        // block.
        promise.reject("UPDATE_FAILED", error.message, error)
      } finally {
        // Always remove the temporary APK; the final file is kept for the installer.
        temporaryFile?.delete()
        connection?.disconnect()
        downloading.set(false)
      }
    }.start()
  }

  /**
   * Sends a status and a progress value (0 to 100, or -1 when the length is unknown) under the
   * AppUpdateProgress event name.
   */
  private fun emitProgress(status: String, value: Double) {
    val payload = Arguments.createMap()
    payload.putString("status", status)
    payload.putDouble("progress", value)
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("AppUpdateProgress", payload)
  }

  /**
   * Empty on purpose: the JavaScript event emitter can call these to register listeners, and
   * events are emitted regardless.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Double) {}

  companion object {
    const val NAME = "AppUpdateModule"
    /**
     * 512 MiB, or 536870912 bytes, checked against both the announced length and the bytes
     * actually written.
     */
    private const val MAX_BYTES = 512L * 1024L * 1024L
  }
}
