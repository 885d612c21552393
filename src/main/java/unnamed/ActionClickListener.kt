/*
 * Handles the profile editor's buttons, picked by the action number: 0 and 1 open the
 * port-knocking and HTTP-header list editors with request codes 1 and 2, whose results the owner's
 * onActivityResult handles, and 2 validates the form and, only if every check passes, writes it
 * into the owner's settings. The owner must be a ProfileEditFragment2, whose views, knockSequence
 * and headers copies and settings object the listener reads and changes directly. Validation marks
 * every bad field with an error but focuses only the first one; saving clears each optional
 * setting before refilling it, so an unchecked box leaves its setting null.
 */
package unnamed

import android.content.Intent
import android.text.TextUtils
import android.view.View

import it.valrevan.edit.EditHttpHeaderListActivity
import it.valrevan.edit.EditPortKnockingListActivity

/**
 * Opens the knocking and header list editors, or validates and saves the profile.
 */
class ActionClickListener(private val action: Int, private val owner: Any) : View.OnClickListener {

  override fun onClick(v: View?) {
    // Any owner that is not a ProfileEditFragment2 makes this cast throw ClassCastException.
    val mOwner = owner as ProfileEditFragment2
    // ProfileEditFragment2 sets action 0 on the knock view, 1 on the header view and 2 on the save
    // button; any other value reaches the else branch and throws NullPointerException.
    when (action) {
      0 -> {
        val intent = Intent(mOwner.m(), EditPortKnockingListActivity::class.java)
        // Passes the fragment's working copy rather than the stored setting, so a sequence already
        // edited in this dialog is carried over.
        intent.putExtra("P01", mOwner.knockSequence)
        // The host sent along comes from the stored settings, not the form: the secondary host if
        // set, else the primary host, else the main host. For example, with no secondary host and
        // a primary host "gw", "gw" is sent. Text typed into the host fields but not yet saved is
        // not seen.
        intent.putExtra("P02",
            if (mOwner.settings.getSecondaryHost() != null) mOwner.settings.getSecondaryHost()
            else if (mOwner.settings.getPrimaryHost() != null) mOwner.settings.getPrimaryHost() else mOwner.settings.getHost())
        // Request code 1 tells onActivityResult to read the result as a knock sequence string.
        mOwner.startActivityForResult(intent, 1, null)
      }
      1 -> {
        val intent = Intent(mOwner.m(), EditHttpHeaderListActivity::class.java)
        intent.putExtra("P01", mOwner.headers)
        // Request code 2 tells onActivityResult to read the result as a header list and replace
        // headers with it.
        mOwner.startActivityForResult(intent, 2, null)
      }
      2 -> {
        // res stays true only while no check has failed. Each failing check sets its error but
        // requests focus only while res is still true, so focus lands on the first bad field in
        // the order below.
        var res = true
        val host = mOwner.hostView.text.toString()
        // A host of only spaces counts as blank and fails; on save the untrimmed text is stored.
        if (TextUtils.isEmpty(host.trim())) {
          mOwner.hostView.error = mOwner.F().getString(R.string.str_missing_value)
          FocusHelper.requestFocusOnParent(mOwner.hostView)
          res = false
        }

        // Unparseable text leaves port at 0, which the range check rejects. For example, "abc"
        // gives 0 and an error, " 8080 " gives 8080 and passes, and "70000" parses but fails the
        // range.
        var port = 0
        try {
          port = mOwner.portView.text.toString().trim().toInt()
        } catch (ignore: Exception) {
        }

        if (port < 1 || port > 65535) {
          mOwner.portView.error = mOwner.F().getString(R.string.str_wrong_port, 1, 65535)
          if (res) {
            FocusHelper.requestFocusOnParent(mOwner.portView)
          }
          res = false
        }

        // The local port is only checked while its box is on, and it must be 1024 to 65535, so 80
        // is rejected here even though the main port allows it.
        if (mOwner.localPortCheck.isChecked) {
          var tmp = 0
          try {
            tmp = mOwner.localPortView.text.toString().trim().toInt()
          } catch (ignore: Exception) {
          }

          if (tmp < 1024 || tmp > 65535) {
            mOwner.localPortView.error = mOwner.F().getString(R.string.str_wrong_port, 1024, 65535)
            if (res) {
              FocusHelper.requestFocusOnParent(mOwner.localPortView)
            }
            res = false
          }
        }
        // Optional fields are checked only while their box is on: numeric ones for parsing as a
        // number, the others for being non-empty.
        if (mOwner.delayCheck.isChecked && null == (
            mOwner.delayView.text.toString().trim().toIntOrNull())) {
          // Only the parse is checked, not a range, so values such as 0 or -5 pass and are saved
          // as they are.
          mOwner.delayView.error = mOwner.F().getString(R.string.str_missing_value)
          if (res) {
            FocusHelper.requestFocusOnParent(mOwner.delayView)
          }
          res = false
        }
        if (mOwner.maxCheck.isChecked && null == (
            mOwner.maxView.text.toString().trim().toIntOrNull())) {
          mOwner.maxView.error = mOwner.F().getString(R.string.str_missing_value)
          if (res) {
            FocusHelper.requestFocusOnParent(mOwner.maxView)
          }
          res = false
        }
        if (mOwner.retriesCheck.isChecked && null == (
            mOwner.retriesView.text.toString().trim().toIntOrNull())) {
          mOwner.retriesView.error = mOwner.F().getString(R.string.str_missing_value)
          if (res) {
            FocusHelper.requestFocusOnParent(mOwner.retriesView)
          }
          res = false
        }
        if (mOwner.waitCheck.isChecked && null == (
            mOwner.waitView.text.toString().trim().toIntOrNull())) {
          mOwner.waitView.error = mOwner.F().getString(R.string.str_missing_value)
          if (res) {
            FocusHelper.requestFocusOnParent(mOwner.waitView)
          }
          res = false
        }
        // Text fields pass with any non-blank content; what is saved later is the untrimmed text.
        if (mOwner.userCheck.isChecked && TextUtils.isEmpty(
            mOwner.userView.text.toString().trim())) {
          mOwner.userView.error = mOwner.F().getString(R.string.str_missing_value)
          if (res) {
            FocusHelper.requestFocusOnParent(mOwner.userView)
          }
          res = false
        }
        if (mOwner.keyCheck.isChecked && TextUtils.isEmpty(
            mOwner.keyView.text.toString().trim())) {
          mOwner.keyView.error = mOwner.F().getString(R.string.str_missing_value)
          if (res) {
            FocusHelper.requestFocusOnParent(mOwner.keyView)
          }
          res = false
        }
        if (mOwner.aliasCheck.isChecked && TextUtils.isEmpty(
            mOwner.aliasView.text.toString().trim())) {
          mOwner.aliasView.error = mOwner.F().getString(R.string.str_missing_value)
          if (res) {
            FocusHelper.requestFocusOnParent(mOwner.aliasView)
          }
          res = false
        }
        if (mOwner.fileCheck.isChecked && TextUtils.isEmpty(
            mOwner.fileView.text.toString().trim())) {
          mOwner.fileView.error = mOwner.F().getString(R.string.str_missing_value)
          if (res) {
            FocusHelper.requestFocusOnParent(mOwner.fileView)
          }
          res = false
        }
        if (mOwner.proxyCheck.isChecked && TextUtils.isEmpty(
            mOwner.proxyView.text.toString().trim())) {
          mOwner.proxyView.error = mOwner.F().getString(R.string.str_missing_value)
          if (res) {
            FocusHelper.requestFocusOnParent(mOwner.proxyView)
          }
          res = false
        }
        // The knock text is not trimmed. refreshKnockList builds it from knockSequence, so it is
        // empty when the sequence parses to no entries, and then this check fails while the box is
        // on.
        if (mOwner.knockCheck.isChecked && TextUtils.isEmpty(
            mOwner.knockView.text.toString())) {
          mOwner.knockView.error = mOwner.F().getString(R.string.str_missing_value)
          if (res) {
            FocusHelper.requestFocusOnParent(mOwner.knockView)
          }
          res = false
        }

        // The checked radio decides which mode group is validated; in local mode neither branch
        // runs and no host-group field is checked.
        val mode = mOwner.modeGroup.checkedRadioButtonId

        when (mode) {
          R.id.ep_mode_primary -> {
            if (TextUtils.isEmpty(mOwner.primaryView.text.toString().trim())) {
              mOwner.primaryView.error = mOwner.F().getString(R.string.str_missing_value)
              if (res) {
                FocusHelper.requestFocusOnParent(mOwner.primaryView)
              }
              res = false
            }
            val v = mOwner.primaryPortView.text.toString()
            // A missing or unparseable port counts as 0 and fails, the same rule as the main port;
            // for example, "" gives 0 and an error.
            if ((v.trim().toIntOrNull() ?: 0) !in 1..65535) {
              mOwner.primaryPortView.error = mOwner.F().getString(R.string.str_wrong_port, 1, 65535)
              if (res) {
                FocusHelper.requestFocusOnParent(mOwner.primaryPortView)
              }
              res = false
            }
            // The option text is only required while its box is on. primaryAltView is not checked,
            // yet it is saved together with the option text.
            if (mOwner.primaryOptCheck.isChecked) {
              val v1 = mOwner.primaryOptView.text.toString()
              if (TextUtils.isEmpty(v1.trim())) {
                mOwner.primaryOptView.error = mOwner.F().getString(R.string.str_missing_value)
                if (res) {
                  FocusHelper.requestFocusOnParent(mOwner.primaryOptView)
                }
                res = false
              }
            }
            if (mOwner.primaryAltCheck.isChecked) {
              val v1 = mOwner.primaryAltDetailView.text.toString()
              if (TextUtils.isEmpty(v1.trim())) {
                mOwner.primaryAltDetailView.error = mOwner.F().getString(R.string.str_missing_value)
                if (res) {
                  FocusHelper.requestFocusOnParent(mOwner.primaryAltDetailView)
                }
                res = false
              }
            }
            if (mOwner.headersCheck.isChecked) {
              // This checks the headers working copy, not the view text, and it sets the error
              // without requesting focus.
              if (mOwner.headers.isEmpty()) {
                mOwner.headersView.error = mOwner.F().getString(R.string.str_missing_value)
                res = false
              }
            }
          }
          R.id.ep_mode_secondary -> {
            if (TextUtils.isEmpty(mOwner.secondaryView.text.toString().trim())) {
              mOwner.secondaryView.error = mOwner.F().getString(R.string.str_missing_value)
              if (res) {
                FocusHelper.requestFocusOnParent(mOwner.secondaryView)
              }
              res = false
            }
            val secondaryPortText = mOwner.secondaryPortView.text.toString()
            if ((secondaryPortText.trim().toIntOrNull() ?: 0) !in 1..65535) {
              mOwner.secondaryPortView.error = mOwner.F().getString(R.string.str_wrong_port, 1, 65535)
              if (res) {
                FocusHelper.requestFocusOnParent(mOwner.secondaryPortView)
              }
              res = false
            }
            if (mOwner.secondaryOptCheck.isChecked) {
              val secondaryText = mOwner.secondaryOptView.text.toString()
              if (TextUtils.isEmpty(secondaryText.trim())) {
                mOwner.secondaryOptView.error = mOwner.F().getString(R.string.str_missing_value)
                if (res) {
                  FocusHelper.requestFocusOnParent(mOwner.secondaryOptView)
                }
                res = false
              }
            }
          }
        }

        // Saving starts only after every check has passed, so each toInt below parses text that
        // the checks above already accepted.
        if (res) {
          // Every optional setting is cleared first, so a box left unchecked ends with its setting
          // null; the checked ones are refilled below.
          mOwner.settings.setLocalPort(null as Int?)
          mOwner.settings.setDelay(null as Int?)
          mOwner.settings.setMax(null as Int?)
          mOwner.settings.setRetries(null as Int?)
          mOwner.settings.setWait(null as Int?)
          mOwner.settings.setUser(null)
          mOwner.settings.setKey(null as String?)
          mOwner.settings.setAlias(null as String?)
          mOwner.settings.setFile(null as String?)
          mOwner.settings.setProxy(null as String?)
          mOwner.settings.setKnockSequence(null as String?)

          // An enabled profile stores null rather than false and a disabled one stores true,
          // matching the load side, which treats anything but true as enabled.
          mOwner.settings.setDisabled(if (mOwner.enabledCheck.isChecked) null else true)
          // A blank name is stored as null; any other name is kept untrimmed.
          mOwner.settings.setName(if (mOwner.nameView.text.isBlank()) null else mOwner.nameView.text.toString())
          mOwner.settings.setHost(mOwner.hostView.text.toString())
          // This parse cannot throw because validation rejected any port text that failed to
          // parse.
          mOwner.settings.setPort(mOwner.portView.text.toString().trim().toInt())
          mOwner.settings.setFlag(mOwner.flagCheck.isChecked())

          if (mOwner.localPortCheck.isChecked) {
            mOwner.settings.setLocalPort(mOwner.localPortView.text.toString().trim().toInt())
          }

          if (mOwner.delayCheck.isChecked) {
            mOwner.settings.setDelay(mOwner.delayView.text.toString().trim().toInt())
          }
          if (mOwner.maxCheck.isChecked) {
            mOwner.settings.setMax(mOwner.maxView.text.toString().trim().toInt())
          }
          if (mOwner.retriesCheck.isChecked) {
            mOwner.settings.setRetries(mOwner.retriesView.text.toString().trim().toInt())
          }
          if (mOwner.waitCheck.isChecked) {
            mOwner.settings.setWait(mOwner.waitView.text.toString().trim().toInt())
          }
          if (mOwner.userCheck.isChecked) {
            mOwner.settings.setUser(mOwner.userView.text.toString())
          }
          if (mOwner.keyCheck.isChecked) {
            mOwner.settings.setKey(mOwner.keyView.text.toString())
          }
          if (mOwner.aliasCheck.isChecked) {
            mOwner.settings.setAlias(mOwner.aliasView.text.toString())
          }
          if (mOwner.fileCheck.isChecked) {
            mOwner.settings.setFile(mOwner.fileView.text.toString())
          }
          if (mOwner.proxyCheck.isChecked) {
            mOwner.settings.setProxy(mOwner.proxyView.text.toString())
          }
          if (mOwner.knockCheck.isChecked) {
            // Stores the fragment's working copy of the sequence, not the text shown in the knock
            // view.
            mOwner.settings.setKnockSequence(mOwner.knockSequence)
          }
          // Both mode groups and the stored header list are cleared before the chosen mode refills
          // its own. Switching mode therefore drops the other group's values, and local mode
          // leaves all of them cleared.
          mOwner.settings.setPrimaryHost(null as String?)
          mOwner.settings.setPrimaryPort(null as Int?)
          mOwner.settings.setPrimaryOpt(null as String?)
          mOwner.settings.setPrimaryAlt(null as String?)
          mOwner.settings.setPrimaryAltDetail(null as String?)
          mOwner.settings.setSecondaryHost(null)
          mOwner.settings.setSecondaryPort(null as Int?)
          mOwner.settings.setSecondaryOpt(null)
          mOwner.settings.setSecondaryAlt(null)
          mOwner.settings.headerList.clear()

          if (mode == R.id.ep_mode_primary) {
            mOwner.settings.setPrimaryHost(mOwner.primaryView.text.toString())
            mOwner.settings.setPrimaryPort(mOwner.primaryPortView.text.toString().trim().toInt())
            mOwner.settings.setPrimaryFlag(mOwner.primaryFlagCheck.isChecked())
            // The option box saves both the option and alt texts; with the box off, both stay
            // null.
            if (mOwner.primaryOptCheck.isChecked) {
              mOwner.settings.setPrimaryOpt(mOwner.primaryOptView.text.toString())
              mOwner.settings.setPrimaryAlt(mOwner.primaryAltView.text.toString())
            }
            if (mOwner.primaryAltCheck.isChecked) {
              mOwner.settings.setPrimaryAltDetail(mOwner.primaryAltDetailView.text.toString())
            }
            if (mOwner.headersCheck.isChecked) {
              // Headers are stored only in primary mode with the box on; headerList was emptied
              // just above.
              mOwner.settings.setHeaders(mOwner.headers)
            }
          } else if (mode == R.id.ep_mode_secondary) {
            mOwner.settings.setSecondaryHost(mOwner.secondaryView.text.toString())
            mOwner.settings.setSecondaryPort(mOwner.secondaryPortView.text.toString().trim().toInt())
            mOwner.settings.setSecondaryFlag(mOwner.secondaryFlagCheck.isChecked())
            if (mOwner.secondaryOptCheck.isChecked) {
              mOwner.settings.setSecondaryOpt(mOwner.secondaryOptView.text.toString())
              mOwner.settings.setSecondaryAlt(mOwner.secondaryAltView.text.toString())
            }
          }
        }

        // When any check failed, these calls are skipped and the marked errors stay visible on the
        // form.
        if (res) {
          mOwner.notifyCallback()
          mOwner.a(false, false)
        }
      }
      else -> throw NullPointerException()
    }
  }
}
