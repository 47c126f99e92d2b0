package com.dorletec.template

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserScriptsTest {
    private val activity = startApp()
    private val client = shadowOf(activity.webView).webViewClient

    @Test fun configEntryTakesTheDefaultsAndRunsOnHttpPagesWhenLoaded() {
        val greeting = UserScriptEntry("hello", "Greeting", code = "console.log('user script ran')")
        assertEquals(listOf(greeting), activity.config.userScripts)
        client.onPageFinished(activity.webView, "file:///android_asset/index.html")
        client.onPageStarted(activity.webView, "https://example.com/", null)
        assertNull(activity.lastJs)
        client.onPageFinished(activity.webView, "https://example.com/")
        assertEquals(greeting.code, activity.lastJs)
    }

    @Test fun documentStartRunsFirstAndDisabledOrOtherPagesNever() {
        activity.config = activity.config.copy(userScripts = listOf(
            UserScriptEntry("s", "start", listOf("https://example.com/*"), "document-start", code = "start()"),
            UserScriptEntry("d", "disabled", enabled = false, code = "disabled()"),
            UserScriptEntry("o", "other", listOf("*://other.org/*"), code = "other()"),
        ))
        client.onPageStarted(activity.webView, "https://example.com/a", null)
        assertEquals("start()", activity.lastJs)
        client.onPageFinished(activity.webView, "https://example.com/a")
        assertEquals("start()", activity.lastJs)
    }
}
