/*
 * Taps every widget of SignInFragment with the shared helpers, then reads the form session kept in
 * AnalyticsConstants. That session holds one list per kind of widget, plus the touch coordinates,
 * the button timings and the login attempts.
 */
package com.jalvafen.api.analytics

import example.launch
import example.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class InteractionTest : AnalyticsTest() {
    @Test
    fun touchesAndTapsOnTheFormAreRecorded() {
        val (_, form) = launch()
        val background = form.view!!
        // This is the only tap off the widgets; single() below expects widget taps not to be added
        // as touch locations.
        tap(background, 300f, background.height - 4f)
        tap(form.remember)
        // A second tap unchecks the box, so two checkbox sessions are expected, checked then
        // unchecked.
        tap(form.remember)
        tap(form.newsletter)
        tap(form.byEmail)
        tap(form.terms)
        tap(form.rating, form.rating.width * 0.8f)

        val session = AnalyticsConstants.formSession!!
        val touch = session.touch_location_coordinates!!.single()
        assertEquals(300f to background.height - 4f, touch.x to touch.y)
        assertEquals(listOf(true, false), session.checkbox_sessions!!.map { it.is_checked })
        assertEquals("Remember me", session.checkbox_sessions!![0].checkbox_title)
        assertTrue(form.newsletter.isChecked && session.switch_sessions!!.single().is_checked)
        assertEquals("By email", session.radiobutton_sessions!!.single().radiobutton_title)
        assertEquals("Terms of use", session.text_sessions!!.single().text_title)
        val rating = session.ratingbar_sessions!!.single()
        assertTrue(rating.selected_rate > 0f)
        assertEquals(form.rating.rating, rating.selected_rate)
    }

    @Test
    fun aButtonTapIsASessionAndALongPressOnlyPast2000Ms() {
        val (activity, form) = launch()
        tap(form.signIn)
        // Held for 2100 ms, past the 2000 ms limit, while the default 100 ms hold stays a plain
        // tap.
        tap(form.signIn, holdMs = 2100)

        val (tap, press) = AnalyticsConstants.formSession!!.button_sessions!!
        assertEquals("Sign in", tap.button_title)
        // 90 rather than 100 leaves slack for the clock between the two timestamps.
        assertTrue(tap.button_tap_end_timestamp >= tap.button_tap_begin_timestamp + 90)
        assertFalse(tap.is_long_pressed!!)
        assertTrue(press.is_long_pressed!!)
        // Back on the screen, its new form session holds only the new tap.
        activity.pause().resume()
        tap(form.signIn)
        assertEquals(1, AnalyticsConstants.formSession!!.button_sessions!!.size)
    }

    @Test
    fun loginsAreNumberedAndDroppedWhileCollectionIsOff() {
        val (_, form) = launch()
        tap(form.signIn)
        form.name.setText("Ann")
        tap(form.signIn)
        // The tap after this is dropped, so only two logins are recorded.
        AnalyticsCollector.collectAnalytics(false)
        tap(form.signIn)

        val logins = AnalyticsConstants.formSession!!.login_sessions!!
        assertEquals(listOf(1 to false, 2 to true), logins.map { it.login_attempts to it.login_success })
        // login_failure is the inverse of login_success in both records.
        assertEquals(listOf(true, false), logins.map { it.login_failure })
    }
}
