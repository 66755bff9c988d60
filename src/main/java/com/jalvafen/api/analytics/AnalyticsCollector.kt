/*
 * Records how a user works through a form. It hooks listeners onto the views of a layout and turns
 * touches, clicks, focus changes, key presses and text edits into session objects, which are
 * appended to lists on the shared AnalyticsConstants.formSession. Construction with a view walks
 * the hierarchy once, and reflection keeps it from overwriting listeners that another class
 * already set. An input session opens when an EditText gains focus or is first edited, is filled
 * in by a per-field TextWatcher, and is moved into the form session when focus leaves or a button
 * is touched. Button and rating bar sessions open on ACTION_DOWN and close on ACTION_UP, while
 * switch, checkbox, radio button and text taps are recorded as single entries. The companion holds
 * the pending input session and static setters for the session id, merchant id, environment and
 * login tracking.
 */
package com.jalvafen.api.analytics

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.SwitchCompat

import com.jalvafen.api.analytics.model.ButtonSession
import com.jalvafen.api.analytics.model.CheckboxSession
import com.jalvafen.api.analytics.model.InputSession
import com.jalvafen.api.analytics.model.LoginSession
import com.jalvafen.api.analytics.model.RadioButtonSession
import com.jalvafen.api.analytics.model.RatingbarSession
import com.jalvafen.api.analytics.model.SwitchSession
import com.jalvafen.api.analytics.model.TextViewSession
import com.jalvafen.api.analytics.model.TouchCoordinate
import com.jalvafen.api.analytics.utils.TimeUtils
import com.jalvafen.api.analytics.utils.Utils

import java.util.ArrayList

/**
 * One collector is the listener object for every view it hooks, so each callback dispatches on the
 * view's runtime type. The branches test subclasses before their parents, because Switch, CheckBox
 * and RadioButton extend Button, and Button and EditText extend TextView.
 */
class AnalyticsCollector(context: Context) : View.OnTouchListener, View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {
    /**
     * Used for the reflection lookups, the hardware keyboard check and the clipboard reads in the
     * text watcher.
     */
    var context: Context
    private lateinit var viewGroup: ViewGroup
    /**
     * The input session for the EditText being edited; created on focus gain or on a first edit,
     * and cleared by submitInputSession.
     */
    private var inputSession: InputSession? = null
    /**
     * The open button session between ACTION_DOWN and ACTION_UP; a new DOWN submits any unfinished
     * one first.
     */
    private var buttonSession: ButtonSession? = null
    /**
     * Set when an EditText receives ACTION_DOWN, so the focus change that follows is recorded as a
     * tap rather than a tab; it is cleared once used.
     */
    private var isEditFocusedOnTouch: Boolean = false
    /**
     * Raised by onKey and reset when a new input session starts; copied into the session on every
     * text change.
     */
    private var isHardwareKeyPressed: Boolean = false
    /**
     * Created on ACTION_DOWN over a RatingBar and appended to the form session on ACTION_UP.
     */
    private var ratingBarSession: RatingbarSession? = null

    /**
     * Throws ClassCastException if view is not a ViewGroup. The walk hooks the leaves first, and
     * then the root itself gets a touch listener, which records coordinates for touches that reach
     * it.
     */
    constructor(view: View, context: Context, className: String) : this(context) {
        trackUIElements(view as ViewGroup)
        this.viewGroup = view
        setUIListeners(this.viewGroup)
    }

    /**
     * Depth-first walk: every ViewGroup is descended into and only non-group views reach
     * setUIListeners, so nested containers get no listener of their own here; only the root,
     * through the constructor, takes the ViewGroup branch.
     */
    private fun trackUIElements(childView: View?) {
        if (childView is ViewGroup) {
            for (i in 0 until childView.childCount) {
                val child = childView.getChildAt(i)
                trackUIElements(child)
            }
        } else {
            // Process the leaf view.
            setUIListeners(childView)
        }
    }

