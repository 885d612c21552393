/*
 * Builds the profile edit dialog over a BaseConnection. create stores the connection and callback.
 * onCreateView binds every view, wires the check, radio and click listeners, and on first creation
 * fills the form from the connection. The knock sequence and headers are edited as working copies;
 * the list editors replace them through onActivityResult, and refreshKnockList and refreshHeaders
 * render them as text. The save button's ActionClickListener validates the form and writes it back
 * into the same connection object, so create must set settings before the dialog is shown.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView

import it.valrevan.edit.EditPortKnockingListActivity

/**
 * The bound views are public lateinit fields because ActionClickListener and
 * CheckVisibilityListener read them through the owner; reading one before onCreateView binds it
 * throws UninitializedPropertyAccessException.
 */
class ProfileEditFragment2 : ButtonDialogFragment<ProfileEditFragment2>() {

  lateinit var nameView: TextView
  lateinit var hostView: TextView
  lateinit var portView: TextView
  lateinit var flagCheck: CheckBox
  lateinit var localPortCheck: CheckBox
  lateinit var localPortView: TextView
  lateinit var delayCheck: CheckBox
  lateinit var delayView: TextView
  lateinit var maxCheck: CheckBox
  lateinit var maxView: TextView
  lateinit var retriesCheck: CheckBox
  lateinit var retriesView: TextView
  lateinit var waitCheck: CheckBox
  lateinit var waitView: TextView
  lateinit var userCheck: CheckBox
  lateinit var userView: TextView
  lateinit var keyCheck: CheckBox
  lateinit var keyView: TextView
  lateinit var aliasCheck: CheckBox
  lateinit var aliasView: TextView
  lateinit var fileCheck: CheckBox
  lateinit var fileView: TextView
  lateinit var proxyCheck: CheckBox
  lateinit var proxyView: TextView
  lateinit var knockCheck: CheckBox
  lateinit var knockView: TextView
  lateinit var modeGroup: RadioGroup
  lateinit var primaryView: TextView
  lateinit var primaryPortView: TextView
  lateinit var primaryFlagCheck: CheckBox
  lateinit var primaryOptCheck: CheckBox
  lateinit var primaryOptView: TextView
  lateinit var primaryAltView: TextView
  lateinit var primaryAltCheck: CheckBox
  lateinit var primaryAltDetailView: TextView
  lateinit var headersCheck: CheckBox
  lateinit var headersView: TextView

  lateinit var secondaryView: TextView
  lateinit var secondaryPortView: TextView
  lateinit var secondaryFlagCheck: CheckBox
  lateinit var secondaryOptCheck: CheckBox
  lateinit var secondaryOptView: TextView
  lateinit var secondaryAltView: TextView

  lateinit var primaryPanel: View
  lateinit var primaryOptPanel: View
  lateinit var secondaryPanel: View
  lateinit var secondaryOptPanel: View

  /**
   * Set by create and changed in place by the save action, so whoever passed the connection sees
   * the edits on that same object.
   */
  lateinit var settings: BaseConnection
  /**
   * Working copy of the knock sequence: read from settings, replaced by the knock editor's result,
   * and written back only on save with the knock box on.
   */
  lateinit var knockSequence: String
  /**
   * A new list filled from the settings' headers, so edits replace this list and not the stored
   * one until save.
   */
  lateinit var headers: ArrayList<HttpHeader>
  lateinit var enabledCheck: CheckBox

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    title = a(R.string.str_edit_profile)
    val view = inflater!!.inflate(R.layout.edit_profile2, container)

    // The working copies are loaded from settings only when there is no saved state.
    if (savedInstanceState == null) {
      knockSequence = settings.getKnockSequence() ?: ""
      headers = ArrayList(settings.getHeaders())
    }

    enabledCheck = view.findViewById(R.id.ep_enabled)
    nameView = view.findViewById(R.id.ep_name)
    hostView = view.findViewById(R.id.ep_host)
    portView = view.findViewById(R.id.ep_port)
    flagCheck = view.findViewById(R.id.ep_flag)

