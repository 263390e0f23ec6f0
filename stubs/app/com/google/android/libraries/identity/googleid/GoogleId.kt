/*
 * Stand-in for Google's googleid library, which no registry here serves: the Sign in with Google
 * option that GoogleSignIn asks the Credential Manager for, and the ID token credential that comes
 * back. Only the members that GoogleSignIn and SignInProvider use.
 */
package com.google.android.libraries.identity.googleid

import android.net.Uri
import android.os.Bundle
import androidx.credentials.CustomCredential
import androidx.credentials.GetCustomCredentialOption

class GetSignInWithGoogleOption private constructor(data: Bundle) :
    GetCustomCredentialOption(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data, data, false) {

    class Builder(private val serverClientId: String) {
        private var nonce: String? = null
        fun setNonce(nonce: String?) = apply { this.nonce = nonce }
        fun build(): GetSignInWithGoogleOption {
            require(serverClientId.isNotEmpty()) { "serverClientId must not be empty" }
            return GetSignInWithGoogleOption(Bundle().apply {
                putString(CLIENT_ID, serverClientId); putString(NONCE, nonce)
            })
        }
    }

    companion object {
        const val CLIENT_ID = "serverClientId"
        const val NONCE = "nonce"
    }
}

/**
 * The real googleid GoogleIdTokenCredential also carries given name, family name and phone number;
 * this stub holds only id, ID token, display name and picture URI.
 */
class GoogleIdTokenCredential(val id: String, val idToken: String, val displayName: String?, val profilePictureUri: Uri?) :
    CustomCredential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, Bundle().apply {
        putString(ID, id); putString(ID_TOKEN, idToken); putString(NAME, displayName)
        putString(PHOTO, profilePictureUri?.toString())
    }) {

    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        private const val ID = "id"
        private const val ID_TOKEN = "idToken"
        private const val NAME = "displayName"
        private const val PHOTO = "profilePictureUri"

        @JvmStatic
        fun createFrom(data: Bundle): GoogleIdTokenCredential {
            val id = data.getString(ID)
            val token = data.getString(ID_TOKEN)
            if (id.isNullOrEmpty() || token.isNullOrEmpty()) throw GoogleIdTokenParsingException()
            return GoogleIdTokenCredential(id, token, data.getString(NAME), data.getString(PHOTO)?.let(Uri::parse))
        }
    }
}

class GoogleIdTokenParsingException : Exception("the credential holds no Google ID token")
