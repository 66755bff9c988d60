/*
 * Holds one form screen's recorded data as a single mutable record: identifiers, screen timing,
 * device flags, touch coordinates and a list for each widget type.
 */
package com.jalvafen.api.analytics.model

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor. Timestamps and
 * the total start at zero, flags at false, and each list at null rather than empty, so readers
 * must null-check before iterating. Equality and hashCode cover every property, including list
 * contents.
 */
data class FormSession(
    var form_session_id: String? = null,
    var submission_type: String? = null,
    var submission_timestamp: Long = 0L,
    var screen_start_timestamp: Long = 0L,
    var screen_stop_timestamp: Long = 0L,
    var ms_screen_total_time: Int = 0,
    var screen_name: String? = null,
    var is_rooted: Boolean = false,
    var is_gyroscope: Boolean = false,
    var is_device_motion: Boolean = false,
    var is_magnetometer: Boolean = false,
    var is_accelerometer: Boolean = false,
    var touch_location_coordinates: ArrayList<TouchCoordinate>? = null,
    var login_sessions: ArrayList<LoginSession>? = null,
    var input_sessions: ArrayList<InputSession>? = null,
    var checkbox_sessions: ArrayList<CheckboxSession>? = null,
    var button_sessions: ArrayList<ButtonSession>? = null,
    var switch_sessions: ArrayList<SwitchSession>? = null,
    var text_sessions: ArrayList<TextViewSession>? = null,
    var ratingbar_sessions: ArrayList<RatingbarSession>? = null,
    var radiobutton_sessions: ArrayList<RadioButtonSession>? = null,
)