    localPortCheck = view.findViewById(R.id.ep_local_port_toggle)
    localPortView = view.findViewById(R.id.ep_local_port)
    delayCheck = view.findViewById(R.id.ep_delay_toggle)
    delayView = view.findViewById(R.id.ep_delay)
    maxCheck = view.findViewById(R.id.ep_max_toggle)
    maxView = view.findViewById(R.id.ep_max)
    retriesCheck = view.findViewById(R.id.ep_retries_toggle)
    retriesView = view.findViewById(R.id.ep_retries)
    waitCheck = view.findViewById(R.id.ep_wait_toggle)
    waitView = view.findViewById(R.id.ep_wait)
    userCheck = view.findViewById(R.id.ep_user_toggle)
    userView = view.findViewById(R.id.ep_user)
    keyCheck = view.findViewById(R.id.ep_key_toggle)
    keyView = view.findViewById(R.id.ep_key)
    aliasCheck = view.findViewById(R.id.ep_alias_toggle)
    aliasView = view.findViewById(R.id.ep_alias)
    fileCheck = view.findViewById(R.id.ep_file_toggle)
    fileView = view.findViewById(R.id.ep_file)
    proxyCheck = view.findViewById(R.id.ep_proxy_toggle)
    proxyView = view.findViewById(R.id.ep_proxy)
    knockCheck = view.findViewById(R.id.ep_knock_toggle)
    knockView = view.findViewById(R.id.ep_knock)

    modeGroup = view.findViewById(R.id.ep_mode)

    primaryView = view.findViewById(R.id.ep_primary)
    primaryPortView = view.findViewById(R.id.ep_primary_port)
    primaryFlagCheck = view.findViewById(R.id.ep_primary_flag)
    primaryOptCheck = view.findViewById(R.id.ep_primary_opt_toggle)
    primaryOptView = view.findViewById(R.id.ep_primary_opt)
    primaryAltView = view.findViewById(R.id.ep_primary_alt)
    primaryAltCheck = view.findViewById(R.id.ep_primary_alt_toggle)
    primaryAltDetailView = view.findViewById(R.id.ep_primary_alt_detail)
    headersCheck = view.findViewById(R.id.ep_headers_toggle)
    headersView = view.findViewById(R.id.ep_headers)

    secondaryView = view.findViewById(R.id.ep_secondary)
    secondaryPortView = view.findViewById(R.id.ep_secondary_port)
    secondaryFlagCheck = view.findViewById(R.id.ep_secondary_flag)
    secondaryOptCheck = view.findViewById(R.id.ep_secondary_opt_toggle)
    secondaryOptView = view.findViewById(R.id.ep_secondary_opt)
    secondaryAltView = view.findViewById(R.id.ep_secondary_alt)

    primaryPanel = view.findViewById(R.id.ep_primary_panel)
    primaryOptPanel = view.findViewById(R.id.ep_primary_opt_panel)
    secondaryPanel = view.findViewById(R.id.ep_secondary_panel)
    secondaryOptPanel = view.findViewById(R.id.ep_secondary_opt_panel)

    // These listeners are set before the form is filled below, so setting the boxes from settings
    // fires them and shows each checked field. The numbers are the indexes that
    // CheckVisibilityListener switches on.
    localPortCheck.setOnCheckedChangeListener(CheckVisibilityListener(6, this))
    delayCheck.setOnCheckedChangeListener(CheckVisibilityListener(7, this))
    maxCheck.setOnCheckedChangeListener(CheckVisibilityListener(8, this))
    retriesCheck.setOnCheckedChangeListener(CheckVisibilityListener(9, this))
    waitCheck.setOnCheckedChangeListener(CheckVisibilityListener(10, this))
    userCheck.setOnCheckedChangeListener(CheckVisibilityListener(11, this))
    keyCheck.setOnCheckedChangeListener(CheckVisibilityListener(12, this))
    aliasCheck.setOnCheckedChangeListener(CheckVisibilityListener(13, this))
    fileCheck.setOnCheckedChangeListener(CheckVisibilityListener(14, this))
    proxyCheck.setOnCheckedChangeListener(CheckVisibilityListener(0, this))
    knockCheck.setOnCheckedChangeListener(CheckVisibilityListener(1, this))
    // Tapping the knock text opens the knock list editor through action 0; the header text below
    // does the same for headers through action 1.
    knockView.setOnClickListener(ActionClickListener(0, this))

