/*
 * Checks what the AnalyticsCollector settings write into AnalyticsConstants and how
 * Utils.getPostPayload turns that state into JSON, with no request sent.
 */
package com.jalvafen.api.analytics

import com.google.gson.JsonParser
import com.jalvafen.api.analytics.model.DeviceData
import com.jalvafen.api.analytics.model.FormSession
import com.jalvafen.api.analytics.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigurationTest : AnalyticsTest() {
    @Test
    fun environmentsSessionIdsAndMerchantIdAreSet() {
        AnalyticsCollector.setEnvironment(AnalyticsCollector.ENVIRONMENT_QA)
        assertEquals("https://dev.collector.example/formAnalytics/", AnalyticsConstants.collectionUrl)
        AnalyticsCollector.setEnvironment(AnalyticsCollector.ENVIRONMENT_PRODUCTION)
        assertEquals("https://collector.example/formAnalytics/", AnalyticsConstants.collectionUrl)
        // An unknown environment, 7 here, falls back to the production URL.
        AnalyticsCollector.setEnvironment(7)
        assertEquals("https://collector.example/formAnalytics/", AnalyticsConstants.collectionUrl)
        AnalyticsCollector.setEnvironment(AnalyticsCollector.ENVIRONMENT_TEST)
        assertEquals("https://test.collector.example/formAnalytics/", AnalyticsConstants.collectionUrl)

        // The id is made on its first read, and the same one is returned afterwards.
        val generated = AnalyticsCollector.sessionId!!
        assertEquals(32, generated.length)
        assertEquals(generated, AnalyticsCollector.sessionId)
        AnalyticsCollector.setSessionId("ab-cd")
        // Hyphens are dropped from a given id: "ab-cd" reads back as "abcd".
        assertEquals("abcd", AnalyticsCollector.sessionId)

        AnalyticsCollector.setMerchantId(42)
        // Turning collection off only clears the flag here; the payload below is still built with
        // the merchant and session ids.
        AnalyticsCollector.collectAnalytics(false)
        assertFalse(AnalyticsConstants.analyticsCollectionFlag)
        val payload = JsonParser.parseString(Utils.getPostPayload()).asJsonObject
        assertEquals(42, payload["merchant_id"].asInt)
        assertEquals("abcd", payload["session_id"].asString)
    }

    @Test
    fun aPayloadCarriesDeviceDataOnceAndConsumesTheFormSession() {
        AnalyticsConstants.deviceData = DeviceData(model = "m")
        // Set together with deviceData so that the first payload carries the device data.
        AnalyticsConstants.isFirstLaunch = true
        AnalyticsConstants.formSession = FormSession(screen_name = "Screen", is_gyroscope = true)

        val first = JsonParser.parseString(Utils.getPostPayload()).asJsonObject
        assertEquals("m", first["device_data"].asJsonObject["model"].asString)
        assertEquals("Screen", first["form_data"].asJsonObject["screen_name"].asString)
        assertTrue(first["form_data"].asJsonObject["is_gyroscope"].asBoolean)
        // Building a payload consumes the form session, which is null afterwards.
        assertNull(AnalyticsConstants.formSession)

        val second = JsonParser.parseString(Utils.getPostPayload()).asJsonObject
        // The test expects no device_data in a second payload, although
        // AnalyticsConstants.deviceData was not cleared.
        assertFalse(second.has("device_data"))
        assertFalse(second.has("form_data"))
    }
}
