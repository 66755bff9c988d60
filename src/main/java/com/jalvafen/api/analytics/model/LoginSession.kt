/*
 * Holds a login's outcome flags, attempt count and time, each defaulting to false or zero.
 */
package com.jalvafen.api.analytics.model

data class LoginSession(
        var login_success: Boolean? = false,
        var login_failure: Boolean? = false,
        var login_attempts : Int = 0,
        var login_time : Long = 0
){
}
