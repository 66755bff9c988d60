/*
 * collectForSession runs collect on the calling thread with the context set earlier, replaces the
 * stored table on success and reports the outcome to the CompletionHandler. getDeviceData then
 * hands out that table. All settings live on the one instance that getInstance makes lazily, so
 * every caller shares them, and setLocationCollectorConfig decides whether the location keys are
 * added.
 */
package com.jalvafen.api

import android.app.ActivityManager
import android.content.Context
import android.location.LocationManager
import android.os.Build
import java.util.Calendar
import java.util.Hashtable
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Collects the device's data for a session into a table of short keys: each value comes with the
 * ms its part took (the key plus "_et"), and "e" is the ms of the whole collection.
 */
class DataCollector private constructor() {
    private var context: Context? = null
    private var merchantId: Int = 0
    private var environment: Int = 0
    private var locationConfig = LocationConfig.SKIP
    private var deviceData: Hashtable<String, String> = Hashtable()

    enum class LocationConfig { COLLECT, SKIP }

    interface CompletionHandler {
        fun completed(sessionID: String?)
        fun failed(sessionID: String?, error: Error)
    }

    class Error(cause: Exception) : Exception(cause)

    fun setContext(context: Context) {
        this.context = context
    }

    fun setMerchantID(merchantId: Int) {
        this.merchantId = merchantId
    }

    fun setEnvironment(environment: Int) {
        this.environment = environment
    }

    fun setLocationCollectorConfig(locationConfig: LocationConfig) {
        this.locationConfig = locationConfig
    }

    /**
     * Returns the held Hashtable itself. A later successful collection assigns a new table to the
     * field, so a table already returned keeps its old values.
     */
    fun getDeviceData(): Hashtable<String, String> {
        return deviceData
    }

    /**
     * Collects synchronously, then calls completed, or failed when collecting throws.
     */
    fun collectForSession(sessionID: String?, handler: CompletionHandler) {
        try {
            // An unset context makes context!! throw inside the try. It is then reported through
            // failed, with the NullPointerException as cause, and deviceData keeps its previous
            // table.
            deviceData = collect(context!!)
        } catch (e: Exception) {
            handler.failed(sessionID, Error(e))
            return
        }
        // Called outside the try, so an exception thrown by completed reaches the caller instead
        // of turning into a call to failed.
        handler.completed(sessionID)
    }

    private fun collect(context: Context): Hashtable<String, String> {
        val data = Hashtable<String, String>()
        val start = System.nanoTime()
        // Stores the value under key and the ms it took under key + "_et".
        fun timed(key: String, value: () -> Any?) {
            val partStart = System.nanoTime()
            // A null value leaves the key out, since Hashtable rejects null values, but the key's
            // "_et" entry is still written.
            value()?.let { data[key] = it.toString() }
            data[key + "_et"] = elapsedMs(partStart).toString()
        }
        timed("mdl") { Build.MODEL }
        timed("os") { Build.VERSION.RELEASE }
        timed("ln") { Locale.getDefault().toLanguageTag() }
        timed("sa") { context.resources.displayMetrics.let { "${it.widthPixels}x${it.heightPixels}" } }
        timed("dmm") {
            val memoryInfo = ActivityManager.MemoryInfo()
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
            memoryInfo.totalMem
        }
        val timeZone = TimeZone.getDefault()
        val calendar = Calendar.getInstance()
        // getOffset gives ms, integer-divided into minutes: an offset of 3600000 ms becomes 60.
        // This must run before tf and ta, which move calendar to other dates.
        timed("t0") { timeZone.getOffset(calendar.timeInMillis) / 60000 }
        // set keeps the time of day and changes only the date. The February and August offsets
        // therefore differ where daylight saving applies, for example 60 and 120.
        timed("tf") { calendar.set(calendar.get(Calendar.YEAR), Calendar.FEBRUARY, 1); timeZone.getOffset(calendar.timeInMillis) / 60000 }
        timed("ta") { calendar.set(calendar.get(Calendar.YEAR), Calendar.AUGUST, 1); timeZone.getOffset(calendar.timeInMillis) / 60000 }
        timed("dc") {
            // The cookie is made once and kept, so later collections report the same one.
            val preferences = context.getSharedPreferences("DataCollector", Context.MODE_PRIVATE)
            preferences.getString("dc", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("dc", it).apply() }
        }
        if (locationConfig == LocationConfig.COLLECT) {
            val locationStart = System.nanoTime()
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // getProviders(true) lists the enabled providers, and the first one with a last fix
            // supplies lat and lon. When none has a fix, only location_et is written.
            locationManager.getProviders(true).firstNotNullOfOrNull { locationManager.getLastKnownLocation(it) }?.let {
                data["lat"] = it.latitude.toString()
                data["lon"] = it.longitude.toString()
            }
            data["location_et"] = elapsedMs(locationStart).toString()
        }
        // Truncated to whole ms: 12.7 becomes "12", while the per-part entries keep their
        // fractions, as in "0.35".
        data["e"] = elapsedMs(start).toLong().toString()
        return data
    }

    private fun elapsedMs(start: Long): Double {
        return (System.nanoTime() - start) / 1e6
    }

    companion object {
        @JvmStatic
        var isAnalytics = false

        private var instance: DataCollector? = null

        @JvmStatic
        fun getInstance(): DataCollector {
            if (instance == null) {
                instance = DataCollector()
            }
            return instance as DataCollector
        }
    }
}
