/*
 * Mutable record of one button tap's timing and position; every field has a default, so an empty
 * instance can be filled later.
 */
package com.jalvafen.api.analytics.model

data class ButtonSession(
    var button_session_id: String? = null,
    var button_tap_begin_timestamp: Long = 0,
    var button_tap_end_timestamp: Long = 0,
    var button_title:String? = null,
    var element_id: Int = 0,
    var is_long_pressed: Boolean? = false,
    var x_coordinate: Float? = 0f,
    var y_coordinate: Float? = 0f
)