    /**
     * Chooses listeners from the view's runtime type. A plain RadioButton has no branch of its own
     * and is hooked through the Button branch, since it extends Button. A reflection or
     * registration error is logged, and the remaining steps for that view are skipped.
     */
    private fun setUIListeners(childView: View?) {
        try {
            when (childView) {
                null -> Log.e(AnalyticsConstants.TAG, "No child view")
                is ViewGroup -> addListener(childView, LISTENER_ONTOUCH)
                is Switch -> addListener(childView, LISTENER_ONTOUCH)
                is SwitchCompat -> addListener(childView, LISTENER_ONTOUCH)
                is CheckBox -> addListener(childView, LISTENER_ONTOUCH)
                is AppCompatCheckBox -> addListener(childView, LISTENER_ONTOUCH)
                is AppCompatRadioButton -> addListener(childView, LISTENER_ONTOUCH)
                is Button -> addListener(childView, LISTENER_ONTOUCH)
                is RadioGroup -> {
                    var i = 0
                    val childCount = childView.childCount
                    while (i < childCount) {
                        setUIListeners(childView.getChildAt(i))
                        i++
                    }
                }

                is EditText -> {
                    // Touch marks the next focus as tap-driven, focus opens and closes the input
                    // session, and the watcher records keystroke timing.
                    addListener(childView, LISTENER_ONTOUCH)
                    addListener(childView, LISTENER_ONFOCUS)
                    childView.addTextChangedListener(getTextWatcher(childView))
                    // The key listener is attached only if a hardware keyboard is present during
                    // setup, so a keyboard connected later is not seen by onKey for this field.
                    if (Utils.isHardwareKeyboardAvailable(context)) {
                        childView.setOnKeyListener(this)
                    }
                }

                is Spinner -> {
                }
                is RatingBar -> addListener(childView, LISTENER_ONTOUCH)
                is TextView -> addListener(childView, LISTENER_ONTOUCH)
            }
        } catch (exception: java.lang.Exception) {
            Utils.logException(javaClass.simpleName, exception)
        }
    }

    /**
     * Three cases. With no ListenerInfo, or no listener in the named slot, this collector is
     * registered directly. With a listener from another class, setListener is told so and leaves
     * that listener in place. With a listener from this class, nothing is done, so walking the
     * same views again stacks nothing. ListenerInfo is fetched anew for each test.
     */
    private fun addListener(childView: View, listenerToCheck: String?) {
        if (getListenerInfo(childView, context) == null) {
            setListener(listenerToCheck, childView, false)
        } else if (getListener(listenerToCheck, getListenerInfo(childView, context)) == null) {
            setListener(listenerToCheck, childView, false)
        } else if (!isListenerFromAnalytics(getListener(listenerToCheck, getListenerInfo(childView, context)))) {
            setListener(listenerToCheck, childView, true)
        }
    }

    /**
     * Reads the field named by listenerToCheck from the ListenerInfo object. A missing field or a
     * null listenerInfo is caught and gives null, which again leads to a plain registration.
     */
    private fun getListener(listenerToCheck: String?, listenerInfo: Any?): Any? {
        return try {
            // getDeclaredField looks only at the ListenerInfo class itself, so the names in the
            // companion must match its fields exactly; a mismatch throws NoSuchFieldException,
            // which is caught below.
            val listenerField = listenerInfo!!.javaClass.getDeclaredField(
                listenerToCheck!!
            )
            listenerField.isAccessible = true
            listenerField[listenerInfo]
        } catch (exception: Exception) {
            Utils.logException(javaClass.simpleName, exception)
            null
        }
    }

    /**
     * Returns the view's private mListenerInfo; addListener treats a null result, including one
     * from a caught exception, as a view with no listeners set.
     */
    private fun getListenerInfo(childView: View, context: Context): Any? {
        return try {
            // A throwaway View is built only to obtain the android.view.View class, which declares
            // the field; getDeclaredField on the subclass would not find an inherited field.
            val listenerInfoField = View(context).javaClass.getDeclaredField("mListenerInfo")
            // The field is private, so access must be forced; if the runtime refuses, the
            // exception is logged and null is returned.
            listenerInfoField.isAccessible = true
            listenerInfoField[childView]
        } catch (exception: Exception) {
            Utils.logException(javaClass.simpleName, exception)
            null
        }
    }

