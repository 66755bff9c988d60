/*
 * A timestamped touch point whose coordinates, unlike the session classes' coordinates, are
 * non-null.
 */
package com.jalvafen.api.analytics.model

data class TouchCoordinate (
    var timeStamp: Long = 0,
    var x: Float = 0f,
    var y: Float = 0f
)
