/*
 * Holds an exception's text and a message, each nullable and defaulting to null.
 */
package com.jalvafen.api.analytics.model

data class AnalyticsErrorLog(
    var exception: String? = null,
    var message: String? = null
)
