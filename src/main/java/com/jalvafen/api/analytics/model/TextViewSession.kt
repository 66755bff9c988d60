/*
 * Same fields as SwitchSession except the checked flag, for text taps.
 */
package com.jalvafen.api.analytics.model

data class TextViewSession(
    var text_session_id:String? = null,
    var text_title:String? = null,
    var text_tapped_timestamp: Long = 0,
    var element_id:Int = 0,
    var x_coordinate:Float? = 0f,
    var y_coordinate:Float? = 0f
)
