// Stand-in for Play services' restore-credential API (play-services-auth-blockstore), a sign-in
// service that is not rebuilt here: the client, its request and its response, with the members the
// app calls. The client answers a request with a response bundle carrying the credential the request
// asked to store, or fails with the exception set in [RestoreCredential.failure] (an ApiException
// with a status code, or any other). Tasks and ApiException come from the served play-services-tasks
// and play-services-basement.
package com.google.android.gms.auth.blockstore.restorecredential

import android.content.Context
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object RestoreCredential {
    /** The failure every request ends with; null lets requests succeed. */
    @Volatile
    var failure: Exception? = null

    @JvmStatic
    fun getRestoreCredentialClient(context: Context): RestoreCredentialClient = object : RestoreCredentialClient {
        override fun createRestoreCredential(request: CreateRestoreCredentialRequest): Task<CreateRestoreCredentialResponse> {
            failure?.let { return Tasks.forException(it) }
            val json = request.requestBundle.getString("androidx.credentials.BUNDLE_KEY_CREATE_RESTORE_CREDENTIAL_REQUEST")
            val response = Bundle().apply { putString("androidx.credentials.BUNDLE_KEY_CREATE_RESTORE_CREDENTIAL_RESPONSE", json) }
            return Tasks.forResult(CreateRestoreCredentialResponse(response))
        }
    }
}

interface RestoreCredentialClient {
    fun createRestoreCredential(request: CreateRestoreCredentialRequest): Task<CreateRestoreCredentialResponse>
}

class CreateRestoreCredentialRequest(val requestBundle: Bundle)

class CreateRestoreCredentialResponse(val responseBundle: Bundle)
