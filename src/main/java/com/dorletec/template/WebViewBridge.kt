/*
 * Exposes native Android features to JavaScript running in the activity's WebView, including
 * intents for casting, sharing, calls and printing, vibration, the clipboard, notifications,
 * media-session metadata, NFC arming, and file operations inside a folder picked through the
 * Storage Access Framework. Most methods check a flag on activity.config first and, when it is
 * off, return a neutral string such as "false", "[]" or an empty string instead of throwing.
 * Results go back to JS as strings or booleans, so folder results are "true"/"false" text or JSON
 * text. Bridge calls arrive off the UI thread, so methods that start activities, show toasts or
 * touch the WebView post that work with runOnUiThread or webView.post. The NFC methods only set
 * pending fields on the activity and never touch a tag themselves.
 */
package com.dorletec.template

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.JavascriptInterface
import android.widget.Toast

import androidx.core.app.NotificationCompat

import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

class WebViewBridge(private val activity: WebViewActivity) {

    @JavascriptInterface
    fun castMedia(mediaUrl: String) {
        activity.runOnUiThread {
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(Uri.parse(mediaUrl), "video/*")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                activity.startActivity(Intent.createChooser(intent, "Cast to..."))
            } catch (_: Exception) {
                Toast.makeText(activity, "No casting app found", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Returns the human-readable app name. */
    @JavascriptInterface
    fun getAppName(): String = activity.config.appName

    /** Returns the app version name (e.g. "1.0.0"). */
    @JavascriptInterface
    fun getAppVersion(): String {
        // Falls back to "1.0" both when versionName is null and when the package lookup throws, so
        // JS always receives a non-null string.
        return try {
            @Suppress("DEPRECATION")
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "1.0"
        } catch (_: Exception) { "1.0" }
    }

    /**
     * Trigger device vibration for [durationMs] milliseconds.
     * Requires permVibrate=true in the config.
     * No-op if the permission is disabled.
     */
    @JavascriptInterface
    fun vibrate(durationMs: Long) {
        if (!activity.config.permVibrate) return
        try {
            // Uses VibratorManager's default vibrator on API 31 (S) and later, and the older
            // VIBRATOR_SERVICE below that. vibratePattern repeats the same selection, so any
            // change must be made in both places.
            val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                val vm = activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                        as android.os.VibratorManager
                vm.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                activity.getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator
            }
            // VibrationEffect exists from API 26 (O), and older devices use the deprecated
            // duration overload. createOneShot rejects a non-positive duration with
            // IllegalArgumentException, which the catch below only logs.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                vibrator.vibrate(android.os.VibrationEffect.createOneShot(
                    durationMs, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(durationMs)
            }
        } catch (e: Exception) {
            // Failures are logged under the tag WebViewActivity, and JS receives no result either
            // way.
            android.util.Log.e("WebViewActivity", "Vibrate failed", e)
        }
    }

    /**
     * Pattern vibration: accepts a JSON array of ms values [wait, on, off, on, ...]
     * e.g. "[0, 100, 50, 100]"
     * Requires permVibrate=true in the config.
     */
    @JavascriptInterface
    fun vibratePattern(patternJson: String) {
        if (!activity.config.permVibrate) return
        try {
            val arr = JSONArray(patternJson)
            // Malformed JSON or a non-numeric element throws JSONException, which the catch below
            // handles. For "[0, 100, 50, 100]" the array is [0, 100, 50, 100]: start at once,
            // vibrate 100 ms, pause 50 ms, then vibrate 100 ms.
            val pattern = LongArray(arr.length()) { arr.getLong(it) }
            val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                val vm = activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                        as android.os.VibratorManager
                vm.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                activity.getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the pattern once instead of looping from an index.
                vibrator.vibrate(android.os.VibrationEffect.createWaveform(pattern, -1))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(pattern, -1)
            }
        } catch (e: Exception) {
            android.util.Log.e("WebViewActivity", "Vibrate pattern failed", e)
        }
    }

