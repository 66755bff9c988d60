/*
 * Subclasses inherit the Robolectric runner and the @Before reset, so each of their tests starts
 * from the same process-wide state.
 */
package com.jalvafen.api.analytics

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CollectionServer

/** Resets the process-wide analytics state before each test, and reads what the server received. */
@RunWith(RobolectricTestRunner::class)
abstract class AnalyticsTest {
    @Before
    fun resetAnalytics() {
        AnalyticsConstants.formSession = null
        AnalyticsConstants.deviceData = null
        AnalyticsConstants.isActivityPaused = false
        AnalyticsConstants.merchantId = 0
        AnalyticsConstants.isFirstLaunch = false
        AnalyticsConstants.sessionId = null
        AnalyticsConstants.analyticsCollectionFlag = true
        AnalyticsConstants.collectionUrl = null
        SensorData.sensorData = null
        // The server keeps bodies for the whole JVM run; without this, posted(n) would count
        // earlier tests' payloads.
        CollectionServer.bodies.clear()
    }

    /** The count-th payload that the collection server received, waiting for it. */
    fun posted(count: Int = 1): JsonObject {
        // count is 1-based, so posted(2) reads index 1. If fewer bodies arrive within await's ten
        // seconds, the index throws.
        return JsonParser.parseString(CollectionServer.await(count)[count - 1]).asJsonObject
    }
}
