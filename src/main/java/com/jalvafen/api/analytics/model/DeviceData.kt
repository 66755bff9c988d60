package com.jalvafen.api.analytics.model

/**
 * The device's data as DeviceDataCollector formats it; a field stays null when the collector did
 * not report it.
 */
data class DeviceData(
    var city: String? = null,
    var country: String? = null,
    var device_cookie: String? = null,
    var device_cookie_elapsed_time: Double? = null,
    var fingerprint_collector_elapsed_time: Double? = null,
    var geocoding_elapsed_time: Double? = null,
    var is_instant_app: Boolean? = null,
    var iso_country_code: String? = null,
    var language: String? = null,
    var language_elapsed_time: Double? = null,
    var last_modified_time: Long? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    var model: String? = null,
    var model_elapsed_time: Double? = null,
    var old_device_cookie: String? = null,
    var old_device_cookie_elapsed_time: Double? = null,
    var org_name: String? = null,
    var os_version: String? = null,
    var os_version_elapsed_time: Double? = null,
    var postal_code: Long? = null,
    var region: String? = null,
    var screen_available: String? = null,
    var screen_available_elapsed_time: Double? = null,
    var sdk_type: String? = null,
    var sdk_version: String? = null,
    var street: String? = null,
    var system_collector_elapsed_time: Double? = null,
    var timezone_august: String? = null,
    var timezone_february: String? = null,
    var timezone_now: String? = null,
    var location_collector_elapsed_time: Double? = null,
    var timezone_august_elapsed_time: Double? = null,
    var timezone_february_elapsed_time: Double? = null,
    var timezone_now_elapsed_time: Double? = null,
    var total_client_time: Long? = null,
    var total_client_time_elapsed_time: Double? = null,
    var total_memory: String? = null,
    var total_memory_elapsed_time: Double? = null
)
