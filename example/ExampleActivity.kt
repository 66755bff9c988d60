/*
 * Hosts a one-screen sign-in form wired to the analytics library. onCreate sets the merchant and
 * environment, points collection at the CollectionServer and starts a device data collection
 * before adding SignInFragment. onResume registers the fragment callbacks and the sensors, and
 * onPause raises the paused flag and unregisters the sensors. SignInFragment builds its widgets in
 * code, and only its button calls the library directly.
 */
package example

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RatingBar
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.jalvafen.api.analytics.AnalyticsCollector
import com.jalvafen.api.analytics.AnalyticsConstants
import com.jalvafen.api.analytics.DeviceDataCollector
import com.jalvafen.api.analytics.FragmentAnalytics
import com.jalvafen.api.analytics.SensorData
import stubs.CollectionServer

/**
 * The example app: one activity that wires the library as an app does, hosting a sign-in form.
 */
class ExampleActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsCollector.setMerchantId(1234)
        // setEnvironment also writes AnalyticsConstants.collectionUrl, as ConfigurationTest shows,
        // so it has to run before the assignment below, or it would replace the URL set there.
        AnalyticsCollector.setEnvironment(AnalyticsCollector.ENVIRONMENT_TEST)
        // Here the collection server is the stand-in from stubs/.
        AnalyticsConstants.collectionUrl = CollectionServer.url
        DeviceDataCollector(this).startDeviceDataCollection()
        // Only on a first creation: after a recreation the fragment manager restores
        // SignInFragment itself, and adding it again would stack a second form.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, SignInFragment()).commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered on each resume, as a pause unregisters them; the fragments resume after this.
        FragmentAnalytics(this).registerFragmentCallbacks(supportFragmentManager)
        SensorData.getSensorDataObj(this).registerAllSensors()
    }

    override fun onPause() {
        // Set before the fragments pause, so their pause unregisters the callbacks.
        AnalyticsConstants.isActivityPaused = true
        super.onPause()
        SensorData.getSensorDataObj(this).unRegisterAllSensors()
    }
}

/**
 * Its widgets are lateinit and set only in onCreateView, so reading them earlier throws
 * UninitializedPropertyAccessException; they are public so that ExampleRun and the tests can tap
 * them.
 */
class SignInFragment : Fragment() {
    lateinit var name: EditText
    lateinit var remember: CheckBox
    lateinit var newsletter: Switch
    lateinit var byEmail: RadioButton
    lateinit var rating: RatingBar
    lateinit var terms: TextView
    lateinit var signIn: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        name = EditText(context).apply { hint = "Name" }
        remember = CheckBox(context).apply { text = "Remember me" }
        newsletter = Switch(context).apply { text = "Newsletter" }
        byEmail = RadioButton(context).apply { text = "By email" }
        val contact = RadioGroup(context).apply {
            addView(byEmail)
            addView(RadioButton(context).apply { text = "By SMS" })
        }
        rating = RatingBar(context).apply { numStars = 5 }
        terms = TextView(context).apply { text = "Terms of use" }
        signIn = Button(context).apply {
            text = "Sign in"
            // Success means only a non-empty name. InteractionTest taps with an empty field, then
            // with "Ann", and expects attempts 1 and 2 with success false, then true.
            setOnClickListener { AnalyticsCollector.trackLoginEvent(name.text.isNotEmpty()) }
        }
        return ScrollView(context).apply {
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                for (view in listOf(name, remember, newsletter, contact, rating, terms, signIn)) {
                    // Each widget gets a fresh id; views without an id keep no saved state across
                    // a recreation.
                    view.id = View.generateViewId()
                    addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }
            })
        }
    }
}