    /**
     * isAnalyticsListenerSet is true when another class already owns the slot. The touch and click
     * cases then register the other listener type, so the existing one is not overwritten, and the
     * focus case registers nothing. Click listeners are set only through this swap, since
     * addListener is called only with the touch and focus names.
     */
    private fun setListener(listenerToCheck: String?, childView: View, isAnalyticsListenerSet: Boolean) {
        when (listenerToCheck) {
            LISTENER_ONTOUCH -> if (!isAnalyticsListenerSet) childView.setOnTouchListener(this) else childView.setOnClickListener(this)
            LISTENER_ONCLICK -> if (!isAnalyticsListenerSet) childView.setOnClickListener(this) else childView.setOnTouchListener(this)
            LISTENER_ONFOCUS -> if (!isAnalyticsListenerSet) childView.onFocusChangeListener = this
        }
    }

    /**
     * Replaces this instance's reference to any earlier input session.
     */
    private fun createInputSession() {
        inputSession = InputSession()
    }

    /**
     * Requires createInputSession first and a non-null view, since both are accessed with !!; a
     * failure lands in the caller's catch.
     */
    private fun initializeInputSession(v: View?, hasFocus: Boolean) {
        isHardwareKeyPressed = false
        inputSession!!.input_session_id = Utils.getUUID()
        inputSession!!.input_session_start_timestamp = TimeUtils.getCurrentTime()
        inputSession!!.focus_start_timestamp = TimeUtils.getCurrentTime()
        inputSession!!.element_id = v!!.id
        // A focus gained right after a touch on an EditText counts as a tap. Any other focus gain,
        // including one reported by the watcher for an edit without focus, counts as a tab. The
        // flag is cleared only in the tap case.
        if (isEditFocusedOnTouch && hasFocus) {
            isEditFocusedOnTouch = false
            Log.d(AnalyticsConstants.TAG, "onFocusChange: Focused by tapped")
            inputSession!!.focus_method = AnalyticsConstants.FOCUS_BY_TAP
        } else {
            Log.d(AnalyticsConstants.TAG, "onFocusChange: Focused by tabbed")
            inputSession!!.focus_method = AnalyticsConstants.FOCUS_BY_TAB
        }
    }

    /**
     * Moves the pending session held in the companion into the form session's input list and
     * clears both references. With no pending session or no form session it does nothing, so a
     * button touch with no input in progress files nothing.
     */
    fun submitInputSession() {
        if (inputSessionData != null && AnalyticsConstants.formSession != null) {
            if (AnalyticsConstants.formSession!!.input_sessions == null) {
                AnalyticsConstants.formSession!!.input_sessions = ArrayList()
            }
            AnalyticsConstants.formSession!!.input_sessions?.add(inputSessionData!!)
            Log.d(AnalyticsConstants.TAG, "Input sessions added to Form sessions")
            inputSessionData = null
            inputSession = null
        }
    }

    /**
     * Used to create button session instance
     */
    private fun createButtonSession() {
        // If a session is still open, for example because no ACTION_UP arrived, it is submitted
        // without an end timestamp before a new one replaces it.
        buttonSession = if (buttonSession == null) {
            ButtonSession()
        } else {
            submitButtonSession(null)
            ButtonSession()
        }
    }

    /**
     * Used to store button sessions to form session
     *
     * @param objName text of the clicked button, or null
     */
    private fun submitButtonSession(objName: String?) {
        // Appends only when both the open session and a form session exist; otherwise the open
        // session stays in place.
        if (buttonSession != null && AnalyticsConstants.formSession != null) {
            if (AnalyticsConstants.formSession!!.button_sessions == null) {
                AnalyticsConstants.formSession!!.button_sessions = ArrayList()
            }
            AnalyticsConstants.formSession!!.button_sessions?.add(buttonSession!!)
            Log.d(AnalyticsConstants.TAG, "Button sessions added to Form sessions")
            buttonSession = null
        }
    }

