/*
 * Records one rating bar interaction with begin and end tap timestamps, element id, coordinates
 * and the selected rating, with numeric fields starting at zero.
 */
package com.jalvafen.api.analytics.model

data class RatingbarSession(
        var ratingbar_session_id : String? = null,
        var ratingbar_tap_begin_timestamp : Long = 0L,
        var ratingbar_tap_end_timestamp : Long = 0L,
        var element_id: Int = 0,
        var x_coordinate : Float? = 0f,
        var y_coordinate : Float? = 0f,
        var selected_rate : Float = 0f){
}
