package com.dorletec.template

import android.content.pm.PackageManager
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

/** Stand-in for an NFC tag: its service keeps the written message and the read-only flag in memory. */
class InMemoryTag : INfcTag.Default() {
    var message: NdefMessage? = null
    var readOnly = false

    override fun isTagUpToDate(cookie: Long) = true
    override fun isNdef(handle: Int) = true
    override fun ndefWrite(handle: Int, msg: NdefMessage?): Int { message = msg; return 0 }
    override fun ndefMakeReadOnly(handle: Int): Int { readOnly = true; return 0 }
}

@RunWith(RobolectricTestRunner::class)
class NfcTest {
    init {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }
    private val activity = startApp()
    private val bridge = activity.bridge
    private val tag = InMemoryTag()

    private fun tap() {
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        assertTrue(adapter.isInReaderMode)
        val discovered = Tag(byteArrayOf(7), intArrayOf(TagTechnology.NDEF), arrayOf(Bundle()), 1, 0, tag)
        // Robolectric's shadow makes Ndef.connect() a no-op, so the tag is handed over connected.
        discovered.setConnectedTechnology(TagTechnology.NDEF)
        adapter.dispatchTagDiscovered(discovered)
        idleMain()
    }

    @Test fun armedWriteAndLockReachTheNextTag() {
        bridge.__nfcWrite("\"hello\"")
        tap()
        assertEquals(NdefMessage(NdefRecord.createTextRecord(null, "hello")), tag.message)
        assertEquals("if(window.__nfcWriteResolve) window.__nfcWriteResolve();", activity.lastJs)
        assertFalse(tag.readOnly)
        bridge.__nfcWrite("""{"records":[{"recordType":"url","data":"https://example.com/"}]}""")
        bridge.__nfcMakeReadOnly()
        tap()
        assertEquals(NdefMessage(NdefRecord.createUri("https://example.com/")), tag.message)
        assertTrue(tag.readOnly)
        assertEquals("if(window.__nfcReadOnlyResolve) window.__nfcReadOnlyResolve();", activity.lastJs)
    }

    @Test fun badMessageRejectsAndCancelDisarms() {
        bridge.__nfcWrite("42")
        tap()
        assertTrue(activity.lastJs!!.startsWith("if(window.__nfcWriteReject) window.__nfcWriteReject(new DOMException("))
        assertTrue(activity.lastJs!!.endsWith("'NetworkError'));"))
        bridge.__nfcWrite("\"hello\"")
        bridge.__nfcCancelWrite()
        tap()
        assertNull(tag.message)
    }

    @Test fun writeIsRejectedAtOnceWhenNfcIsOff() {
        activity.config = activity.config.copy(enableNfc = false)
        bridge.__nfcWrite("\"hello\"")
        idleMain()
        assertTrue(activity.lastJs!!.contains("'NotSupportedError'"))
        assertNull(activity.nfcWritePendingData)
    }
}