    /**
     * Runs before the view's own handling, and returning false lets the view still click, toggle,
     * focus or rate. Only ACTION_DOWN and ACTION_UP are examined. A null event or a missing form
     * session throws inside the try, is logged, and false is returned.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        try {
            if (event!!.action == MotionEvent.ACTION_DOWN) {
                // Toggle widgets record their session on DOWN and store the state the tap is about
                // to produce.
                when (view) {
                    is Switch -> {
                        addSwitchSession(view, false)
                        return false
                    }

                    is SwitchCompat -> {
                        addSwitchSession(view, true)
                        return false
                    }

                    is CheckBox -> {
                        addCheckboxSession(view, false)
                        return false
                    }

                    is AppCompatCheckBox -> {
                        addCheckboxSession(view, true)
                        return false
                    }

                    is RadioButton -> {
                        addRadioButtonSession(view, false)
                        return false
                    }

                    is AppCompatRadioButton -> {
                        addRadioButtonSession(view, true)
                        return false
                    }

                    is EditText -> {
                        // The next focus change on this field will be recorded as a tap.
                        isEditFocusedOnTouch = true
                        return false
                    }

                    is Button -> {
                        // Touching a button first files the pending input session, so its data
                        // reaches the form session even while the field keeps focus.
                        submitInputSession()
                        createButtonSession()
                        buttonSession!!.button_session_id = Utils.getUUID()
                        buttonSession!!.button_title = view.text.toString()
                        buttonSession!!.element_id = view.id
                        buttonSession!!.button_tap_begin_timestamp = TimeUtils.getCurrentTime()
                        // x and y are the view's position within its parent, not the touch point;
                        // the ViewGroup branch stores event coordinates instead.
                        buttonSession!!.x_coordinate = view.x
                        buttonSession!!.y_coordinate = view.y
                        return false
                    }

                    is RatingBar -> {
                        // Each DOWN replaces the previous rating bar session, and only those that
                        // reach ACTION_UP are stored.
                        ratingBarSession = RatingbarSession()
                        ratingBarSession!!.ratingbar_session_id = Utils.getUUID()
                        ratingBarSession!!.ratingbar_tap_begin_timestamp = TimeUtils.getCurrentTime()
                        ratingBarSession!!.element_id = view.id
                        ratingBarSession!!.x_coordinate = view.x
                        ratingBarSession!!.y_coordinate = view.y
                        return false
                    }

                    is TextView -> {
                        addTextViewSession(view)
                        return false
                    }

                    is ViewGroup -> {
                        // Reached for the root group, the only ViewGroup the walk gives a touch
                        // listener. Returning true claims the gesture, so its later events also
                        // come here, but only DOWN is recorded.
                        if (AnalyticsConstants.formSession!!.touch_location_coordinates == null) {
                            AnalyticsConstants.formSession!!.touch_location_coordinates = ArrayList()
                        }
                        // event.x and event.y are relative to the group: a tap 40 px right of its
                        // left edge stores x = 40.
                        AnalyticsConstants.formSession!!.touch_location_coordinates?.add(TouchCoordinate(TimeUtils.getCurrentTime(), event.x, event.y))
                        return true
                    }
                }
            } else if (event.action == MotionEvent.ACTION_UP) {
                when (view) {
                    is Switch, is SwitchCompat, is CheckBox, is AppCompatCheckBox, is AppCompatRadioButton, is RadioButton -> return false
                    is Button -> {
                        // Null once the session has been submitted, so a stray UP adds nothing.
                        if (buttonSession != null) {
                            buttonSession!!.button_tap_end_timestamp = TimeUtils.getCurrentTime()
                            // The press counts as long when getTimeDiff gives more than 2000 for
                            // the two timestamps: a result of 2500 marks it long, and 1800 does
                            // not.
                            buttonSession!!.is_long_pressed = TimeUtils.getTimeDiff(
                                buttonSession!!.button_tap_begin_timestamp,
                                buttonSession!!.button_tap_end_timestamp
                            ) > 2000
                            submitButtonSession(view.text.toString())
                        }
                    }

                    is RatingBar -> {
                        if (ratingBarSession != null) {
                            // The bar handles the release before its rating is read: inside a
                            // scrolling container it sets the rating only now. The event is then
                            // consumed, so the bar does not get it twice.
                            val isHandled = view.onTouchEvent(event)
                            if (AnalyticsConstants.formSession!!.ratingbar_sessions == null) {
                                AnalyticsConstants.formSession!!.ratingbar_sessions = ArrayList()
                            }
                            ratingBarSession!!.selected_rate = view.rating
                            ratingBarSession!!.ratingbar_tap_end_timestamp = TimeUtils.getCurrentTime()
                            AnalyticsConstants.formSession!!.ratingbar_sessions?.add(ratingBarSession!!)
                            return isHandled
                        }
                    }
                }
            }
        } catch (exception: Exception) {
            Utils.logException(javaClass.simpleName, exception)
        }
        // Reached for MOVE and other actions, for unmatched views, for a Button release, and after
        // any caught exception.
        return false
    }

    /**
     * isToggled defaults to false for the DOWN path. Each tap adds a new entry. A missing form
     * session throws inside the try, and nothing is added.
     */
    private fun addSwitchSession(v: View?, isCompat: Boolean, isToggled: Boolean = false) {
        try {
            val switchSession = SwitchSession()
            if (AnalyticsConstants.formSession!!.switch_sessions == null) {
                AnalyticsConstants.formSession!!.switch_sessions = ArrayList()
            }
            switchSession.switch_session_id = Utils.getUUID()
            switchSession.switch_tapped_timestamp = TimeUtils.getCurrentTime()
            val switch = if (isCompat) v as SwitchCompat? else v as Switch?
            switchSession.switch_title = switch!!.text.toString()
            // On ACTION_DOWN it runs before the toggle, so the negated value is the state the tap
            // will produce. onClick runs after the toggle, with isToggled.
            switchSession.is_checked = if (isToggled) switch.isChecked else !switch.isChecked
            switchSession.element_id = switch.id
            switchSession.x_coordinate = switch.x
            switchSession.y_coordinate = switch.y
            AnalyticsConstants.formSession!!.switch_sessions?.add(switchSession)
        } catch (exception: Exception) {
            Log.e(AnalyticsConstants.TAG, "Exception: " + exception.localizedMessage)
            Utils.logException(javaClass.simpleName, exception)
        }
    }

