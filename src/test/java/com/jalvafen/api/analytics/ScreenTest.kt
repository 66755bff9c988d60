package com.jalvafen.api.analytics

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import example.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

class ScreenTest : AnalyticsTest() {
    @Test
    fun aResumedFragmentsSessionIsPostedOnPauseAndTheCallbacksThenUnregister() {
        val (activity, _) = launch()
        assertEquals("SignInFragment", AnalyticsConstants.formSession!!.screen_name)
        activity.pause()

        val payload = posted()
        assertEquals(1234, payload["merchant_id"].asInt)
        assertTrue(payload["device_data"].asJsonObject.has("device_cookie"))
        val form = payload["form_data"].asJsonObject
        assertEquals("SignInFragment", form["screen_name"].asString)
        assertEquals("Tapped", form["submission_type"].asString)
        assertEquals(form["screen_stop_timestamp"].asLong - form["screen_start_timestamp"].asLong, form["ms_screen_total_time"].asLong)
        assertFalse(form["is_gyroscope"].asBoolean)
        assertFalse(AnalyticsConstants.isActivityPaused)

        activity.resume()
        assertNull(AnalyticsConstants.formSession)
    }

    @Test
    fun aGyroscopeReadingSetsTheMotionFlagsUntilTheSensorsAreUnregistered() {
        val sensorManager = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
        shadowOf(sensorManager).addSensor(gyroscope)
        val (activity, _) = launch()
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, floatArrayOf(0f, 0f, 0f)).build())
        assertFalse(SensorData.sensorData!!.deviceInMotionWithGyro())
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, floatArrayOf(0f, 0f, 0.01f)).build())
        activity.pause()

        val form = posted()["form_data"].asJsonObject
        assertTrue(form["is_gyroscope"].asBoolean)
        assertTrue(form["is_device_motion"].asBoolean)
        assertFalse(form["is_accelerometer"].asBoolean)
        assertFalse(SensorData.sensorData!!.deviceInMotionWithGyro())
        assertFalse(shadowOf(sensorManager).hasListener(SensorData.sensorData))
    }
}
