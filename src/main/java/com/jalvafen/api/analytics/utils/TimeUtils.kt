/*
 * Times typing from millisecond clock stamps and derives a per-key rate.
 */
package com.jalvafen.api.analytics.utils

object TimeUtils {

    fun getCurrentTime(): Long {
        return System.currentTimeMillis()
    }

    fun getTimeDiff(startTime: Long, endTime: Long): Int {
        return (endTime - startTime).toInt()

    }

    /**
     * Integer division drops fractions: 1000 ms over 3 keys gives 333.0, while zero keys throws,
     * gets logged and returns 0.
     */
    fun getMsPerCharacter(startTime: Long, endTime: Long, noOfKeys: Int): Float {
        return try {
            (getTimeDiff(startTime, endTime) / noOfKeys).toFloat()
        } catch (ae: ArithmeticException) {
            Utils.logException(this.javaClass.simpleName, ae)
            0f
        }
    }

}
