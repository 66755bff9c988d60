/*
 * Tracks each resumed fragment as a form session and sends its analytics when the fragment pauses.
 * After registerFragmentCallbacks, a resume attaches an AnalyticsCollector to the fragment's view
 * and starts a new FormSession in AnalyticsConstants. A pause then submits the collector's input,
 * stamps submission and stop times, adds sensor data and posts the payload that Utils builds. The
 * shared session is one slot, so each resume replaces the previous fragment's session. Errors
 * during resume are logged rather than thrown.
 */
package com.jalvafen.api.analytics

import android.app.Activity
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.jalvafen.api.analytics.model.FormSession
import com.jalvafen.api.analytics.network.PostData
import com.jalvafen.api.analytics.utils.TimeUtils
import com.jalvafen.api.analytics.utils.Utils

class FragmentAnalytics(private var activity: Activity) {

    /**
     * A single callbacks object, so registering and unregistering pass the same instance, which
     * unregisterFragmentLifecycleCallbacks needs in order to remove it.
     */
    private val fragmentLifecycleCallbacks: FragmentManager.FragmentLifecycleCallbacks =
        object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(fragmentManager: FragmentManager, fragment: Fragment) {
                super.onFragmentResumed(fragmentManager, fragment)
                try {
                    Log.d(AnalyticsConstants.TAG, ":::: FRAGMENT RESUMED ::::" + fragment.javaClass.simpleName)
                    // The collector is attached only when the fragment has both a view and a
                    // context; the session below is created either way.
                    fragment.view?.let { fragmentView ->
                        fragment.context?.let {
                            AnalyticsCollector(fragmentView, it, fragment.javaClass.simpleName)
                        }

                    }
                    Log.d(AnalyticsConstants.TAG, "::::CREATE FRAGMENT OBJECT::::")
                    // Replaces any earlier session; its start timestamp set here is what the pause
                    // handler measures total screen time from.
                    AnalyticsConstants.formSession = FormSession()
                    AnalyticsConstants.formSession!!.is_rooted = Utils.isDeviceRooted()
                    AnalyticsConstants.formSession!!.form_session_id = Utils.getUUID()
                    AnalyticsConstants.formSession!!.screen_start_timestamp = TimeUtils.getCurrentTime()
                    AnalyticsConstants.formSession!!.screen_name = fragment.javaClass.simpleName
                } catch (exception: Exception) {
                    Utils.logException(this.javaClass.simpleName, exception)
                }
            }

            override fun onFragmentPaused(fragmentManager: FragmentManager, f: Fragment) {
                super.onFragmentPaused(fragmentManager, f)
                Log.d(AnalyticsConstants.TAG, ":::: FRAGMENT PAUSED ::::" + f.javaClass.simpleName)
                // If the activity has already paused, the callbacks are removed now and the flag
                // is reset, but the rest of this pause is still handled and posted.
                if (AnalyticsConstants.isActivityPaused) unRegisterFragmentCallbacks(fragmentManager)
                Log.d(AnalyticsConstants.TAG, "::::CREATE FRAGMENT FORM JSON::::")
                if (AnalyticsConstants.formSession != null) {
                    Log.d("INPUT", "fragment analytics")
                    // A fresh collector built on the activity submits the input session before
                    // this session is stamped and posted.
                    AnalyticsCollector(activity).submitInputSession()
                    AnalyticsConstants.formSession!!.submission_type = AnalyticsConstants.FORM_SUBMIT_BY_TAP
                    // Submission and stop times come from separate calls and can differ slightly;
                    // total time is measured to the submission time.
                    AnalyticsConstants.formSession!!.submission_timestamp = TimeUtils.getCurrentTime()
                    AnalyticsConstants.formSession!!.screen_stop_timestamp = TimeUtils.getCurrentTime()
                    AnalyticsConstants.formSession!!.ms_screen_total_time = TimeUtils.getTimeDiff(
                        AnalyticsConstants.formSession!!.screen_start_timestamp,
                        AnalyticsConstants.formSession!!.submission_timestamp
                    )
                    Utils.addSensorData(AnalyticsConstants.formSession!!, activity)
                    PostData(Utils.getPostPayload().toString(), activity)
                } else if (AnalyticsConstants.isFirstLaunch && AnalyticsConstants.deviceData != null) {
                    PostData(Utils.getPostPayload().toString(), activity)
                }
            }
        }

    fun registerFragmentCallbacks(fragmentManager: FragmentManager) {
        // Passing false observes only this manager's own fragments, not fragments held by their
        // child managers.
        fragmentManager.registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, false)
    }

    fun unRegisterFragmentCallbacks(fragmentManager: FragmentManager) {
        fragmentManager.unregisterFragmentLifecycleCallbacks(fragmentLifecycleCallbacks)
        AnalyticsConstants.isActivityPaused = false
    }
}
