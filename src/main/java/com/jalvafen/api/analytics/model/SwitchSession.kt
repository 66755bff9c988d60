/*
 * Mutable data holder for one switch tap, including whether the switch was checked.
 */
package com.jalvafen.api.analytics.model

data class SwitchSession(
    var switch_session_id:String? = null,
    var switch_title:String? = null,
    var switch_tapped_timestamp: Long = 0,
    var is_checked: Boolean = false,
    var element_id:Int = 0,
    var x_coordinate:Float? = 0f,
    var y_coordinate:Float? = 0f
)