    private fun addCheckboxSession(v: View?, isCompat: Boolean, isToggled: Boolean = false) {
        try {
            val checkboxSession = CheckboxSession()
            if (AnalyticsConstants.formSession!!.checkbox_sessions == null) {
                AnalyticsConstants.formSession!!.checkbox_sessions = ArrayList()
            }
            checkboxSession.checkbox_session_id = Utils.getUUID()
            checkboxSession.checkbox_clicked_timestamp = TimeUtils.getCurrentTime()
            val checkBox = if (isCompat) v as AppCompatCheckBox? else v as CheckBox?
            checkboxSession.checkbox_title = checkBox!!.text.toString()
            // Same rule as for switches: on DOWN an unchecked box is stored as checked, since the
            // tap is about to check it, while a click call stores isChecked as it stands.
            checkboxSession.is_checked = if (isToggled) checkBox.isChecked else !checkBox.isChecked
            checkboxSession.element_id = checkBox.id
            checkboxSession.x_coordinate = checkBox.x
            checkboxSession.y_coordinate = checkBox.y
            AnalyticsConstants.formSession!!.checkbox_sessions?.add(checkboxSession)
        } catch (exception: Exception) {
            Log.e(AnalyticsConstants.TAG, "Exception: " + exception.localizedMessage)
            Utils.logException(javaClass.simpleName, exception)
        }
    }

    /**
     * No checked state is stored for radio buttons, so the DOWN and click paths record the same
     * fields.
     */
    private fun addRadioButtonSession(v: View?, isCompat: Boolean) {
        try {
            val radioButtonSession = RadioButtonSession()
            if (AnalyticsConstants.formSession!!.radiobutton_sessions == null) {
                AnalyticsConstants.formSession!!.radiobutton_sessions = ArrayList()
            }
            radioButtonSession.radiobutton_session_id = Utils.getUUID()
            radioButtonSession.radiobutton_tap_timestamp = TimeUtils.getCurrentTime()
            val radioButton = if (isCompat) v as AppCompatRadioButton? else v as RadioButton?
            radioButtonSession.element_id = radioButton!!.id
            radioButtonSession.radiobutton_title = radioButton.text.toString()
            radioButtonSession.x_coordinate = radioButton.x
            radioButtonSession.y_coordinate = radioButton.y
            AnalyticsConstants.formSession!!.radiobutton_sessions?.add(radioButtonSession)
        } catch (exception: Exception) {
            Log.e(AnalyticsConstants.TAG, "Exception: " + exception.localizedMessage)
            Utils.logException(javaClass.simpleName, exception)
        }
    }

