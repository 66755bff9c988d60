/*
 * Sets up the shared DataCollector from AnalyticsConstants settings and runs one device-data
 * collection for the current AnalyticsCollector session. It then turns the returned string table
 * into a DeviceData object stored in AnalyticsConstants. startDeviceDataCollection sets the
 * context, merchant ID, environment, analytics flags and location mode, then calls
 * collectForSession. On completion, formatDeviceData parses the values, and a PostData is built
 * from Utils.getPostPayload() when analyticsCollectionFlag equals false.
 */
package com.jalvafen.api.analytics

import android.Manifest
import android.content.Context
import android.util.Log
import com.jalvafen.api.DataCollector
import com.jalvafen.api.analytics.model.DeviceData
import com.jalvafen.api.analytics.network.PostData
import com.jalvafen.api.analytics.utils.Utils
import java.util.Hashtable

class DeviceDataCollector(var context: Context) {

    /**
     * AnalyticsConstants.merchantId must be set before this is called, because the !! below throws
     * a NullPointerException otherwise. The result arrives later through the completion handler,
     * not as a return value.
     */
    fun startDeviceDataCollection() {

        val dataCollector = DataCollector.getInstance()
        dataCollector.setContext(context)
        dataCollector.setMerchantID(AnalyticsConstants.merchantId!!)

        dataCollector.setEnvironment(1)

        // Both flags are set to true on every call, before collection starts, and nothing here
        // resets them.
        DataCollector.isAnalytics = true
        AnalyticsConstants.isFirstLaunch = true

        val isLocationPermissionGranted =
            Utils.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)

        // The location mode follows the fine-location permission at call time: granted gives
        // COLLECT, otherwise SKIP. A later grant only takes effect on the next call.
        if (isLocationPermissionGranted) {
            /* The Data Collector collects location data if the ACCESS_FINE_LOCATION permission is found. */
            dataCollector.setLocationCollectorConfig(DataCollector.LocationConfig.COLLECT)
        } else {
            /*
         To disable gathering of location data, set the Location Collector Config to "DataCollector.LocationConfig.SKIP",
         and call "dataCollector.collectForSession(String, CompletionHandler) method.
         */
            dataCollector.setLocationCollectorConfig(DataCollector.LocationConfig.SKIP)
        }

        val sessionID = AnalyticsCollector.sessionId
        dataCollector.collectForSession(sessionID,
            object : DataCollector.CompletionHandler {
                // The handler's sessionID parameter shadows the local of the same name and is not
                // read.
                override fun completed(sessionID: String?) {
                    Log.d(AnalyticsConstants.TAG, "::: Device Data Collection Completed :::")
                    // When the collector returns no table, nothing is formatted or built, and
                    // AnalyticsConstants.deviceData keeps its earlier value.
                    if (dataCollector.getDeviceData() != null) {
                        formatDeviceData(dataCollector.getDeviceData())
                        // The check is an equality with false, so any other flag value skips
                        // building the PostData and leaves the formatted data only in
                        // AnalyticsConstants.
                        if (AnalyticsConstants.analyticsCollectionFlag == false) {
                            PostData(
                                Utils.getPostPayload()
                                    .toString(), context
                            )
                        }
                    }
                }

                // On failure the code only logs: no DeviceData is built and no PostData is created
                // for this session.
                override fun failed(sessionID: String?, error: DataCollector.Error) {
                    Log.d(AnalyticsConstants.TAG, "::: Device Data Collection failed :::")

                }
            })
    }

    /**
     * Each call replaces AnalyticsConstants.deviceData with a new DeviceData before any field is
     * copied. An exception partway through therefore leaves a partly filled object stored instead
     * of the previous one.
     */
    fun formatDeviceData(data: Hashtable<String, String>) {
        try {
            AnalyticsConstants.deviceData = DeviceData()
            AnalyticsConstants.deviceData!!.apply {
                city = data["city"]
                country = data["country"]
                device_cookie = data["dc"]
                // Numeric fields use the OrNull parsers: "12.5" gives 12.5, while a missing key or
                // text such as "n/a" gives null instead of an exception.
                device_cookie_elapsed_time = data["dc_et"]?.toDoubleOrNull()
                fingerprint_collector_elapsed_time = data["fingerprint_et"]?.toDoubleOrNull()
                geocoding_elapsed_time = data["geocoding_et"]?.toDoubleOrNull()
                // toBoolean gives true only for "true" in any letter case. Any other present value
                // gives false, and an absent key gives null.
                is_instant_app = data["fst"]?.toBoolean()
                iso_country_code = data["iso_country_code"]
                language = data["ln"]
                language_elapsed_time = data["ln_et"]?.toDoubleOrNull()
                last_modified_time = data["ltm"]?.toLongOrNull()
                latitude = data["lat"]?.toDoubleOrNull()
                longitude = data["lon"]?.toDoubleOrNull()
                model = data["mdl"]
                model_elapsed_time = data["mdl_et"]?.toDoubleOrNull()
                old_device_cookie = data["odc"]
                old_device_cookie_elapsed_time = data["odc_et"]?.toDoubleOrNull()
                org_name = data["org_name"]
                os_version = data["os"]
                os_version_elapsed_time = data["os_et"]?.toDoubleOrNull()
                // The postal code is parsed as a Long, so "02139" becomes 2139 and a code
                // containing letters becomes null.
                postal_code = data["postal_code"]?.toLongOrNull()
                region = data["region"]
                screen_available = data["sa"]
                screen_available_elapsed_time = data["sa_et"]?.toDoubleOrNull()
                sdk_type = data["st"]
                sdk_version = data["sv"]
                street = data["street"]
                system_collector_elapsed_time = data["system_et"]?.toDoubleOrNull()
                timezone_august = data["ta"]
                timezone_february = data["tf"]
                timezone_now = data["t0"]
                location_collector_elapsed_time = data["location_et"]?.toDoubleOrNull()
                timezone_august_elapsed_time = data["ta_et"]?.toDoubleOrNull()
                timezone_february_elapsed_time = data["tf_et"]?.toDoubleOrNull()
                timezone_now_elapsed_time = data["t0_et"]?.toDoubleOrNull()
                total_client_time = data["e"]?.toLongOrNull()
                total_client_time_elapsed_time = data["e_et"]?.toDoubleOrNull()
                total_memory = data["dmm"]
                total_memory_elapsed_time = data["dmm_et"]?.toDoubleOrNull()
            }
        } catch (nfe: NumberFormatException) {
            Utils.logException(this.javaClass.simpleName, nfe)
        } catch (npe: NullPointerException) {
            Utils.logException(this.javaClass.simpleName, npe)
        } catch (e: Exception) {
            Utils.logException(this.javaClass.simpleName, e)
        }
    }
}
