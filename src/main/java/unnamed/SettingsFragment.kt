/*
 * Edits one SstpProfile through a settings tab and implements Expandable for its host.
 * onCreateView binds every view field, attaches IndeterminateListener and VisibilityListener to
 * the boxes, takes the profile from the SettingsHost context and, on a fresh creation, calls
 * expand() to copy the profile into the controls. collapse() does the reverse: it clears every
 * option it owns to null and then writes back only what the controls set, so an unchecked or
 * indeterminate box leaves its option null. isCollapsed() validates the entries and, while
 * showErrors is on, marks the bad fields. prefs must be assigned by onCreateView before expand(),
 * collapse() or either listener runs.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import it.valrevan.common.indeterminatecheckbox.IndeterminateCheckBox

class SettingsFragment : Fragment(), Expandable {

    /**
     * Plain CheckBox fields store true (or their text) when checked and null otherwise.
     * IndeterminateCheckBox fields add an indeterminate state that also maps to null, while their
     * definite unchecked state stores false or "".
     */
    lateinit var mainCheck: CheckBox

    lateinit var autoLoginCheck: IndeterminateCheckBox
    lateinit var passwordBox: IndeterminateCheckBox
    lateinit var passwordPanel: View
    lateinit var passwordText: TextView
    lateinit var hintText: TextView
    lateinit var customFieldCheck: CheckBox
    lateinit var customFieldText: TextView
    lateinit var flagCheck: CheckBox
    lateinit var intCheck: CheckBox
    lateinit var intText: TextView
    lateinit var extraCheck: CheckBox
    lateinit var timeCheck: IndeterminateCheckBox
    lateinit var timePanel: View
    lateinit var timeHoursText: TextView
    lateinit var timeMinutesText: TextView
    lateinit var mediaCheck: IndeterminateCheckBox
    lateinit var mediaPanel: View
    lateinit var mediaAudioCheck: CheckBox
    lateinit var mediaImageCheck: CheckBox
    lateinit var mediaVideoCheck: CheckBox
    lateinit var mediaCountText: TextView
    lateinit var notifyCheck: IndeterminateCheckBox
    lateinit var vibrateCheck: IndeterminateCheckBox

    /**
     * Assigned whenever the view is created. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: SstpProfile

    /**
     * Doubles as the expanded flag behind setExpanded and isExpanded; while false, isCollapsed
     * only computes its result and sets no error text or focus.
     */
    var showErrors = false

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returns true only if every enabled entry passes, checking the password, custom field, number
     * and keep-alive groups in that order. Each failed group clears collapse, so the first failure
     * takes focus and later ones only get error text; for example, an invalid username and an
     * invalid hint both show errors, but only passwordText is focused.
     */
    override fun isCollapsed(): Boolean {
        var collapse = true
        if (passwordBox.isChecked) {
            val username = passwordText.text.toString()

            // The text in passwordText must pass AddressUtils as either an address or a hostname,
            // while the hint below may be empty.
            if (!AddressUtils.isValidAddress(username) && !AddressUtils.isValidHostname(username)) {
                if (showErrors) {
                    passwordText.error = requireContext().getString(R.string.invalid_expression)
                    AppUtils.requestFocusOnParent(passwordText)
                }
                collapse = false
            }

            val hint = hintText.text.toString()

            if (hint.isNotEmpty() && !AddressUtils.isValidAddress(hint) && !AddressUtils.isValidHostname(hint)) {
                if (showErrors) {
                    hintText.error = requireContext().getString(R.string.invalid_expression)
                    // focus the control only if the previous control was correctly filled
                    if (collapse) {
                        AppUtils.requestFocusOnParent(hintText)
                    }
                }
                collapse = false
            }
        }

        if (customFieldCheck.isChecked) {
            val fieldName = customFieldText.text.toString()
            // Text that ViewUtils2 measures at trimmed length 0 counts as missing.
            if (ViewUtils2.measureTrimmedLength(fieldName) == 0) {
                if (showErrors) {
                    customFieldText.error = requireContext().getString(R.string.mandatory_field)
                    // focus the control only if the previous control was correctly filled
                    if (collapse) {
                        AppUtils.requestFocusOnParent(customFieldText)
                    }
                }
                collapse = false
            }
        }

        if (intCheck.isChecked) {
            val value = intText.text.toString()
            // Surrounding spaces are allowed, so " 12 " passes, while "", "abc" and values beyond
            // Int range such as "99999999999" fail.
            if (value.trim().toIntOrNull() == null) {
                if (showErrors) {
                    intText.error = requireContext().getString(R.string.mandatory_field)
                    // focus the control only if the previous control was correctly filled
                    if (collapse) {
                        AppUtils.requestFocusOnParent(intText)
                    }
                }
                collapse = false
            }
        }

        // Only a definite checked keep-alive box is validated; an indeterminate one is skipped,
        // and the minutes field is never validated.
        if (timeCheck.isChecked && !timeCheck.isIndeterminate) {
            // Any parse failure, including blank text or " 5" with a leading space, falls back to
            // 0, so it fails the check below just like "0" or "-3".
            var hours: Int = try {
                timeHoursText.text.toString().toInt()
            } catch (e: Exception) {
                0
            }

            if (hours <= 0) {
                if (showErrors) {
                    timeHoursText.error = getString(R.string.mandatory_field)
                    // focus the control only if the previous control was correctly filled
                    if (collapse) {
                        AppUtils.requestFocusOnParent(timeHoursText)
                    }
                }
                collapse = false
            }
        }

        return collapse
    }

    /**
     * The framework keeps this instance, with prefs and showErrors, across activity re-creation;
     * onCreateView still runs again on a new view and rebinds every view field.
     */
    init {
        retainInstance = true
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        val fragmentView = inflater.inflate(R.layout.tab_settings, container, false)

        // Each lookup throws NullPointerException if tab_settings lacks the id.
        mainCheck = fragmentView.findViewById<CheckBox>(R.id.default_profile)!!

        autoLoginCheck = fragmentView.findViewById<IndeterminateCheckBox>(R.id.password_persist)!!
        passwordBox = fragmentView.findViewById<IndeterminateCheckBox>(R.id.password_box)!!
        passwordPanel = fragmentView.findViewById<View>(R.id.password_panel)!!
        passwordText = fragmentView.findViewById<TextView>(R.id.password)!!
        hintText = fragmentView.findViewById<TextView>(R.id.password_hint)!!
        customFieldCheck = fragmentView.findViewById<CheckBox>(R.id.custom_field_check)!!
        customFieldText = fragmentView.findViewById<TextView>(R.id.custom_field)!!
        flagCheck = fragmentView.findViewById<CheckBox>(R.id.emboss_password)!!
        intCheck = fragmentView.findViewById<CheckBox>(R.id.override_int_check)!!
        intText = fragmentView.findViewById<TextView>(R.id.override_int)!!
        extraCheck = fragmentView.findViewById<CheckBox>(R.id.extra_pppd_debug)!!

        timeCheck = fragmentView.findViewById<IndeterminateCheckBox>(R.id.keep_alive_box)!!
        timePanel = fragmentView.findViewById<View>(R.id.keep_alive_panel)!!
        timeHoursText = fragmentView.findViewById<TextView>(R.id.keep_alive_hours)!!
        timeMinutesText = fragmentView.findViewById<TextView>(R.id.keep_alive_min)!!
        mediaCheck = fragmentView.findViewById<IndeterminateCheckBox>(R.id.dial_on_demand)!!
        mediaPanel = fragmentView.findViewById<View>(R.id.dial_on_demand_panel)!!
        mediaAudioCheck = fragmentView.findViewById<CheckBox>(R.id.dial_on_demand_audio)!!
        mediaVideoCheck = fragmentView.findViewById<CheckBox>(R.id.dial_on_demand_video)!!
        mediaImageCheck = fragmentView.findViewById<CheckBox>(R.id.dial_on_demand_image)!!
        mediaCountText = fragmentView.findViewById<TextView>(R.id.dial_on_demand_count)!!
        notifyCheck = fragmentView.findViewById<IndeterminateCheckBox>(R.id.notify_alerts)!!
        vibrateCheck = fragmentView.findViewById<IndeterminateCheckBox>(R.id.vibrate_alerts)!!

        // The listeners are attached before expand() runs below, so box changes made while loading
        // the profile reach them. passwordBox, timeCheck and mediaCheck get both kinds;
        // autoLoginCheck, notifyCheck and vibrateCheck get only the indeterminate one;
        // customFieldCheck and intCheck get only the visibility one.
        autoLoginCheck.setOnIndeterminateChangeListener(IndeterminateListener(IndeterminateListener.AUTO_LOGIN, this))
        passwordBox.setOnIndeterminateChangeListener(IndeterminateListener(IndeterminateListener.PASSWORD, this))
        passwordBox.setOnCheckedChangeListener(VisibilityListener(VisibilityListener.PASSWORD, this))
        customFieldCheck.setOnCheckedChangeListener(VisibilityListener(VisibilityListener.CUSTOM_FIELD, this))
        intCheck.setOnCheckedChangeListener(VisibilityListener(VisibilityListener.OVERRIDE_INT, this))
        timeCheck.setOnIndeterminateChangeListener(IndeterminateListener(IndeterminateListener.KEEP_ALIVE, this))
        timeCheck.setOnCheckedChangeListener(VisibilityListener(VisibilityListener.KEEP_ALIVE, this))
        mediaCheck.setOnIndeterminateChangeListener(IndeterminateListener(IndeterminateListener.DIAL_ON_DEMAND, this))
        mediaCheck.setOnCheckedChangeListener(VisibilityListener(VisibilityListener.DIAL_ON_DEMAND, this))
        notifyCheck.setOnIndeterminateChangeListener(IndeterminateListener(IndeterminateListener.NOTIFY_ALERTS, this))
        vibrateCheck.setOnIndeterminateChangeListener(IndeterminateListener(IndeterminateListener.VIBRATE_ALERTS, this))

        // Only a fresh creation loads the profile into the controls. With saved state, the
        // controls keep their restored state.
        // The casts with !! throw NullPointerException if the host or its profile is not of
        // the expected type.
        val sstpSettings = (context as? SettingsHost)!!
        prefs = (sstpSettings.getProfile() as? SstpProfile)!!
        if (savedInstanceState == null) {
            expand()
        }

        return fragmentView
    }

    /**
     * Only flips the flag; it neither loads nor saves the profile.
     */
    override fun setExpanded(expanded: Boolean) {
        showErrors = expanded
    }

    override fun isExpanded(): Boolean = showErrors

    /**
     * Writes the controls into prefs without consulting isCollapsed, so invalid text is stored
     * either as typed or as null, depending on the field.
     */
    override fun collapse() {
        // setting process
        // 1. set them to null
        // 2. set the proper values
        prefs.setBoolOption50100(null)
        prefs.setBoolOption50180(null)
        prefs.setStringOption50190(null)
        prefs.setStringOption50200(null)
        prefs.setStringOption50210(null)
        prefs.setBoolOption50330(null)
        prefs.setIntOption50340(null)
        prefs.setBoolOption50350(null)
        prefs.setBoolOption50360(null)
        prefs.setIntOption50370(null)
        prefs.setIntOption50380(null)
        prefs.setBoolOption50390(null)
        prefs.setBoolOption50400(null)
        prefs.setBoolOption50450(null)
        prefs.setBoolOption50410(null)
        prefs.setIntOption50420(null)
        prefs.setBoolOption50430(null)
        prefs.setBoolOption50440(null)

        // Unchecked leaves the option null rather than false; the same holds for flagCheck,
        // extraCheck and the media sub-boxes below.
        if (mainCheck.isChecked) {
            prefs.setBoolOption50100(true)
        }

        if (!autoLoginCheck.isIndeterminate)
            prefs.setBoolOption50180(autoLoginCheck.isChecked)

        // A definite unchecked box stores "" instead of null, so the next expand() sees a non-null
        // value and leaves the box definite, and IndeterminateListener reads the empty string as
        // unchecked.
        if (!passwordBox.isIndeterminate) {
            if (passwordBox.isChecked) {
                prefs.setStringOption50190(passwordText.text.toString())
                // A blank hint, such as "  ", stays null.
                if (!hintText.text.isBlank())
                    prefs.setStringOption50200(hintText.text.toString())
            } else {
                prefs.setStringOption50190("")
            }
        }

        if (customFieldCheck.isChecked)
            prefs.setStringOption50210(customFieldText.text.toString())

        if (flagCheck.isChecked)
            prefs.setBoolOption50330(true)

        // Text that does not parse, such as "x", stores null, so the next expand() shows intCheck
        // unchecked.
        if (intCheck.isChecked) {
            val epVal = intText.text.toString()
            prefs.setIntOption50340(epVal.trim().toIntOrNull())
        }

        if (extraCheck.isChecked)
            prefs.setBoolOption50350(true)

        // Definite states store true or false. Hours and minutes are saved only when checked, and
        // text that fails to parse, such as "", becomes null.
        if (!timeCheck.isIndeterminate) {
            prefs.setBoolOption50360(timeCheck.isChecked)

            if (timeCheck.isChecked) {
                prefs.setIntOption50370(timeHoursText.text.toString().toIntOrNull())
                prefs.setIntOption50380(timeMinutesText.text.toString().toIntOrNull())
            }
        }

        if (!mediaCheck.isIndeterminate) {
            prefs.setBoolOption50390(mediaCheck.isChecked)

            if (mediaCheck.isChecked) {

                if (mediaAudioCheck.isChecked)
                    prefs.setBoolOption50400(true)
                if (mediaVideoCheck.isChecked)
                    prefs.setBoolOption50450(true)
                if (mediaImageCheck.isChecked)
                    prefs.setBoolOption50410(true)

                // An unparsable count leaves option 50420 null instead of storing a value.
                val timeout = mediaCountText.text.toString().toIntOrNull()
                if (timeout != null) {
                    prefs.setIntOption50420(timeout)
                }
            }
        }
        // The notification and vibration boxes follow the same rule as autoLoginCheck:
        // indeterminate keeps null, otherwise the checked state is stored.
        if (!notifyCheck.isIndeterminate)
            prefs.setBoolOption50430(notifyCheck.isChecked)
        if (!vibrateCheck.isIndeterminate)
            prefs.setBoolOption50440(vibrateCheck.isChecked)
    }

    /**
     * Copies prefs into the controls. For the tri-state boxes it only sets whether they are
     * indeterminate, based on whether the option is null; their checked state and the fields
     * behind them are filled by the IndeterminateListener callbacks, not here.
     */
    override fun expand() {
        ViewUtils2.setCheckedFromBoolean(true, prefs.getBoolOption50100(), mainCheck)
        autoLoginCheck.setIndeterminate(prefs.getBoolOption50180() == null)
        passwordBox.setIndeterminate(prefs.getStringOption50190() == null)
        customFieldCheck.setChecked(prefs.getStringOption50210() != null)
        if (customFieldCheck.isChecked)
            customFieldText.text = prefs.getStringOption50210()
        ViewUtils2.setCheckedFromBoolean(true, prefs.getBoolOption50330(), flagCheck)
        // When no number is stored, the field is prefilled with "1", so checking intCheck later
        // shows 1 rather than an empty field.
        intCheck.setChecked(prefs.getIntOption50340() != null)
        if (intCheck.isChecked)
            intText.text = prefs.getIntOption50340().toString()
        else
            intText.text = "1"
        ViewUtils2.setCheckedFromBoolean(true, prefs.getBoolOption50350(), extraCheck)
        timeCheck.setIndeterminate(prefs.getBoolOption50360() == null)
        mediaCheck.setIndeterminate(prefs.getBoolOption50390() == null)
        notifyCheck.setIndeterminate(prefs.getBoolOption50430() == null)
        vibrateCheck.setIndeterminate(prefs.getBoolOption50440() == null)
    }
}
