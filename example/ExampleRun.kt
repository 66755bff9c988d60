/*
 * Plays a user against the example app. launch starts ExampleActivity in touch mode and returns
 * its controller with the SignInFragment. tap sends a down and an up MotionEvent at one point,
 * then drains the main looper, and type appends characters with pauses between them.
 * InteractionTest, ScreenTest and TextInputTest reuse these helpers.
 */
package example

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.CollectionServer

/**
 * Runs the example app under Robolectric (mvn test -Pexample): plays one visit to its form as a
 * user would, leaves the screen and prints every JSON body that the stub collection server received.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun visit() {
        val (activity, form) = launch()
        val background = form.view!!
        tap(background, background.width - 5f, background.height - 5f)
        tap(form.signIn)
        tap(form.name)
        type(form.name, "Anna")
        // Removes the last "a", leaving "Ann", which TextInputTest shows being recorded as a
        // deletion.
        form.name.text.delete(3, 4)
        tap(form.remember)
        tap(form.newsletter)
        tap(form.byEmail)
        tap(form.rating, form.rating.width * 0.8f)
        tap(form.terms)
        tap(form.signIn)
        activity.pause()
        println("The collection server received ${CollectionServer.await(1).size} payload(s), printed above.")
    }
}

/** Starts the example app as a user does, with a touch: so its screen is in touch mode. */
fun launch(): Pair<ActivityController<ExampleActivity>, SignInFragment> {
    InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup()
    return activity to activity.get().supportFragmentManager.fragments[0] as SignInFragment
}

/** A finger's down and up on the view at (x, y), then what the main looper has to do. */
fun tap(view: View, x: Float = view.width / 2f, y: Float = view.height / 2f, holdMs: Long = 100) {
    val downTime = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0))
    // Real time passes between the down and the up, so the recorded tap spans it. InteractionTest
    // expects at least 90 ms for the default hold of 100, and a long press for a hold of 2100.
    Thread.sleep(holdMs)
    view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + holdMs, MotionEvent.ACTION_UP, x, y, 0))
    // Views post their click on ACTION_UP, so listeners such as the sign-in button's run only once
    // the looper is idled.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Types text one character at a time, as a soft keyboard commits it. */
fun type(field: EditText, text: String) {
    for (character in text) {
        // The pause makes the gaps between characters non-zero.
        Thread.sleep(50)
        field.text.append(character)
    }
}
