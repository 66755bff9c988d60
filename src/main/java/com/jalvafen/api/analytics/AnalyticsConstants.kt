/*
 * Holds mutable analytics state shared across the module in one object, which FragmentAnalytics
 * reads and resets around fragment resume and pause. It also holds fixed labels for the log tag,
 * listener field names, and how focus or form submission happened.
 */
package com.jalvafen.api.analytics

import com.jalvafen.api.analytics.model.AnalyticsErrorLog
import com.jalvafen.api.analytics.model.DeviceData
import com.jalvafen.api.analytics.model.FormSession
import java.util.Hashtable

object AnalyticsConstants {
    var formSession: FormSession? = null

    var deviceData: DeviceData? = null
    /**
     * Read when a fragment pauses to decide whether to unregister the fragment callbacks, and
     * cleared back to false by that unregistering.
     */
    var isActivityPaused = false
    var merchantId: Int? = 0
    var isFirstLaunch = false
    var sessionId: String? = null

    var analyticsCollectionFlag = true

    var analyticsLog: Hashtable<String, AnalyticsErrorLog>? = Hashtable()
    var collectionUrl: String? = null

    const val TAG = "Analytics"
    const val LISTENER_TOUCH = "mOnTouchListener"
    const val LISTENER_CLICK = "mOnClickListener"
    const val LISTENER_FOCUS_CHANGE = "mOnFocusChangeListener"
    const val FOCUS_BY_TAP = "Tapped"
    const val FOCUS_BY_TAB = "Tabbed"
    const val FORM_SUBMIT_BY_ENTER = "Enter"
    const val FORM_SUBMIT_BY_TAP = "Tapped"
}