    /**
     * Initiate a phone call with the given [phoneNumber].
     * Requires permPhone=true in the config.
     * If CALL_PHONE permission is already granted, dials directly.
     * Otherwise opens the system dialler (ACTION_DIAL) as a fallback.
     */
    @JavascriptInterface
    fun makePhoneCall(phoneNumber: String) {
        if (!activity.config.permPhone) return
        try {
            // Permission is checked at call time. Without CALL_PHONE, ACTION_CALL would be
            // refused, so ACTION_DIAL only pre-fills the dialler. Uri.fromParts encodes the number
            // as an opaque part, so characters such as '#' are escaped rather than parsed as a
            // fragment.
            val granted = activity.checkSelfPermission(Manifest.permission.CALL_PHONE) ==
                    PackageManager.PERMISSION_GRANTED
            val intent = if (granted) {
                Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null))
            } else {
                Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null))
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            android.util.Log.e("WebViewActivity", "Phone call failed", e)
        }
    }

    /**
     * Works asynchronously. When the feature is off, failure is reported at once through
     * dispatchSafResultToJs under the same requestId. Otherwise the id is stored on the activity
     * so the picker's outcome can be matched to this request. Only one pending id is held, so a
     * second request made before the first finishes replaces it.
     */
    @JavascriptInterface
    fun requestFolderAccess(requestId: String) {
        if (!activity.config.permSafFolderAccess) {
            activity.dispatchSafResultToJs(
                ok = false,
                errorCode = "",
                requestId = requestId
            )
            return
        }
        // The id must be stored before the picker opens so it is already set when the picker's
        // result arrives.
        activity.pendingSafRequestId = requestId
        activity.runOnUiThread {
            activity.openSafFolderPicker()
        }
    }

    /**
     * Returns "true" only when the feature is enabled and getSafTreeUri yields a non-blank value.
     */
    @JavascriptInterface
    fun hasFolderAccess(): String {
        if (!activity.config.permSafFolderAccess) return "false"
        val uriRaw = activity.getSafTreeUri()
        return (!uriRaw.isNullOrBlank()).toString()
    }

    /**
     * Reflects only the config flag, whether or not a folder has been picked, unlike
     * hasFolderAccess.
     */
    @JavascriptInterface
    fun isFolderAccessEnabled(): String {
        return activity.config.permSafFolderAccess.toString()
    }

    /**
     * A disabled feature and a missing folder give the same empty result, so JS needs
     * isFolderAccessEnabled to tell the two apart.
     */
    @JavascriptInterface
    fun getFolderAccessUri(): String {
        if (!activity.config.permSafFolderAccess) return ""
        return activity.getSafTreeUri().orEmpty()
    }

    @JavascriptInterface
    fun clearFolderAccess() {
        // When disabled, the call is silently ignored.
        if (!activity.config.permSafFolderAccess) return
        activity.clearSafTreeUri()
    }

    @JavascriptInterface
    fun listFolderEntries(relativePath: String): String {
        if (!activity.config.permSafFolderAccess) return "[]"
        // The lookup passes createDirs=false and allowMissing=true, so a missing directory
        // resolves to null and yields "[]" rather than an error.
        val dir = activity.getSafDocumentByRelativePath(relativePath, createDirs = false, allowMissing = true)
            ?: return "[]"
        val arr = JSONArray()
        // Each child becomes one JSON object. For example, a 12-byte file named a.txt gives name
        // "a.txt", isDirectory false and length 12, plus its URI string and lastModified
        // milliseconds.
        dir.listFiles().forEach { file ->
            arr.put(
                JSONObject().apply {
                    // DocumentFile names can be null, and orEmpty keeps the key present with an
                    // empty value.
                    put("name", file.name.orEmpty())
                    put("uri", file.uri.toString())
                    put("isDirectory", file.isDirectory)
                    put("length", file.length())
                    put("lastModified", file.lastModified())
                }
            )
        }
        return arr.toString()
    }

    @JavascriptInterface
    fun readTextFile(relativePath: String): String {
        if (!activity.config.permSafFolderAccess) return ""
        // The lookup passes allowMissing=false, so a missing path returns null here. A directory
        // is rejected by the isFile check.
        val file = activity.getSafDocumentByRelativePath(relativePath, createDirs = false, allowMissing = false) ?: return ""
        if (!file.isFile) return ""
        // Decodes the whole file as UTF-8 into memory. A null stream or an I/O error gives the
        // same empty result as an empty file.
        return runCatching {
            activity.contentResolver.openInputStream(file.uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        }.getOrNull().orEmpty()
    }

    @JavascriptInterface
    fun writeTextFile(relativePath: String, content: String): String {
        if (!activity.config.permSafFolderAccess) return "false"
        // createDirs=true is passed to resolution, but the resolved document must still be a file
        // for the write to happen.
        val file = activity.getSafDocumentByRelativePath(relativePath, createDirs = true, allowMissing = false) ?: return "false"
        if (!file.isFile) return "false"
        return runCatching {
            // Mode "wt" truncates the file before writing, so shorter content does not leave a
            // tail of the old bytes. A null stream triggers error() inside runCatching, which
            // makes the result "false".
            activity.contentResolver.openOutputStream(file.uri, "wt")?.use { out ->
                out.write(content.toByteArray(Charsets.UTF_8))
                out.flush()
            } ?: error("Could not open output stream")
        }.isSuccess.toString()
    }

    @JavascriptInterface
    fun mkdir(relativePath: String): String {
        if (!activity.config.permSafFolderAccess) return "false"
        // Returns "true" whenever the path resolves to a directory, including one that already
        // existed. An existing file at that path gives "false".
        val dir = activity.getSafDocumentByRelativePath(relativePath, createDirs = true, allowMissing = true) ?: return "false"
        return dir.isDirectory.toString()
    }

    @JavascriptInterface
    fun renameEntry(relativePath: String, newName: String): String {
        if (!activity.config.permSafFolderAccess) return "false"
        // The new name is validated by isSafeLeafName before any lookup happens.
        if (!activity.isSafeLeafName(newName)) return "false"

        // The allowMissing=true lookup runs only when the allowMissing=false lookup returned null.
        val entry = activity.getSafDocumentByRelativePath(relativePath, createDirs = false, allowMissing = false)
            ?: activity.getSafDocumentByRelativePath(relativePath, createDirs = false, allowMissing = true)
            ?: return "false"
        // An entry without a known parent cannot be checked for collisions, so it is refused.
        val parent = entry.parentFile ?: return "false"
        val collision = parent.findFile(newName)
        // Another document already named newName blocks the rename. A match with the entry's own
        // URI, meaning a rename to its current name, is allowed through.
        if (collision != null && collision.uri != entry.uri) return "false"

        // Exceptions from renameTo count as false.
        return runCatching { entry.renameTo(newName) }.getOrDefault(false).toString()
    }

    @JavascriptInterface
    fun deleteEntry(relativePath: String, recursive: String): String {
        if (!activity.config.permSafFolderAccess) return "false"
        val normalized = activity.sanitizeRelativePath(relativePath) ?: return "false"
        // A rejected path (null) and an empty normalized path are both refused, so this call
        // cannot target the folder the paths are relative to.
        if (normalized.isEmpty()) return "false"

        val entry = activity.getSafDocumentByRelativePath(normalized, createDirs = false, allowMissing = false)
            ?: activity.getSafDocumentByRelativePath(normalized, createDirs = false, allowMissing = true)
            ?: return "false"

        // Only "true", in any letter case, enables recursion. Values such as "1" or "yes" count as
        // non-recursive.
        val wantsRecursive = recursive.equals("true", ignoreCase = true)
        val ok = if (entry.isDirectory && !wantsRecursive) {
            // Non-recursive delete only removes an empty directory
            if (entry.listFiles().isEmpty()) runCatching { entry.delete() }.getOrDefault(false) else false
        } else {
            // Files and recursive directory deletes both go through deleteDocumentRecursive, and
            // its result is returned unchanged.
            activity.deleteDocumentRecursive(entry)
        }
        return ok.toString()
    }

    @JavascriptInterface
    fun setMediaMetadata(title: String, artist: String, artworkUrl: String) {
        if (!activity.config.enableMediaNotification) return
        // Title and artist are stored on the calling thread before the artwork fetch starts.
        activity.lastMediaTitle = title
        activity.lastMediaArtist = artist

        // The artwork download runs on a new thread, because network I/O is not allowed on the
        // main thread. Session and notification updates are then posted back to the UI thread.
        kotlin.concurrent.thread {
            val bmp = if (artworkUrl.isNotBlank()) {
                runCatching {
                    val conn = URL(artworkUrl).openConnection() as java.net.HttpURLConnection
                    // Connect and read are each limited to 4000 ms. A bad URL, an HTTP error
                    // status, or bytes that do not decode all leave bmp null, and metadata is
                    // still published without art.
                    conn.connectTimeout = 4000; conn.readTimeout = 4000
                    // The finally block disconnects even when reading throws.
                    val bytes = try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }.getOrNull()
            } else null

            activity.runOnUiThread {
                // With no media session, only the notification is refused an update of metadata
                // and is refreshed alone. An empty title falls back to the app name, and art is
                // added only when a bitmap was decoded.
                activity.mediaSession?.let { session ->
                    val meta = android.media.MediaMetadata.Builder()
                        .putString(android.media.MediaMetadata.METADATA_KEY_TITLE,
                            title.ifEmpty { activity.config.appName })
                        .putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, artist)
                        .also { b -> if (bmp != null) b.putBitmap(android.media.MediaMetadata.METADATA_KEY_ART, bmp) }
                        .build()
                    session.setMetadata(meta)
                }
                activity.updateMediaNotification(bmp)
            }
        }
    }

    @JavascriptInterface
    fun setPlaybackState(isPlaying: Boolean, positionMs: Long, durationMs: Long) {
        if (!activity.config.enableMediaNotification) return
        // isPlayingMedia is set before the session and the notification are updated.
        activity.isPlayingMedia = isPlaying
        val state = if (isPlaying)
            android.media.session.PlaybackState.STATE_PLAYING
        else
            android.media.session.PlaybackState.STATE_PAUSED

        // The position is paired with speed 1f, so the system can advance progress while playing.
        // The action mask advertises play, pause, next, previous and stop to system controls.
        activity.mediaSession?.setPlaybackState(
            android.media.session.PlaybackState.Builder()
                .setState(state, positionMs, 1f)
                .setActions(
                    android.media.session.PlaybackState.ACTION_PLAY or
                    android.media.session.PlaybackState.ACTION_PAUSE or
                    android.media.session.PlaybackState.ACTION_SKIP_TO_NEXT or
                    android.media.session.PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                    android.media.session.PlaybackState.ACTION_STOP
                ).build()
        )
        // Called without a bitmap argument, unlike the metadata path.
        activity.updateMediaNotification()
    }

    @JavascriptInterface
    fun clearMediaNotification() {
        // Not gated by enableMediaNotification, unlike the two setters above.
        activity.clearMediaNotification()
    }

    @JavascriptInterface
    fun print() {
        // The print adapter is created from the WebView's current content on the UI thread. For an
        // app named "Notes", the job is "Notes Document". Default PrintAttributes leave the
        // settings to the print dialog.
        activity.runOnUiThread {
            try {
                val printManager = activity.getSystemService(Context.PRINT_SERVICE)
                        as android.print.PrintManager
                val jobName = "${activity.config.appName} Document"
                val printAdapter = activity.webView.createPrintDocumentAdapter(jobName)
                printManager.print(jobName, printAdapter,
                    android.print.PrintAttributes.Builder().build())
            } catch (e: Exception) {
                android.util.Log.e("WebViewActivity", "Print failed", e)
            }
        }
    }

    // ── NFC ─────────────────────────────────────────────────────────────────

    /** Write an NDEF record — arms the write; fires on next tag detection. */
    @JavascriptInterface
    fun __nfcWrite(messageJson: String) {
        if (!activity.config.enableNfc) {
            // Calls the JS-side reject hook only if it is defined, passing a NotSupportedError
            // DOMException. evaluateJavascript must run on the WebView's thread, hence the post.
            activity.webView.post {
                activity.webView.evaluateJavascript(
                    "if(window.__nfcWriteReject) window.__nfcWriteReject(new DOMException('NFC disabled','NotSupportedError'));", null)
            }
            return
        }
        activity.nfcWritePendingData = messageJson
        // Arming a write disarms any pending lock. Arming a lock, however, leaves pending write
        // data in place.
        activity.nfcMakeReadOnlyPending = false
        android.util.Log.d("NFC", "Write queued — tap a tag")
        activity.runOnUiThread {
            Toast.makeText(
                activity, "Ready to write — tap an NFC tag", Toast.LENGTH_SHORT).show()
        }
    }

    /** Permanently lock a tag — arms the operation; fires on next tag detection. */
    @JavascriptInterface
    fun __nfcMakeReadOnly() {
        if (!activity.config.enableNfc) {
            activity.webView.post {
                activity.webView.evaluateJavascript(
                    "if(window.__nfcReadOnlyReject) window.__nfcReadOnlyReject(new DOMException('NFC disabled','NotSupportedError'));", null)
            }
            return
        }
        activity.nfcMakeReadOnlyPending = true
        android.util.Log.d("NFC", "Make-read-only queued — tap a tag")
        activity.runOnUiThread {
            Toast.makeText(
                activity, "Ready to lock — tap an NFC tag", Toast.LENGTH_SHORT).show()
        }
    }

    /** Cancel a pending NFC write/make-read-only from JS. */
    @JavascriptInterface
    fun __nfcCancelWrite() {
        // Not gated by enableNfc. With nothing armed, the call just leaves both fields cleared.
        activity.nfcWritePendingData     = null
        activity.nfcMakeReadOnlyPending = false
    }

    // ── Share / Clipboard ───────────────────────────────────────────────────

    /** Open the Android share sheet. */
    @JavascriptInterface
    fun shareNative(title: String, text: String, url: String) {
        activity.runOnUiThread {
            try {
                val combined = buildString {
                    if (text.isNotEmpty()) append(text)
                    // The newline is added only when text was already appended. For example, text
                    // "Hi" and URL "x" give "Hi\nx", while a URL alone gives "x".
                    if (url.isNotEmpty()) { if (isNotEmpty()) append("\n"); append(url) }
                }
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    if (title.isNotEmpty()) putExtra(Intent.EXTRA_SUBJECT, title)
                    putExtra(Intent.EXTRA_TEXT, combined)
                }
                // The title serves both as EXTRA_SUBJECT and as the chooser heading, and the
                // heading falls back to "Share" when the title is empty.
                activity.startActivity(
                    Intent.createChooser(sendIntent, title.ifEmpty { "Share" })
                )
            } catch (e: Exception) {
                android.util.Log.e("WebViewActivity", "Share failed", e)
            }
        }
    }

    /** Copy text to the system clipboard. */
    @JavascriptInterface
    fun copyToClipboard(text: String): Boolean {
        return try {
            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE)
                    as android.content.ClipboardManager
            // "Copied" is the clip's label, not its content. Any exception makes the method return
            // false.
            cm.setPrimaryClip(android.content.ClipData.newPlainText("Copied", text))
            true
        } catch (_: Exception) { false }
    }

    /** Read current clipboard text. Returns "" if empty or unavailable. */
    @JavascriptInterface
    fun readClipboard(): String {
        return try {
            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE)
                    as android.content.ClipboardManager
            val clip = cm.primaryClip
            if (clip != null && clip.itemCount > 0) {
                // Only the first item's text is read. A clip without text yields null and
                // therefore an empty string.
                clip.getItemAt(0).text?.toString() ?: ""
            } else ""
        } catch (_: Exception) { "" }
    }

    // ── Window control ──────────────────────────────────────────────────────

    /** Finishes the WebViewActivity. */
    @JavascriptInterface
    fun closeWindow() {
        // finish() is posted to the UI thread because bridge calls arrive on another thread.
        activity.runOnUiThread { activity.finish() }
    }

    // ── Web Notifications (show) ────────────────────────────────────────────

    /**
     * Show an Android system notification directly.
     * Returns true if shown successfully; false on failure.
     */
    @JavascriptInterface
    fun showNotification(title: String, body: String, icon: String, tag: String): Boolean {
        return try {
            val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists is allowed, so this runs on every
                // call on API 26 and later.
                nm.createNotificationChannel(
                    NotificationChannel("web_notifications", "Website Notifications",
                        NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
            // With a tag, its hashCode is the id, so reusing a tag replaces the earlier
            // notification. Without a tag, the id falls in 9000–9999: a clock ending in 437 ms
            // gives 437 + 9000 = 9437. Untagged notifications with the same millisecond remainder
            // replace each other.
            val notifId = if (tag.isNotEmpty()) tag.hashCode() else (System.currentTimeMillis() % 1000).toInt() + 9000

            // Tap intent brings the app back to the foreground
            val tapIntent = activity.packageManager
                .getLaunchIntentForPackage(activity.packageName)
                ?.apply { flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP }
            // notifId doubles as the request code, so each id gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes a reused one, and an explicit mutability flag is
            // required on API 31 and later.
            val pendingTap = PendingIntent.getActivity(
                activity, notifId, tapIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

            // Uses the platform info icon as the small icon. Auto-cancel removes the notification
            // when it is tapped.
            val notif = NotificationCompat.Builder(activity, "web_notifications")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingTap)
                .build()
            nm.notify(notifId, notif)
            true
        } catch (e: Exception) {
            android.util.Log.e("WebViewActivity", "showNotification failed", e)
            false
        }
    }

    /**
     * Request POST_NOTIFICATIONS runtime permission on API 33+.
     * Returns "granted" if already granted; otherwise shows the system dialog and returns "default".
     * On API < 33 always returns "granted" (no runtime permission needed).
     */
    @JavascriptInterface
    fun requestNotificationPermission(): String {
        // Returns before the user answers the dialog, so the answer is never reflected here. A
        // previously denied permission also yields "default", and "denied" is never returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            val granted = activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
            if (granted) return "granted"
            activity.runOnUiThread {
                activity.requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1099)
            }
            return "default"
        }
        return "granted"
    }
}
