package com.dorletec.template

import android.app.Notification
import android.app.NotificationManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

/** Stand-in for the system's media session service: keeps what the app hands its session. */
@Implements(MediaSession::class)
class RecordingMediaSession {
    var keptMetadata: MediaMetadata? = null
    var keptState: PlaybackState? = null
    var keptCallback: MediaSession.Callback? = null

    @Implementation fun setMetadata(value: MediaMetadata?) { keptMetadata = value }
    @Implementation fun setPlaybackState(value: PlaybackState?) { keptState = value }
    @Implementation fun setCallback(value: MediaSession.Callback?) { keptCallback = value }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaSession::class])
class MediaNotificationTest {
    private val activity = startApp()
    private val bridge = activity.bridge
    private val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
    private val session = Shadow.extract<RecordingMediaSession>(activity.mediaSession)

    /** setMediaMetadata finishes on the main thread after its own thread. */
    private fun awaitNotifications(count: Int) {
        repeat(200) {
            idleMain()
            if (notifications.size() == count) return
            Thread.sleep(10)
        }
        assertEquals(count, notifications.size())
    }

    private fun ongoing() = notifications.allNotifications.single().flags and Notification.FLAG_ONGOING_EVENT != 0

    @Test fun metadataStateAndControlsGoThroughTheSession() {
        bridge.setMediaMetadata("Song", "Band", "")
        awaitNotifications(1)
        assertEquals("Song", session.keptMetadata!!.getString(MediaMetadata.METADATA_KEY_TITLE))
        assertEquals("Band", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))

        bridge.setPlaybackState(true, 1000, 60000)
        assertEquals(PlaybackState.STATE_PLAYING, session.keptState!!.state)
        assertTrue(ongoing())
        bridge.setPlaybackState(false, 2000, 60000)
        assertEquals(PlaybackState.STATE_PAUSED, session.keptState!!.state)
        assertTrue(!ongoing())

        session.keptCallback!!.onSkipToNext()
        assertEquals("if(window.__mediaAction) window.__mediaAction('nexttrack');", activity.lastJs)

        bridge.clearMediaNotification()
        assertEquals(0, notifications.size())
    }

    @Test fun nothingIsSetOrShownWhenDisabled() {
        activity.config = activity.config.copy(enableMediaNotification = false)
        bridge.setMediaMetadata("Song", "Band", "")
        bridge.setPlaybackState(true, 0, 0)
        awaitNotifications(0)
        assertNull(session.keptMetadata)
        assertNull(session.keptState)
    }
}
