/*
 * Keeps one shared listener on the gyroscope, accelerometer and magnetometer that reports whether
 * the device seems to be moving. getSensorDataObj builds it once from a context's sensor service.
 * registerAllSensors starts listening on whichever of these sensors the device has, and
 * unRegisterAllSensors stops them and clears all flags and stored readings. onSensorChanged sets
 * an overall motion flag from the sensor that reported last, plus one flag per sensor. The
 * gyroscope counts any nonzero rotation as motion, while the other two compare each reading with
 * the previous one against a threshold.
 */
package com.jalvafen.api.analytics

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * The constructor is private, so instances come only from getSensorDataObj.
 */
class SensorData private constructor(context: Context) : SensorEventListener {
    /**
     * Overwritten by every event, so it reflects whichever sensor reported last rather than any of
     * the three.
     */
    private var isDeviceInMotion = false
    private var isDeviceInMotionWithGyro = false
    private var isDeviceInMotionWithAccel = false
    private var isDeviceInMotionWithMagne = false
    /**
     * Null until a sensor's first event and again after unRegisterAllSensors, which makes the next
     * comparison for that sensor give false.
     */
    private var lastAccelValues: FloatArray? = null
    private var lastMagneValues: FloatArray? = null
    private val sensorManager /* initiated in constructor only */: SensorManager

    init {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    /**
     * Each sensor is registered only if the device has one; a missing sensor leaves its flag
     * false.
     */
    fun registerAllSensors() {
        registerGyroscopeSensor()
        registerAccelerometerSensor()
        registerMagnetometerSensor()
    }

    private fun registerGyroscopeSensor() {
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            sensorManager.registerListener(
                this,
                sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }
    }

    private fun registerAccelerometerSensor() {
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            sensorManager.registerListener(
                this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }
    }

    private fun registerMagnetometerSensor() {
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            sensorManager.registerListener(
                this, sensorManager
                    .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL
            )
        }
    }

    fun unRegisterAllSensors() {
        // One call removes this listener from every sensor it was registered for, and the resets
        // make the next accelerometer or magnetometer event count as a first reading.
        sensorManager.unregisterListener(this)
        isDeviceInMotion = false
        isDeviceInMotionWithGyro = false
        isDeviceInMotionWithAccel = false
        isDeviceInMotionWithMagne = false
        lastAccelValues = null
        lastMagneValues = null
    }

    /**
     * Accuracy changes do not affect any motion flag.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // A null event throws here because of the !! operator.
        val sensor = event!!.sensor
        when (sensor.type) {
            Sensor.TYPE_GYROSCOPE -> {
                // There is no noise threshold for rotation; for example, readings 0, 0, 0.001 give
                // true, and only exactly 0, 0, 0 gives false.
                isDeviceInMotion = (event.values[0] != 0f || event.values[1] != 0f
                        || event.values[2] != 0f)
                isDeviceInMotionWithGyro = isDeviceInMotion
            }

            Sensor.TYPE_ACCELEROMETER -> {
                // Gravity is in every reading, so motion is a change from the previous reading.
                isDeviceInMotion = hasChanged(event.values, lastAccelValues, ACCELERATION_CHANGE)
                // Cloned because the framework may reuse the event's values array for later
                // events.
                lastAccelValues = event.values.clone()
                isDeviceInMotionWithAccel = isDeviceInMotion
            }

            Sensor.TYPE_MAGNETIC_FIELD -> {
                // The ambient field is in every reading, so motion is a change from the previous one.
                isDeviceInMotion = hasChanged(event.values, lastMagneValues, MAGNETIC_FIELD_CHANGE)
                lastMagneValues = event.values.clone()
                isDeviceInMotionWithMagne = isDeviceInMotion
            }

            else -> {}
        }
    }

    /**
     * True when an axis differs from the last reading by more than change. A first reading has
     * nothing to compare with and gives false.
     */
    private fun hasChanged(values: FloatArray, lastValues: FloatArray?, change: Float): Boolean {
        // Indices come from values, so lastValues needs at least as many entries. Example: last
        // 0.0, 9.8, 0.1 and now 0.0, 10.2, 0.1 gives 0.4 on the second axis, above 0.3, so true;
        // with 9.9 the difference is 0.1 and the result is false.
        return lastValues != null && values.indices.any { Math.abs(values[it] - lastValues[it]) > change }
    }

    /**
     * The getters only read flags set by events, so each returns false before any event and after
     * unregistering.
     */
    fun deviceInMotion(): Boolean {
        return isDeviceInMotion
    }

    fun deviceInMotionWithGyro(): Boolean {
        return isDeviceInMotionWithGyro
    }

    fun deviceInMotionWithAccel(): Boolean {
        return isDeviceInMotionWithAccel
    }

    fun deviceInMotionWithMagne(): Boolean {
        return isDeviceInMotionWithMagne
    }

    companion object {
        // Changes between two readings that count as motion: m/s² and µT, above the sensors' noise.
        private const val ACCELERATION_CHANGE = 0.3f
        private const val MAGNETIC_FIELD_CHANGE = 1f

        // Shared instance, created once and reused
        var sensorData: SensorData? = null

        fun getSensorDataObj(context: Context): SensorData {
            // The context matters only on the first call; later calls return the existing instance
            // and ignore their argument.
            if (sensorData == null) {
                sensorData = SensorData(context)
            }
            return sensorData as SensorData
        }
    }
}