    /**
     * Has no try block: the cast and the form session access depend on the catch in onTouch or
     * onClick.
     */
    private fun addTextViewSession(view: View?) {
        val textSession = TextViewSession()
        if (AnalyticsConstants.formSession!!.text_sessions == null) {
            AnalyticsConstants.formSession!!.text_sessions = ArrayList()
        }
        textSession.text_session_id = Utils.getUUID()
        textSession.text_tapped_timestamp = TimeUtils.getCurrentTime()
        textSession.text_title = (view as TextView).text.toString()
        textSession.element_id = view.id
        textSession.x_coordinate = view.x
        textSession.y_coordinate = view.y
        AnalyticsConstants.formSession!!.text_sessions?.add(textSession)
    }

    /**
     * Reached only for views that got a click listener through the swap in setListener. Toggle
     * states are read after the change here, hence isToggled = true.
     */
    override fun onClick(view: View?) {
        try {
            when (view) {
                is Switch -> {
                    addSwitchSession(view, false, isToggled = true)
                }

                is SwitchCompat -> {
                    addSwitchSession(view, true, isToggled = true)
                }

                is CheckBox -> {
                    addCheckboxSession(view, false, isToggled = true)
                }

                is AppCompatCheckBox -> {
                    addCheckboxSession(view, true, isToggled = true)
                }

                is RadioButton -> {
                    addRadioButtonSession(view, false)
                }

                is AppCompatRadioButton -> {
                    addRadioButtonSession(view, true)
                }

                is EditText -> {
                    // Marks the coming focus change as tap-driven, as onTouch does.
                    isEditFocusedOnTouch = true
                }

                is Button -> Unit
                is RatingBar -> Unit
                is TextView -> {
                    addTextViewSession(view)
                }
            }
        } catch (exception: Exception) {
            Utils.logException(javaClass.simpleName, exception)
        }
    }

