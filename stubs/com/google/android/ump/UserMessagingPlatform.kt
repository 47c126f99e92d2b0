// Stand-in for the consent SDK (com.google.android.ump), which no registry here serves: only what
// ConsentManager calls. No consent server exists, so the update succeeds and no form is required;
// canRequestAds() answers false unless a test's own call sets consentGranted, and a test's own
// call of updateFailure makes the update fail. Callbacks are posted to the main thread.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor(private val prefs: SharedPreferences) {
    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    /** The stored consent state; only tests set it. */
    var consentGranted: Boolean
        get() = prefs.getBoolean("granted", false)
        set(value) = prefs.edit().putBoolean("granted", value).apply()

    /** When set (by tests only), updates fail with this message. */
    var updateFailure: String?
        get() = prefs.getString("failure", null)
        set(value) = prefs.edit().putString("failure", value).apply()

    fun canRequestAds() = consentGranted

    /**
     * The activity and params are ignored in this stub, unlike the real SDK, which applies the
     * request's settings (such as the under-age tag) when updating.
     */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) {
        val failure = updateFailure
        Handler(Looper.getMainLooper()).post {
            if (failure == null) onSuccess.onConsentInfoUpdateSuccess()
            else onFailure.onConsentInfoUpdateFailure(FormError(1, failure))
        }
    }
}

object UserMessagingPlatform {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }

    @JvmStatic
    fun getConsentInformation(context: Context) =
        ConsentInformation(context.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE))

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        Handler(Looper.getMainLooper()).post { listener.onConsentFormDismissed(null) }
    }
}
