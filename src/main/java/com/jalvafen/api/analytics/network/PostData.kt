/*
 * Sends one analytics payload as a POST to the configured collection URL as soon as a PostData is
 * constructed, and sends nothing when that URL is null. The payload string becomes the raw request
 * body through an overridden getBody. The server's JSON reply or error is only written to the log.
 * All instances share one Volley queue held in the companion object.
 */
package com.jalvafen.api.analytics.network

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.jalvafen.api.analytics.AnalyticsConstants
import com.jalvafen.api.analytics.utils.Utils
import java.io.UnsupportedEncodingException

class PostData(requestBody: String, context: Context) {
    init {
        if (AnalyticsConstants.collectionUrl != null) {
            // One request queue, made on the first post, serves every PostData after it.
            val networkQueue = requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }
            val jsonRequest : JsonObjectRequest = object: JsonObjectRequest(
                    Request.Method.POST,
                    AnalyticsConstants.collectionUrl,
                    null,
                    Response.Listener { response ->
                        Log.d(AnalyticsConstants.TAG, "RESPONSE: $response")
                    },
                    Response.ErrorListener {
                        // Errors are only logged; nothing here stores or re-sends the payload.
                        Log.e(AnalyticsConstants.TAG, "ERROR RESPONSE: ${it.message}")
                    } ){
                // Sends the prepared payload instead of the (null) JSON object
                override fun getBody(): ByteArray? {
                    var body: ByteArray? = null
                    try {
                        body = requestBody.toByteArray(charset("utf-8"))
                    } catch (uee: UnsupportedEncodingException) {
                        Utils.logException(this.javaClass.simpleName, uee)
                    }
                    // If encoding fails, the exception goes to Utils.logException and a null body
                    // is sent.
                    return body
                }
            }
            networkQueue.add(jsonRequest)
        }
    }

    companion object {
        private var requestQueue: RequestQueue? = null
    }
}
