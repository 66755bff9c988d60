/*
 * Sends payloads with PostData to the collection server and checks three things: the body
 * received, the reply logged under the tag "Analytics", and that nothing is sent while no
 * collection URL is set.
 */
package com.jalvafen.api.analytics

import android.os.Looper
import com.android.volley.NetworkDispatcher
import com.jalvafen.api.analytics.network.PostData
import com.jalvafen.api.analytics.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.CollectionServer

class SendingTest : AnalyticsTest() {
    @Test
    fun thePayloadReachesTheCollectionServerAndItsAnswerTheListener() {
        AnalyticsConstants.collectionUrl = CollectionServer.url
        AnalyticsCollector.setMerchantId(7)
        AnalyticsCollector.setSessionId("s-1")
        PostData(Utils.getPostPayload().toString(), RuntimeEnvironment.getApplication())

        val payload = posted()
        assertEquals(7, payload["merchant_id"].asInt)
        // The session id was given as "s-1", and its hyphen is dropped.
        assertEquals("s1", payload["session_id"].asString)
        var answer: String? = null
        // Volley hands responses to the main thread, so the looper is idled between waits, up to
        // 250 × 20 ms, about five seconds.
        for (attempt in 1..250) {
            shadowOf(Looper.getMainLooper()).idle()
            answer = ShadowLog.getLogsForTag("Analytics").map { it.msg }.firstOrNull { it.startsWith("RESPONSE") }
            if (answer != null) break
            Thread.sleep(20)
        }
        assertEquals("RESPONSE: {\"received\":1}", answer)
        // Later payloads go through the same request queue, so no more dispatcher threads start.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }
        val dispatcherCount = dispatchers()
        PostData(Utils.getPostPayload().toString(), RuntimeEnvironment.getApplication())
        posted(2)
        assertEquals(dispatcherCount, dispatchers())
    }

    @Test
    fun nothingIsSentWithoutACollectionUrl() {
        PostData(Utils.getPostPayload().toString(), RuntimeEnvironment.getApplication())
        // A fixed half-second wait; no body is expected within it.
        Thread.sleep(500)
        assertTrue(CollectionServer.bodies.isEmpty())
    }
}
