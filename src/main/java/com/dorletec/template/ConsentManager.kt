/*
 * Runs the User Messaging Platform consent flow: it refreshes consent information, shows the
 * consent form only when the SDK requires one, then calls the caller's callback. The success and
 * failure paths both end in onComplete, so callers continue either way.
 */
package com.dorletec.template

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

object ConsentManager {
    private const val TAG = "ConsentManager"

    fun requestConsent(activity: Activity, onComplete: () -> Unit = {}) {
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        val params = ConsentRequestParameters.Builder().build()

        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    logFormResult(formError, consentInformation.canRequestAds())
                    // Runs whether the form was shown, skipped or failed, after the current
                    // canRequestAds value has been logged.
                    onComplete()
                }
            },
            { error ->
                Log.w(TAG, "Consent info update failed: ${error.message}")
                // An update failure skips the form but still completes, so the caller is not left
                // waiting.
                onComplete()
            },
        )
    }

    fun canRequestAds(context: Context): Boolean =
        UserMessagingPlatform.getConsentInformation(context).canRequestAds()

    private fun logFormResult(formError: FormError?, canRequestAds: Boolean) {
        if (formError != null) {
            Log.w(TAG, "Consent form finished with error: ${formError.message}")
        }
        Log.d(TAG, "Consent flow complete. canRequestAds=$canRequestAds")
    }
}
