/*
 * Runs a one-shot Google sign-in through the AndroidX Credential Manager and reports back through
 * a single two-argument callback. start builds a request holding one Sign in with Google option,
 * then asks the manager for a credential asynchronously, with results delivered on the activity's
 * main thread. Success passes a JSON profile and a null error, while every failure passes null and
 * a short error code, so callers branch on which argument is non-null.
 */
package com.template.app

import android.app.Activity
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import org.json.JSONObject

/**
 * تسجيل دخول جوجل الأصلي عبر Credential Manager.
 * النتيجة تُسلَّم كـ {idToken,email,name,photo} أو كرمز خطأ (cancelled/no_account/unavailable/...).
 */
object GoogleSignIn {

    fun start(activity: Activity, webClientId: String, nonce: String?, done: (JSONObject?, String?) -> Unit) {
        try {
            val option = GetSignInWithGoogleOption.Builder(webClientId).apply {
                // A null or empty nonce leaves the option without one rather than setting an empty
                // value.
                if (!nonce.isNullOrEmpty()) setNonce(nonce)
            }.build()
            val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
            val mgr = CredentialManager.create(activity)
            // أي خطأ متزامن عند الإنشاء/النداء يُبلَّغ كـ unavailable
            mgr.getCredentialAsync(
                activity, request, null, ContextCompat.getMainExecutor(activity),
                object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                    override fun onResult(result: GetCredentialResponse) {
                        val cred = result.credential
                        // Only a custom credential of the Google ID token type carries the fields
                        // read below, and any other credential ends as unsupported.
                        if (cred is CustomCredential &&
                            cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                        ) {
                            try {
                                // createFrom parses the bundle in cred.data and throws
                                // GoogleIdTokenParsingException when it is malformed, which is
                                // reported as invalid_token.
                                val g = GoogleIdTokenCredential.createFrom(cred.data)
                                // The email key takes the credential id, and name and photo fall
                                // back to empty strings, so all four keys are always present as
                                // strings.
                                done(
                                    JSONObject()
                                        .put("idToken", g.idToken)
                                        .put("email", g.id)
                                        .put("name", g.displayName ?: "")
                                        .put("photo", g.profilePictureUri?.toString() ?: ""),
                                    null
                                )
                            } catch (e: GoogleIdTokenParsingException) {
                                done(null, "invalid_token")
                            }
                        } else {
                            done(null, "unsupported")
                        }
                    }

                    override fun onError(e: GetCredentialException) {
                        // Cancellation, having no matching account and provider misconfiguration
                        // each get their own code, and any other credential failure becomes
                        // failed.
                        done(null, when (e) {
                            is GetCredentialCancellationException -> "cancelled"
                            is NoCredentialException -> "no_account"
                            is GetCredentialProviderConfigurationException -> "unavailable"
                            else -> "failed"
                        })
                    }
                }
            )
        } catch (t: Throwable) {
            // Covers anything thrown while building the request, creating the manager or starting
            // the call, while asynchronous failures arrive through onError instead.
            done(null, "unavailable")
        }
    }
}
