package com.dorletec.template

import android.app.Activity
import android.content.Intent
import java.io.File
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDocumentsProviderQuery::class])
class FolderAccessTest {
    @get:Rule val temp = TemporaryFolder()
    private val activity = startApp()
    private val bridge = activity.bridge

    private fun pickFolder(): String {
        val tree = LocalDocumentsProvider.register(temp.root)
        bridge.requestFolderAccess("req-1")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        idleMain()
        return tree.toString()
    }

    private fun local(path: String) = File(temp.root, "${LocalDocumentsProvider.ROOT}/$path")

    @Test fun pickedFolderReachesThePageAndIsKeptUntilCleared() {
        val tree = pickFolder()
        assertTrue(activity.lastJs!!.contains(""""requestId":"req-1","ok":true"""))
        assertEquals("true", bridge.hasFolderAccess())
        assertEquals(tree, bridge.getFolderAccessUri())
        val restarted = startApp().bridge
        assertEquals(tree, restarted.getFolderAccessUri())
        restarted.clearFolderAccess()
        assertEquals("false", bridge.hasFolderAccess())
    }

    @Test fun disabledFolderAccessAnswersAtOnce() {
        activity.config = activity.config.copy(permSafFolderAccess = false)
        assertEquals("false", bridge.isFolderAccessEnabled())
        bridge.requestFolderAccess("req-2")
        idleMain()
        assertTrue(activity.lastJs!!.contains(""""requestId":"req-2","ok":false"""))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test fun fileOperationsWorkInTheChosenFolderAndNowhereElse() {
        pickFolder()
        assertEquals("true", bridge.writeTextFile("notes/2026/todo.txt", "milk"))
        assertEquals("milk", bridge.readTextFile("notes/2026/todo.txt"))
        assertTrue(bridge.listFolderEntries("notes/2026").contains(""""name":"todo.txt""""))
        assertEquals("true", bridge.mkdir("a/b"))
        assertTrue(local("a/b").isDirectory)
        assertEquals("true", bridge.renameEntry("notes/2026/todo.txt", "done.txt"))
        assertEquals("milk", local("notes/2026/done.txt").readText())
        assertEquals("false", bridge.deleteEntry("notes", "false"))
        assertEquals("true", bridge.deleteEntry("notes", "true"))
        assertFalse(local("notes").exists())

        assertEquals("false", bridge.writeTextFile("a/../../outside.txt", "x"))
        assertFalse(File(temp.root, "outside.txt").exists())
        assertEquals("false", bridge.renameEntry("a", "b/c"))
        assertEquals("false", bridge.renameEntry("a", ".."))
        assertTrue(local("a").isDirectory)
    }
}