    // Shows only the panel for the chosen mode, and local mode hides both. modeGroup.check fires
    // this too when the form is filled below.
    modeGroup.setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener { group, checkedId ->
      when (checkedId) {
        R.id.ep_mode_local -> {
          primaryPanel.visibility = View.GONE
          secondaryPanel.visibility = View.GONE
        }
        R.id.ep_mode_primary -> {
          primaryPanel.visibility = View.VISIBLE
          FocusHelper.requestFocusOnParent(primaryPanel)
          secondaryPanel.visibility = View.GONE
        }
        R.id.ep_mode_secondary -> {
          primaryPanel.visibility = View.GONE
          secondaryPanel.visibility = View.VISIBLE
          FocusHelper.requestFocusOnParent(secondaryPanel)
        }
      }
    })

    primaryOptCheck.setOnCheckedChangeListener(CheckVisibilityListener(2, this))
    primaryAltCheck.setOnCheckedChangeListener(CheckVisibilityListener(3, this))
    headersCheck.setOnCheckedChangeListener(CheckVisibilityListener(4, this))
    headersView.setOnClickListener(ActionClickListener(1, this))

    secondaryOptCheck.setOnCheckedChangeListener(CheckVisibilityListener(5, this))

    // Save runs ActionClickListener action 2; cancel gets no listener here.
    setPositiveButton(R.string.str_save, ActionClickListener(2, this))
    setNegativeButton(R.string.str_cancel, null)

    if (savedInstanceState == null) {
      enabledCheck.isChecked = (settings.getDisabled() != true)
      nameView.text = settings.getName()
      hostView.text = settings.getHost()
      // A stored port of null shows as 443.
      portView.text = (settings.getPort() ?: 443).toString()
      ViewUtils2.setCheckedFromBoolean(true, settings.getFlag(), flagCheck)

      localPortCheck.isChecked = settings.getLocalPort() != null
      if (localPortCheck.isChecked) {
        localPortView.text = settings.getLocalPort().toString()
      }
      delayCheck.isChecked = settings.getDelay() != null
      // Unchecked delay, retries and wait boxes still show 1500, 5 and 10, so checking one starts
      // from that value; local port and max stay empty instead.
      delayView.text = (if (delayCheck.isChecked) settings.getDelay() else 1500).toString()
      maxCheck.isChecked = settings.getMax() != null
      if (maxCheck.isChecked) {
        maxView.text = settings.getMax().toString()
      }
      retriesCheck.isChecked = settings.getRetries() != null
      retriesView.text = (if (retriesCheck.isChecked) settings.getRetries() else 5).toString()
      waitCheck.isChecked = settings.getWait() != null
      waitView.text = (if (waitCheck.isChecked) settings.getWait() else 10).toString()
      userCheck.isChecked = settings.getUser() != null
      if (userCheck.isChecked) {
        userView.text = settings.getUser()
      }
      keyCheck.isChecked = settings.getKey() != null

      if (keyCheck.isChecked) {
        keyView.text = settings.getKey()
      }

      aliasCheck.isChecked = settings.getAlias() != null
      if (aliasCheck.isChecked) {
        aliasView.text = settings.getAlias()
      }

      fileCheck.isChecked = settings.getFile() != null
      if (fileCheck.isChecked) {
        fileView.text = settings.getFile()
      }

      proxyCheck.isChecked = settings.getProxy() != null
      if (proxyCheck.isChecked) {
        proxyView.text = settings.getProxy()
      }

      // The knock box follows whether any sequence is stored, even an empty string; its text comes
      // from refreshKnockList below.
      knockCheck.isChecked = settings.getKnockSequence() != null

      // The mode follows which host is stored: primary first, then secondary, else local. A
      // profile with both hosts opens in primary mode.
      if (settings.getPrimaryHost() != null) {
        modeGroup.check(R.id.ep_mode_primary)

        primaryView.text = settings.getPrimaryHost()
        // A missing primary port shows 0, which validation rejects if the profile is saved in this
        // mode.
        primaryPortView.text = (settings.getPrimaryPort() ?: 0).toString()
        ViewUtils2.setCheckedFromBoolean(true, settings.getPrimaryFlag(), primaryFlagCheck)

        primaryOptCheck.isChecked = settings.getPrimaryOpt() != null
        primaryOptView.text = settings.getPrimaryOpt()
        primaryAltView.text = settings.getPrimaryAlt()
        primaryAltCheck.isChecked = settings.getPrimaryAltDetail() != null
        primaryAltDetailView.text = settings.getPrimaryAltDetail()
        // The headers box follows whether the working copy has entries.
        headersCheck.isChecked = !headers.isEmpty()
      } else if (settings.getSecondaryHost() != null) {
        modeGroup.check(R.id.ep_mode_secondary)

        secondaryView.text = settings.getSecondaryHost()
        secondaryPortView.text = (settings.getSecondaryPort() ?: 0).toString()
        ViewUtils2.setCheckedFromBoolean(true, settings.getSecondaryFlag(), secondaryFlagCheck)

        secondaryOptCheck.isChecked = settings.getSecondaryOpt() != null
        secondaryOptView.text = settings.getSecondaryOpt()
        secondaryAltView.text = settings.getSecondaryAlt()
      } else {
        modeGroup.check(R.id.ep_mode_local)
      }

      // Renders the working copies into their views and clears any error on them. Focus goes to
      // the host last, after the focus requests made by the check listeners above.
      refreshKnockList()
      refreshHeaders()
      FocusHelper.requestFocusOnParent(hostView)
    }

    return view
  }

  override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // When the dialog has no window yet, the soft-input mode is not set; otherwise the keyboard
    // starts hidden and the window resizes for it.
    val window = this.dialog?.window
    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  fun refreshHeaders() {
    // Joins the headers' toString texts with newlines and no trailing one: two headers "A" and "B"
    // give "A\nB", and an empty list gives an empty string.
    val sb = StringBuilder()
    if (!headers.isEmpty()) {
      sb.append(headers[0].toString())
      for (i in 1 until headers.size) {
        sb.append('\n')
        sb.append(headers[i].toString())
      }
    }

    headersView.text = sb.toString()
    // Clearing the error removes a missing-value mark left by a failed save once the list has been
    // shown again.
    headersView.error = null
  }

  fun refreshKnockList() {
    val sb = StringBuilder()
    // Entries come from parsing the sequence string and are shown one per line, so a sequence with
    // no entries leaves the view empty and a checked knock box then fails validation.
    val knockEntries = EditPortKnockingListActivity.parseSequence(knockSequence)

    if (!knockEntries.isEmpty()) {
      sb.append(knockEntries[0].toString())
      for (i in 1 until knockEntries.size) {
        sb.append('\n')
        sb.append(knockEntries[i].toString())
      }
    }

    knockView.text = sb.toString()
    knockView.error = null
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // A cancelled editor changes nothing. Request codes 1 and 2 match the ones ActionClickListener
    // uses to start the editors.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 1) {
        // A missing extra becomes an empty sequence.
        knockSequence = data?.getStringExtra("P01") ?: ""
        refreshKnockList()
      } else if (requestCode == 2) {
        // Replaces the working copy with the editor's list as a whole; the old list is dropped,
        // not merged.
        headers = (data?.getSerializableExtra("P01") as? ArrayList<HttpHeader>)!!
        refreshHeaders()
      }
    }
  }

  companion object {
    /**
     * Sets settings and callback, which onCreateView and the save action need; settings is
     * lateinit, so reading it before this throws.
     */
    fun create(connection: BaseConnection, callback: EditResultCallback<ProfileEditFragment2>): ProfileEditFragment2 {
      val fragment = ProfileEditFragment2()
      fragment.settings = connection
      fragment.callback = callback

      return fragment
    }
  }
}
