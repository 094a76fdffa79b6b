// A stand-in for Google's User Messaging Platform (UMP) consent SDK, which no registry serves here.
// There is no consent server or form: every consent-info update succeeds with consent NOT_REQUIRED
// and no form available, and loading a form fails, so the app goes on without asking.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

class ConsentDebugSettings private constructor()

/** Consent is never required here, so the parameters change nothing. */
class ConsentRequestParameters private constructor() {
    class Builder {
        fun setConsentDebugSettings(settings: ConsentDebugSettings?): Builder = this

        fun setTagForUnderAgeOfConsent(tag: Boolean): Builder = this

        fun build() = ConsentRequestParameters()
    }
}

interface ConsentInformation {
    val consentStatus: Int
    val isConsentFormAvailable: Boolean

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    )

    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }
}

interface ConsentForm {
    fun show(activity: Activity, onDismissed: OnConsentFormDismissedListener)

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }
}

object UserMessagingPlatform {
    private val consentInformation =
        object : ConsentInformation {
            override var consentStatus = ConsentInformation.ConsentStatus.UNKNOWN
            override val isConsentFormAvailable = false

            override fun requestConsentInfoUpdate(
                activity: Activity,
                params: ConsentRequestParameters,
                onSuccess: ConsentInformation.OnConsentInfoUpdateSuccessListener,
                onFailure: ConsentInformation.OnConsentInfoUpdateFailureListener,
            ) {
                // This runs at once and calls onSuccess before returning, without asking any
                // server, while the SDK answers later, once its server replies; the status also
                // starts again at UNKNOWN in each process, as nothing is stored.
                consentStatus = ConsentInformation.ConsentStatus.NOT_REQUIRED
                onSuccess.onConsentInfoUpdateSuccess()
            }
        }

    fun getConsentInformation(context: Context): ConsentInformation = consentInformation

    fun loadConsentForm(
        context: Context,
        onLoaded: OnConsentFormLoadSuccessListener,
        onFailed: OnConsentFormLoadFailureListener,
    ) {
        // This fails at once, before returning, and never calls onLoaded, while the SDK reports a
        // load only later.
        onFailed.onConsentFormLoadFailure(FormError(ERROR_NO_FORM, "No consent form is available"))
    }

    private const val ERROR_NO_FORM = 3

    fun interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(consentForm: ConsentForm)
    }

    fun interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(error: FormError)
    }
}
