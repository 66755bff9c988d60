package com.jalvafen.api.analytics.model

/**
 * Every field has a default, so an empty session can be built and filled in later. copy() shares
 * the same lists, and equals and hashCode read them, so a session's hash changes whenever a list
 * is modified.
 */
data class InputSession(
    var input_session_id: String? = null,
    var element_id: Int = 0,
    var input_session_start_timestamp: Long = 0,
    var focus_start_timestamp: Long = 0,
    var focus_stop_timestamp: Long = 0,
    var focus_method: String? = null,
    var is_pasted: Boolean = false,
    var is_hardware_keyboard: Boolean = false,
    var first_character_timestamp: Long = 0,
    var last_character_timestamp: Long = 0,
    var all_epoch_input_keys: ArrayList<Long> = ArrayList(),
    var epoch_input_keys: ArrayList<Long> = ArrayList(), // Array for processing key times
    var ms_difference_between_characters: ArrayList<Int> = ArrayList(), // Array for processing the difference between key times
    var all_ms_difference_between_characters: ArrayList<Int> = ArrayList(),  // Array for processing the difference between key times for the entire input session
    var epoch_deletions: ArrayList<Long> = ArrayList(),
    var input_length: Int = 0,
    var number_of_keys_tapped: Int = 0,
    var current_ms_per_character: Float = 0.0f,
    var ms_total_time_focused: Int = 0
)