    /**
     * Focus loss files a session only if the watcher has published one. A field that is focused
     * and left without typing leaves inputSessionData null, and nothing is filed.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        try {
            Log.d(AnalyticsConstants.TAG, "onFocusChange: Edit text focus changed")
            if (!hasFocus && inputSessionData != null) {
                // Stop time and duration are recomputed because the watcher last set them at the
                // final edit, not at focus loss.
                inputSession!!.focus_stop_timestamp = TimeUtils.getCurrentTime()
                inputSession!!.ms_total_time_focused = TimeUtils.getTimeDiff(
                    inputSession!!.focus_start_timestamp,
                    inputSession!!.focus_stop_timestamp
                )
                inputSessionData = inputSession
                submitInputSession()
            } else if (hasFocus) {
                // Each focus gain starts a fresh session, replacing the previous one held by this
                // instance.
                createInputSession()
                initializeInputSession(v, hasFocus)
            }
        } catch (exception: Exception) {
            Utils.logException(javaClass.simpleName, exception)
        }
    }

    /**
     * One watcher is made per EditText, so its timing fields track that field alone, while
     * inputSession and inputSessionData are shared with the rest of the collector.
     */
    private fun getTextWatcher(childView: View): TextWatcher {
        return object : TextWatcher {
            /**
             * State carried between the callbacks: isDeletion passes from onTextChanged to
             * afterTextChanged, before holds the text length from beforeTextChanged, and startTime
             * spans successive edits.
             */
            var isDeletion: Boolean = false
            var startTime: Long = 0
            var endTime: Long = 0
            var elapsedTime: Int = 0
            var before: Int = 0
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                try {
                    // An edit with no session open, such as text set before the field was focused,
                    // starts one here.
                    if (inputSession == null && inputSessionData == null) {
                        createInputSession()
                        initializeInputSession(childView, true)
                    }
                    if (inputSession != null && inputSession!!.input_session_id != null) {
                        // The first edit of a session resets startTime, which matches the 0
                        // interval afterTextChanged records for it.
                        if (inputSession!!.all_ms_difference_between_characters.isEmpty()) startTime = 0
                        before = s!!.length
                        // Publishing the session makes it pending, so a focus loss or a button
                        // touch will file it.
                        inputSessionData = inputSession
                    }
                } catch (exception: Exception) {
                    Utils.logException(javaClass.simpleName, exception)
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    if (inputSession != null && inputSession!!.input_session_id != null) {
                        // Set once, at the first change of any kind, including a deletion or a
                        // paste.
                        if (inputSession!!.first_character_timestamp == 0L) {
                            inputSession!!.first_character_timestamp = TimeUtils.getCurrentTime()
                        }

                        // this.before is the watcher's field from beforeTextChanged, not the
                        // parameter of the same name. With 5 characters before and 4 now, the
                        // result is -1, so the change is a deletion.
                        if (s!!.length - this.before < 0) {
                            isDeletion = true
                            inputSession!!.epoch_deletions.add(TimeUtils.getCurrentTime())
                        }

                        if (!Utils.getCopiedString(context).isNullOrEmpty() && s
                                .endsWith(Utils.getCopiedString(context).toString())
                        ) {
                            inputSession!!.is_pasted = true
                            Log.d(AnalyticsConstants.TAG, "Text is pasted")
                        } else if (s.length - this.before > 1) { // More than one character at once: swipe input on the keyboard
                            Log.d(AnalyticsConstants.TAG, "Text entered using swipe on keyboard")
                        } else {
                            // A single-character change. Insertions update the last-character time
                            // and both key lists, and deletions add only to the list of all keys,
                            // so epoch_input_keys counts insertions alone. Pastes and
                            // multi-character inserts add to neither list.
                            if (!isDeletion) {
                                inputSession!!.last_character_timestamp =
                                    TimeUtils.getCurrentTime()
                                inputSession!!.all_epoch_input_keys.add(TimeUtils.getCurrentTime())
                                inputSession!!.epoch_input_keys.add(TimeUtils.getCurrentTime())
                            } else {
                                inputSession!!.all_epoch_input_keys.add(TimeUtils.getCurrentTime())
                            }
                        }
                    }
                } catch (exception: Exception) {
                    Utils.logException(javaClass.simpleName, exception)
                }
            }

            override fun afterTextChanged(s: Editable?) {
                try {
                    if (inputSession != null && inputSession!!.input_session_id != null) {
                        inputSession!!.is_hardware_keyboard = isHardwareKeyPressed

                        // Uses System.currentTimeMillis directly, separately from
                        // TimeUtils.getCurrentTime.
                        endTime = System.currentTimeMillis()
                        // The first interval of a session is 0, and later ones are the gap since
                        // the previous edit of this field: edits at 1000 ms and 1250 ms add 0,
                        // then 250.
                        elapsedTime =
                            if (inputSession!!.all_ms_difference_between_characters.isEmpty()) 0 else (endTime - startTime).toInt()
                        startTime = endTime

                        // Deletion gaps go only into the all-changes list; every other change,
                        // pastes and multi-character inserts included, goes into both.
                        if (isDeletion) {
                            inputSession!!.all_ms_difference_between_characters.add(elapsedTime)
                        } else {
                            inputSession!!.ms_difference_between_characters.add(elapsedTime)
                            inputSession!!.all_ms_difference_between_characters.add(elapsedTime)
                        }

                        // Cleared so the next change counts as an insertion unless onTextChanged
                        // sees a shorter text.
                        isDeletion = false
                        inputSession!!.input_length = s!!.length
                        inputSession!!.number_of_keys_tapped =
                            inputSession!!.all_epoch_input_keys.size
                        inputSession!!.current_ms_per_character = TimeUtils.getMsPerCharacter(
                            inputSession!!.first_character_timestamp,
                            inputSession!!.last_character_timestamp,
                            inputSession!!.number_of_keys_tapped
                        )
                        // Stop time and duration are refreshed on every edit, so a session filed
                        // by a button touch before focus is lost still carries them.
                        inputSession!!.focus_stop_timestamp =
                            TimeUtils.getCurrentTime()
                        inputSession!!.ms_total_time_focused = TimeUtils.getTimeDiff(
                            inputSession!!.focus_start_timestamp,
                            inputSession!!.focus_stop_timestamp
                        )
                        inputSessionData = inputSession
                    }
                } catch (exception: Exception) {
                    Utils.logException(javaClass.simpleName, exception)
                }
            }
        }
    }

    /**
     * Set on any key event reaching the view. Soft keyboards generally do not send key events, so
     * this marks hardware typing.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        isHardwareKeyPressed = true
        // Returning false leaves the key for the view to handle.
        return false
    }

    private fun isListenerFromAnalytics(analyticsListener: Any?): Boolean {
        // Compared by exact class name, so a subclass of this collector is not recognised as its
        // own.
        return analyticsListener != null && analyticsListener.javaClass.name == "com.jalvafen.api.analytics.AnalyticsCollector"
    }

    /**
     * Runs through the primary constructor before the body of the secondary one, so context is set
     * before the walk uses it.
     */
    init {
        this.context = context
    }

    companion object {
        /**
         * Held in the companion, so every collector shares it: a session left pending by one
         * instance can be filed by another instance's button touch or focus loss.
         */
        private var inputSessionData: InputSession? = null
        const val ENVIRONMENT_TEST: Int = 1
        const val ENVIRONMENT_QA: Int = 2
        const val ENVIRONMENT_PRODUCTION: Int = 3
        /**
         * Names of private fields in View's ListenerInfo, read by reflection in getListener.
         */
        private const val LISTENER_ONTOUCH: String = "mOnTouchListener"
        private const val LISTENER_ONCLICK: String = "mOnClickListener"
        private const val LISTENER_ONFOCUS: String = "mOnFocusChangeListener"

        /**
         * Return current session id, generating one if none is set.
         *
         * @return String session id
         *
         */
        @JvmStatic
        val sessionId: String?
            get() {
                // A generated id is stored as Utils.getUUID returns it, without the hyphen removal
                // that setSessionId applies, and later reads return that same id until
                // setSessionId replaces it.
                AnalyticsConstants.sessionId =
                    if (AnalyticsConstants.sessionId == null) Utils.getUUID() else AnalyticsConstants.sessionId
                return AnalyticsConstants.sessionId
            }

        /**
         * Set the merchant id
         *
         * @param merchantId Merchant id
         *
         */
        @JvmStatic
        fun setMerchantId(merchantId: Int) {
            AnalyticsConstants.merchantId = merchantId
        }

        /**
         * Enable / Disable collection of analytics
         *
         * @param flag Collect analytics flag - true or false
         */
        @JvmStatic
        fun collectAnalytics(flag: Boolean) {
            // Of the recording paths in this class, only trackLoginEvent checks this flag.
            AnalyticsConstants.analyticsCollectionFlag = flag
        }

        /**
         * Set the session id for subsequent sessions
         *
         * @param sessionId Session id
         */
        @JvmStatic
        fun setSessionId(sessionId: String) {
            // Hyphens are removed, so a standard 36-character UUID string is stored as 32
            // characters.
            AnalyticsConstants.sessionId =
                sessionId.replace("-", "")
        }

        /**
         * Set analytics environment
         *
         * @param environment Id of environment
         *
         */
        @JvmStatic
        fun setEnvironment(environment: Int) {
            // Values other than the three constants leave the current collection URL unchanged.
            when (environment) {
                ENVIRONMENT_TEST -> AnalyticsConstants.collectionUrl =
                    "https://test.collector.example/formAnalytics/"

                ENVIRONMENT_QA -> AnalyticsConstants.collectionUrl =
                    "https://dev.collector.example/formAnalytics/"

                ENVIRONMENT_PRODUCTION -> AnalyticsConstants.collectionUrl =
                    "https://collector.example/formAnalytics/"
            }
        }

        /**
         * Records a login attempt of the user
         *
         * @param loginStatus True if login success else false
         *
         */
        @JvmStatic
        fun trackLoginEvent(loginStatus: Boolean) {
            try {
                // Returns before the form session is touched when collection is off.
                if (!AnalyticsConstants.analyticsCollectionFlag) {
                    return
                }
                val loginSession = LoginSession()
                if (AnalyticsConstants.formSession!!.login_sessions == null) {
                    AnalyticsConstants.formSession!!.login_sessions = ArrayList()
                }
                loginSession.login_success = loginStatus
                loginSession.login_failure = !loginStatus
                // The attempt number is the count already recorded plus one: with two earlier
                // logins stored, this one gets 3.
                loginSession.login_attempts =
                    AnalyticsConstants.formSession!!.login_sessions?.size?.plus(1)!!
                loginSession.login_time = TimeUtils.getCurrentTime()
                AnalyticsConstants.formSession!!.login_sessions?.add(loginSession)
            } catch (exception: Exception) {
                Utils.logException(javaClass.simpleName, exception)
            }
        }
    }
}
