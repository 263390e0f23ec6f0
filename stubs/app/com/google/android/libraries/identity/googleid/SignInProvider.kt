/*
 * Stand-in for the sign-in service behind the Credential Manager (Google Play services' provider),
 * which no registry here serves and which this device lacks. The manifest names it to the
 * Credential Manager as its provider. It signs in with the device's first AccountManager account
 * of type com.google; its ID token is an unsigned JWT that carries that account, the client id and
 * the nonce.
 */
package com.google.android.libraries.identity.googleid

import android.accounts.AccountManager
import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import org.json.JSONObject
import java.util.concurrent.Executor

class SignInProvider(private val context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.first { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        val account = AccountManager.get(this.context).getAccountsByType("com.google").firstOrNull()
            ?: return executor.execute { callback.onError(NoCredentialException("no Google account on this device")) }
        val claims = JSONObject().put("iss", "https://accounts.google.com").put("sub", account.name)
            .put("email", account.name).put("aud", option.requestData.getString(GetSignInWithGoogleOption.CLIENT_ID))
            .put("nonce", option.requestData.getString(GetSignInWithGoogleOption.NONCE))
            .put("iat", System.currentTimeMillis() / 1000)
        val token = listOf(JSONObject().put("alg", "none").toString(), claims.toString(), "").joinToString(".") {
            Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }
        val credential = GoogleIdTokenCredential(account.name, token, null, null)
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = throw UnsupportedOperationException()

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = throw UnsupportedOperationException()
}
