package com.dorletec.template

import android.content.Context
import org.json.JSONObject

/** The app's settings, read from assets/config.json. */
data class AppConfig(
    val url: String,
    val appName: String,
    val fullscreen: Boolean,
    val permVibrate: Boolean,
    val permPhone: Boolean,
    val permSafFolderAccess: Boolean,
    val enableMediaNotification: Boolean,
    val enableNfc: Boolean,
    val userScripts: List<UserScriptEntry>,
) {
    companion object {
        fun load(context: Context): AppConfig {
            val json = JSONObject(context.assets.open("config.json").bufferedReader().use { it.readText() })
            val scripts = json.optJSONArray("userScripts")
            return AppConfig(
                url = json.getString("url"),
                appName = json.optString("appName").ifEmpty { context.getString(R.string.app_name) },
                fullscreen = json.optBoolean("fullscreen"),
                permVibrate = json.optBoolean("permVibrate"),
                permPhone = json.optBoolean("permPhone"),
                permSafFolderAccess = json.optBoolean("permSafFolderAccess"),
                enableMediaNotification = json.optBoolean("enableMediaNotification"),
                enableNfc = json.optBoolean("enableNfc"),
                userScripts = List(scripts?.length() ?: 0) { i ->
                    val entry = scripts!!.getJSONObject(i)
                    val defaults = UserScriptEntry(entry.getString("id"), entry.getString("name"))
                    val matches = entry.optJSONArray("matches")
                    defaults.copy(
                        matches = matches?.let { m -> List(m.length()) { m.getString(it) } } ?: defaults.matches,
                        runAt = entry.optString("runAt", defaults.runAt),
                        enabled = entry.optBoolean("enabled", defaults.enabled),
                        code = entry.optString("code", defaults.code),
                    )
                },
            )
        }
    }
}
