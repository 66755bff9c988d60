/*
 * Mutable record of one checkbox click, with its time, checked state and position; all fields have
 * defaults.
 */
package com.jalvafen.api.analytics.model

data class CheckboxSession(
    var checkbox_session_id: String? = null,
    var checkbox_title: String? = null,
    var checkbox_clicked_timestamp: Long = 0,
    var is_checked: Boolean = false,
    var element_id: Int = 0,
    var x_coordinate: Float? = 0f,
    var y_coordinate: Float? = 0f,
)
