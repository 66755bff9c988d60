/*
 * Follows the form session through the activity's pause and resume. Pausing posts the session with
 * the merchant id and device data, then unregisters the callbacks and clears the paused flag, and
 * a resume opens a session with a new id. The sensor test feeds readings through the shadow
 * SensorManager and checks that movement sets the motion flags in the posted form data.
 */
package com.jalvafen.api.analytics

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import example.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
        // The session is named after the fragment's class and exists as soon as launch has resumed
        // the fragment.
        assertEquals("SignInFragment", AnalyticsConstants.formSession!!.screen_name)
        activity.pause()

        val payload = posted()
        // 1234 is the merchant id that ExampleActivity.onCreate sets.
        assertEquals(1234, payload["merchant_id"].asInt)
        assertTrue(payload["device_data"].asJsonObject.has("device_cookie"))
        val form = payload["form_data"].asJsonObject
        assertEquals("SignInFragment", form["screen_name"].asString)
        assertEquals("Tapped", form["submission_type"].asString)
        // The total is exactly stop minus start, both in ms.
        assertEquals(form["screen_stop_timestamp"].asLong - form["screen_start_timestamp"].asLong, form["ms_screen_total_time"].asLong)
        assertFalse(form["is_gyroscope"].asBoolean)
        assertFalse(AnalyticsConstants.isActivityPaused)

        activity.resume()
        assertNotEquals(form["form_session_id"].asString, AnalyticsConstants.formSession!!.form_session_id)
    }

    @Test
    fun sensorReadingsSetTheMotionFlagsUntilTheSensorsAreUnregistered() {
        val sensorManager = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The sensors are added before launch, so the registration in onResume can find them.
        val (gyroscope, accelerometer, magnetometer) = listOf(Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
            .map { ShadowSensor.newInstance(it).also { sensor -> shadowOf(sensorManager).addSensor(sensor) } }
        fun send(sensor: Sensor, vararg values: Float) =
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())
        val (activity, _) = launch()
        // Lying on a table: no rotation, but gravity and the earth's field, with a little noise.
        send(gyroscope, 0f, 0f, 0f)
        send(accelerometer, 0.05f, 0f, 9.81f)
        send(accelerometer, 0f, 0.05f, 9.8f)
        send(magnetometer, 20f, -5f, -40f)
        send(magnetometer, 20.3f, -5f, -40f)
        val sensorData = SensorData.sensorData!!
        // Readings that barely change, such as 0.05 on one accelerometer axis, leave every flag
        // false.
        assertFalse(sensorData.deviceInMotionWithGyro() || sensorData.deviceInMotionWithAccel() || sensorData.deviceInMotionWithMagne())
        assertFalse(sensorData.deviceInMotion())
        // Picked up and turned.
        send(gyroscope, 0f, 0f, 0.01f)
        send(accelerometer, 3f, 1f, 9f)
        send(magnetometer, 35f, -5f, -25f)
        activity.pause()

        val form = posted()["form_data"].asJsonObject
        for (flag in listOf("is_gyroscope", "is_accelerometer", "is_magnetometer", "is_device_motion")) {
            assertTrue(flag, form[flag].asBoolean)
        }
        // After the sensors are unregistered, the gyroscope check reads false again, though the
        // posted form data had it true.
        assertFalse(SensorData.sensorData!!.deviceInMotionWithGyro())
        assertFalse(shadowOf(sensorManager).hasListener(SensorData.sensorData))
    }
}
