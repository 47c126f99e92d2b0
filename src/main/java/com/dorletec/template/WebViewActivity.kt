package com.dorletec.template

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.media.session.MediaSession
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.documentfile.provider.DocumentFile

import org.json.JSONObject
import org.json.JSONTokener

class WebViewActivity : Activity() {

    lateinit var config: AppConfig
    lateinit var webView: WebView

    var pendingSafRequestId: String? = null

    var lastMediaTitle = ""
    var lastMediaArtist = ""
    var isPlayingMedia = false
    var mediaSession: MediaSession? = null
    private var lastArtwork: Bitmap? = null

    /** Armed by the page; used and cleared on the next tag. */
    @Volatile var nfcWritePendingData: String? = null
    @Volatile var nfcMakeReadOnlyPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        config = AppConfig.load(this)
        setTheme(if (config.fullscreen) R.style.Theme_DorleTec_Template_Fullscreen else R.style.Theme_DorleTec_Template)
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = runUserScripts(url, atStart = true)
            override fun onPageFinished(view: WebView, url: String) = runUserScripts(url, atStart = false)
        }
        webView.addJavascriptInterface(WebViewBridge(this), "AndroidBridge")
        setContentView(webView)
        if (config.enableMediaNotification) startMediaSession()
        webView.loadUrl(config.url)
        ConsentManager.requestConsent(this)
    }

    override fun onResume() {
        super.onResume()
        if (config.enableNfc) {
            NfcAdapter.getDefaultAdapter(this)?.enableReaderMode(this, ::onNfcTag,
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V, null)
        }
    }

    override fun onPause() {
        if (config.enableNfc) NfcAdapter.getDefaultAdapter(this)?.disableReaderMode(this)
        super.onPause()
    }

    override fun onDestroy() {
        mediaSession?.release()
        super.onDestroy()
    }

    // ── User scripts ────────────────────────────────────────────────────────

    private fun runUserScripts(url: String, atStart: Boolean) {
        config.userScripts
            .filter { it.enabled && (it.runAt == "document-start") == atStart && it.matches.any { p -> urlMatches(p, url) } }
            .forEach { webView.evaluateJavascript(it.code, null) }
    }

    /** A match pattern: "*" is a wildcard, and a "*" scheme stands for http and https. */
    private fun urlMatches(pattern: String, url: String): Boolean {
        val rest = pattern.removePrefix("*://")
        val regex = rest.split("*").joinToString(".*") { Regex.escape(it) }
        return Regex(if (rest != pattern) "https?://$regex" else regex).matches(url)
    }

    // ── Folder access ───────────────────────────────────────────────────────

    fun openSafFolderPicker() {
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
            SAF_GRANTS or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), SAF_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != SAF_REQUEST) return
        val requestId = pendingSafRequestId.orEmpty()
        pendingSafRequestId = null
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) {
            dispatchSafResultToJs(ok = false, errorCode = "cancelled", requestId = requestId)
            return
        }
        contentResolver.takePersistableUriPermission(uri, SAF_GRANTS)
        getPreferences(MODE_PRIVATE).edit().putString(SAF_URI_KEY, uri.toString()).apply()
        dispatchSafResultToJs(ok = true, errorCode = "", requestId = requestId, uri = uri.toString())
    }

    fun dispatchSafResultToJs(ok: Boolean, errorCode: String, requestId: String, uri: String = "") {
        val result = JSONObject().put("requestId", requestId).put("ok", ok).put("errorCode", errorCode).put("uri", uri)
        webView.post {
            webView.evaluateJavascript("if(window.__folderAccessResult) window.__folderAccessResult($result);", null)
        }
    }

    fun getSafTreeUri(): String? = getPreferences(MODE_PRIVATE).getString(SAF_URI_KEY, null)

    fun clearSafTreeUri() {
        getSafTreeUri()?.let { runCatching { contentResolver.releasePersistableUriPermission(Uri.parse(it), SAF_GRANTS) } }
        getPreferences(MODE_PRIVATE).edit().remove(SAF_URI_KEY).apply()
    }

    /** Normalises a '/'-separated path inside the chosen folder ("" is the folder); null when unsafe. */
    fun sanitizeRelativePath(path: String): String? {
        val segments = path.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
        return if (segments.all(::isSafeLeafName)) segments.joinToString("/") else null
    }

    fun isSafeLeafName(name: String): Boolean =
        name.isNotBlank() && name != "." && name != ".." && name.none { it == '/' || it == '\\' || it == '\u0000' }

    /**
     * The document at [relativePath] in the chosen folder: a folder when [allowMissing], else a file.
     * With [createDirs], missing folders on the way and the document itself are created.
     */
    fun getSafDocumentByRelativePath(relativePath: String, createDirs: Boolean, allowMissing: Boolean): DocumentFile? {
        val tree = getSafTreeUri() ?: return null
        val path = sanitizeRelativePath(relativePath) ?: return null
        var doc = DocumentFile.fromTreeUri(this, Uri.parse(tree)) ?: return null
        val segments = if (path.isEmpty()) emptyList() else path.split('/')
        for ((i, name) in segments.withIndex()) {
            doc = doc.findFile(name)
                ?: if (!createDirs) return null
                else if (i == segments.lastIndex && !allowMissing) doc.createFile("application/octet-stream", name) ?: return null
                else doc.createDirectory(name) ?: return null
        }
        return doc.takeIf { if (allowMissing) it.isDirectory else it.isFile }
    }

    fun deleteDocumentRecursive(doc: DocumentFile): Boolean =
        (!doc.isDirectory || doc.listFiles().all(::deleteDocumentRecursive)) && doc.delete()

    // ── Media session ───────────────────────────────────────────────────────

    private fun startMediaSession() {
        mediaSession = MediaSession(this, "WebViewActivity").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() = sendMediaAction("play")
                override fun onPause() = sendMediaAction("pause")
                override fun onSkipToNext() = sendMediaAction("nexttrack")
                override fun onSkipToPrevious() = sendMediaAction("previoustrack")
                override fun onStop() = sendMediaAction("stop")
            })
            isActive = true
        }
    }

    private fun sendMediaAction(action: String) {
        webView.evaluateJavascript("if(window.__mediaAction) window.__mediaAction('$action');", null)
    }

    fun updateMediaNotification(artwork: Bitmap? = null) {
        val session = mediaSession ?: return
        if (artwork != null) lastArtwork = artwork
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(MEDIA_CHANNEL, "Media playback", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, MEDIA_CHANNEL)
            .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken))
            .setSmallIcon(if (isPlayingMedia) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause)
            .setContentTitle(lastMediaTitle.ifEmpty { config.appName })
            .setContentText(lastMediaArtist)
            .setLargeIcon(lastArtwork)
            .setOngoing(isPlayingMedia)
            .setContentIntent(PendingIntent.getActivity(this, MEDIA_NOTIFICATION_ID,
                packageManager.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_IMMUTABLE))
            .build()
        nm.notify(MEDIA_NOTIFICATION_ID, notification)
    }

    fun clearMediaNotification() {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(MEDIA_NOTIFICATION_ID)
    }

    // ── NFC ─────────────────────────────────────────────────────────────────

    private fun onNfcTag(tag: Tag) {
        val data = nfcWritePendingData
        val lock = nfcMakeReadOnlyPending
        nfcWritePendingData = null
        nfcMakeReadOnlyPending = false
        if (data == null && !lock) return
        val ndef = Ndef.get(tag)
        val connected = runCatching { ndef!!.connect() }
        // A lock follows only a write that succeeded, as it can't be undone.
        val written = if (data == null) connected else
            connected.mapCatching { ndef!!.writeNdefMessage(ndefMessage(data)) }.also { reportNfc("Write", it) }
        if (lock) reportNfc("ReadOnly", written.mapCatching { check(ndef!!.makeReadOnly()) { "Tag can't be made read-only" } })
        runCatching { ndef?.close() }
    }

    /** Web NFC's shapes: a JSON string is one text record, else {"records":[{"recordType","data"}]}. */
    private fun ndefMessage(json: String): NdefMessage {
        val value = JSONTokener(json).nextValue()
        if (value is String) return NdefMessage(NdefRecord.createTextRecord(null, value))
        val records = (value as JSONObject).getJSONArray("records")
        return NdefMessage(Array(records.length()) { i ->
            val record = records.getJSONObject(i)
            when (record.getString("recordType")) {
                "text" -> NdefRecord.createTextRecord(null, record.getString("data"))
                "url" -> NdefRecord.createUri(record.getString("data"))
                else -> error("Unsupported recordType")
            }
        })
    }

    private fun reportNfc(operation: String, result: Result<Unit>) {
        val js = result.fold(
            { "if(window.__nfc${operation}Resolve) window.__nfc${operation}Resolve();" },
            { "if(window.__nfc${operation}Reject) window.__nfc${operation}Reject(new DOMException(" +
                "${JSONObject.quote(it.message ?: "NFC operation failed")},'NetworkError'));" })
        webView.post { webView.evaluateJavascript(js, null) }
    }

    companion object {
        private const val SAF_REQUEST = 4201
        private const val SAF_URI_KEY = "saf_tree_uri"
        private const val SAF_GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        private const val MEDIA_CHANNEL = "media_playback"
        private const val MEDIA_NOTIFICATION_ID = 4202
    }
}
