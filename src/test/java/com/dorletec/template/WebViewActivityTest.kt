package com.dorletec.template

import android.Manifest
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import com.google.android.ump.UserMessagingPlatform
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Launches the app as its launcher does. */
fun startApp(): WebViewActivity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()

/** The bridge object that the activity registered for the page. */
val WebViewActivity.bridge get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as WebViewBridge

val WebViewActivity.lastJs: String? get() = shadowOf(webView).lastEvaluatedJavascript

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val activity = startApp()
    private val bridge = activity.bridge

    private fun chosenIntent(): Intent {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test fun startLoadsTheConfiguredPageWithTheBridge() {
        assertEquals("https://example.com/", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertEquals(R.style.Theme_DorleTec_Template, activity.themeResId)
    }

    @Test fun consentCompletesOnceAfterTheFormAndWhenTheUpdateFails() {
        var completed = 0
        ConsentManager.requestConsent(activity) { completed++ }
        assertEquals(0, completed)
        idleMain()
        assertEquals(1, completed)
        assertFalse(ConsentManager.canRequestAds(activity))
        val consent = UserMessagingPlatform.getConsentInformation(activity)
        consent.consentGranted = true
        assertTrue(ConsentManager.canRequestAds(activity))
        consent.updateFailure = "offline"
        ConsentManager.requestConsent(activity) { completed++ }
        idleMain()
        assertEquals(2, completed)
    }

    @Test fun appInfoComesFromConfigAndManifest() {
        assertEquals("Template App", bridge.getAppName())
        assertEquals("1.0.0", bridge.getAppVersion())
    }

    @Test fun castOffersTheVideoToAChooser() {
        bridge.castMedia("https://example.com/v.mp4")
        val view = chosenIntent()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("video/*", view.type)
        assertEquals("https://example.com/v.mp4", view.dataString)
    }

    @Test fun vibrateFollowsTheConfigAndLogsABadPattern() {
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        bridge.vibrate(200)
        assertEquals(200, vibrator.milliseconds)
        bridge.vibratePattern("not json")
        assertTrue(ShadowLog.getLogsForTag("WebViewActivity").any { it.msg == "Vibrate pattern failed" })
        activity.config = activity.config.copy(permVibrate = false)
        bridge.vibrate(500)
        assertEquals(200, vibrator.milliseconds)
    }

    @Test fun phoneDialsUnlessCallPhoneIsGranted() {
        bridge.makePhoneCall("123")
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CALL_PHONE)
        bridge.makePhoneCall("123")
        assertEquals("tel:123", shadowOf(activity).peekNextStartedActivity().dataString)
        assertEquals(Intent.ACTION_CALL, shadowOf(activity).nextStartedActivity.action)
        activity.config = activity.config.copy(permPhone = false)
        bridge.makePhoneCall("123")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun shareOffersPlainTextToAChooser() {
        bridge.shareNative("Title", "Look", "https://example.com/")
        val send = chosenIntent()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Look\nhttps://example.com/", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun clipboardRoundTrip() {
        assertTrue(bridge.copyToClipboard("copied text"))
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("copied text", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("copied text", bridge.readClipboard())
    }

    @Test fun closeFinishesTheActivity() {
        bridge.closeWindow()
        assertTrue(activity.isFinishing)
    }

    @Test fun webNotificationOpensTheAppAndPermissionIsAsked() {
        assertTrue(bridge.showNotification("Hello", "Body", "", "tag1"))
        val nm = activity.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(nm).getNotification("tag1".hashCode())
        assertEquals("web_notifications", notification.channelId)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(WebViewActivity::class.java.name, tap.component!!.className)

        assertEquals("default", bridge.requestNotificationPermission())
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("granted", bridge.requestNotificationPermission())
    }
}
