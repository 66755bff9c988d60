/*
 * Runs DeviceDataCollector on the Robolectric application and checks the device data it yields.
 * This covers values taken from Build, Locale and TimeZone, a device cookie that stays the same
 * across collections, and a location that appears only with permission.
 */
package com.jalvafen.api.analytics

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CollectionServer
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class DeviceDataTest : AnalyticsTest() {
    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun withAnalyticsOffTheDeviceDataIsPostedAloneAndKeepsItsCookie() {
        // The reset leaves collectionUrl null, so it is set again here. With collection off, the
        // device data is still posted, alone.
        AnalyticsConstants.collectionUrl = CollectionServer.url
        AnalyticsCollector.collectAnalytics(false)
        DeviceDataCollector(application).startDeviceDataCollection()

        val first = posted(1)
        assertFalse(first.has("form_data"))
        val deviceData = first["device_data"].asJsonObject
        assertEquals(Build.MODEL, deviceData["model"].asString)
        assertEquals(Build.VERSION.RELEASE, deviceData["os_version"].asString)
        assertEquals(Locale.getDefault().toLanguageTag(), deviceData["language"].asString)
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.MONTH, Calendar.AUGUST)
        // Offsets are in minutes, as in the payload: a +2 h offset is 7200000 / 60000 = 120.
        assertEquals((TimeZone.getDefault().getOffset(calendar.timeInMillis) / 60000).toString(), deviceData["timezone_august"].asString)
        assertTrue(deviceData.has("timezone_now") && deviceData.has("timezone_february"))
        val cookie = deviceData["device_cookie"].asString
        assertTrue(cookie.isNotEmpty())

        DeviceDataCollector(application).startDeviceDataCollection()
        // posted(2) waits for the second body, and the cookie comes back unchanged.
        assertEquals(cookie, posted(2)["device_data"].asJsonObject["device_cookie"].asString)
    }

    @Test
    fun theLastKnownLocationIsReportedOnlyWithThePermission() {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = 52.52
        location.longitude = 13.4
        location.time = System.currentTimeMillis()
        // Makes the GPS fix the last known location, both before and after the permission is
        // granted.
        shadowOf(application.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)

        DeviceDataCollector(application).startDeviceDataCollection()
        // Without the permission the collection still finishes, only with no latitude.
        assertNull(AnalyticsConstants.deviceData!!.latitude)

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        DeviceDataCollector(application).startDeviceDataCollection()
        // A delta of 0.0 requires the coordinates to come back exactly as they were set.
        assertEquals(52.52, AnalyticsConstants.deviceData!!.latitude!!, 0.0)
        assertEquals(13.4, AnalyticsConstants.deviceData!!.longitude!!, 0.0)
    }
}
