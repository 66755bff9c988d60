/*
 * Checks the input session recorded for the name field. It covers whether the field was focused by
 * a tap, the timings of keys and deletions, the paste and hardware keyboard marks, and the three
 * events that close a session: focus loss, a tap elsewhere and the screen pausing.
 */
package com.jalvafen.api.analytics

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.KeyEvent
import example.launch
import example.tap
import example.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class TextInputTest : AnalyticsTest() {
    @Test
    fun typingIntoATappedFieldIsSubmittedOnFocusLoss() {
        val (_, form) = launch()
        tap(form.name)
        type(form.name, "Ann")
        // Deletes the last "n", leaving "An". Three insertions plus one deletion give 4 in the
        // all_ lists and in keys tapped, 3 in the insert-only lists, and an input length of 2.
        form.name.text.delete(2, 3)
        form.name.clearFocus()

        val input = AnalyticsConstants.formSession!!.input_sessions!!.single()
        assertEquals("Tapped", input.focus_method)
        assertEquals(3, input.epoch_input_keys.size)
        assertEquals(4, input.all_epoch_input_keys.size)
        assertEquals(1, input.epoch_deletions.size)
        assertEquals(3, input.ms_difference_between_characters.size)
        assertEquals(4, input.all_ms_difference_between_characters.size)
        assertEquals(2, input.input_length)
        assertEquals(4, input.number_of_keys_tapped)
        assertFalse(input.is_pasted || input.is_hardware_keyboard)
    }

    @Test
    fun aFieldFocusedWithoutATapIsTabbedAndItsPasteIsSubmittedOnTap() {
        val (activity, form) = launch()
        // Focus gained without a tap is recorded as "Tabbed".
        form.name.requestFocus()
        form.name.text.append("Jo")
        val clipboard = activity.get().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("name", "Smith"))
        // The text arrives in chunks, the second equal to the clip. The test expects that chunk to
        // be marked as pasted and not counted as keys tapped.
        form.name.text.append("Smith")
        tap(form.signIn)

        val input = AnalyticsConstants.formSession!!.input_sessions!!.single()
        assertEquals("Tabbed", input.focus_method)
        assertTrue(input.is_pasted)
        assertEquals(0, input.number_of_keys_tapped)
    }

    @Test
    fun aTextSessionStillOpenIsSubmittedWhenTheScreenPauses() {
        val (activity, form) = launch()
        tap(form.name)
        type(form.name, "Al")
        // The session is still open here, and the pause submits it with the payload.
        activity.pause()

        val input = posted()["form_data"].asJsonObject["input_sessions"].asJsonArray.single().asJsonObject
        assertEquals(2, input["input_length"].asInt)
    }

    @Test
    @Config(qualifiers = "qwerty")
    fun hardwareKeysReachTheFieldAndAreMarked() {
        val (_, form) = launch()
        tap(form.name)
        for (keyCode in listOf(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_B)) {
            form.name.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            form.name.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
        form.name.clearFocus()

        assertEquals("a b", form.name.text.toString())
        assertTrue(AnalyticsConstants.formSession!!.input_sessions!!.single().is_hardware_keyboard)
    }
}
