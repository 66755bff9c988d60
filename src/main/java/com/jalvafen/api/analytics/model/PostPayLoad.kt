/*
 * One payload that bundles device and form data with merchant and session ids.
 */
package com.jalvafen.api.analytics.model

data class PostPayLoad (
        var device_data: DeviceData? = null,
        var form_data: FormSession? = null,
        var merchant_id: Int? = 0,
        var session_id: String? = null)
