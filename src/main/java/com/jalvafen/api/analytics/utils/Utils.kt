/*
 * Holds shared helpers for the analytics code: device checks (hardware keyboard, root,
 * permissions, motion sensors), clipboard reading, ID creation and JSON building. getPostPayload
 * gathers the merchant and session IDs with any pending device and form data and serializes them
 * with Gson. It clears the pending values so each one goes out once. Failures are caught and
 * written into AnalyticsConstants.analyticsLog, keyed by class name, which must be non-null by
 * then.
 */
package com.jalvafen.api.analytics.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.jalvafen.api.analytics.AnalyticsCollector
import com.jalvafen.api.analytics.AnalyticsConstants
import com.jalvafen.api.analytics.SensorData
import com.jalvafen.api.analytics.model.AnalyticsErrorLog
import com.jalvafen.api.analytics.model.FormSession
import com.jalvafen.api.analytics.model.PostPayLoad
import java.io.DataOutputStream
import java.io.File
import java.util.UUID

object Utils {

    /**
     * Random UUID with the dashes removed, giving 32 hex characters.
     */
    fun getUUID(): String {
        return UUID.randomUUID().toString().replace("-", "")
    }

    @Suppress("DEPRECATION")
    fun isHardwareKeyboardAvailable(context: Context): Boolean {
        // Any value other than KEYBOARD_NOKEYS, including KEYBOARD_UNDEFINED, counts as available.
        return context.resources.configuration.keyboard != Configuration.KEYBOARD_NOKEYS
    }

     // The device counts as rooted when an su shell can be started
     fun isDeviceRooted(): Boolean {
         // Any exception while starting or writing to the shell yields false; otherwise the result
         // is true once the shell exits, whatever its exit status.
         return try{
             val process = Runtime.getRuntime().exec("su", null, File("/"))
             val os = DataOutputStream(process.outputStream)
             os.writeBytes("pwd".plus("\n"))
             os.writeBytes("exit".plus("\n"))
             os.flush()
             process.waitFor()
             process.destroy()
             return true
         } catch (e: Exception) {
             return false
         }
     }

    fun getCopiedString(context: Context): String? {
        return try{
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip: ClipData? = clipboard.primaryClip
        if (clip != null) {
            if (clip.itemCount > 0)
                // Only the first item's text is returned; no clip, no items or a non-text item all
                // give null.
                clip.getItemAt(0).text?.toString()
            else null
        } else null
        }catch (e : Exception){
            AnalyticsConstants.analyticsLog!!.put(this.javaClass .simpleName,AnalyticsErrorLog(e.toString(),e.localizedMessage))
            null
        }
    }

     fun getPostPayload(): String? {
            val payload = PostPayLoad()

            payload.merchant_id = AnalyticsConstants.merchantId
            payload.session_id = AnalyticsCollector.sessionId

            // Device data goes out only with the first payload that finds it set; the flag stays
            // true until then.
            if (AnalyticsConstants.isFirstLaunch && AnalyticsConstants.deviceData != null) {
                    payload.device_data = AnalyticsConstants.deviceData
                    AnalyticsConstants.isFirstLaunch = false
            }

            // The form session is taken and then cleared, so a later payload won't resend it.
            if (AnalyticsConstants.formSession != null) {
                payload.form_data = AnalyticsConstants.formSession
                AnalyticsConstants.formSession = null
            }
         
         return getJsonString(payload)
     }

    fun getJsonString(objects: Any): String? {
        return try {
            Gson().toJson(objects)
        } catch (e : Exception){
            logException(this.javaClass.simpleName, e)
            return null
        }

    }
    
     /**
      * Each flag comes from the SensorData object for this context; if a call throws, flags
      * already set keep their new values and the rest keep their old ones.
      */
     fun addSensorData(formSession: FormSession, context: Context){
         try {
             val sensorData = SensorData.getSensorDataObj(context)
             formSession.is_gyroscope = sensorData.deviceInMotionWithGyro()
             formSession.is_accelerometer = sensorData.deviceInMotionWithAccel()
             formSession.is_magnetometer = sensorData.deviceInMotionWithMagne()
             formSession.is_device_motion = sensorData.deviceInMotion()
         }catch (e : Exception){
             logException(this.javaClass.simpleName, e)
         }

    }

    fun isPermissionGranted(context: Context,permission: String) : Boolean{
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun logException(className : String, exception : java.lang.Exception){
        AnalyticsConstants.analyticsLog!!.put(className,AnalyticsErrorLog(exception.toString(),exception.localizedMessage))
    }
}
