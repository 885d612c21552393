/*
 * Edits the certificate and key options of a settings object of type SstpProfile taken from the
 * host activity, loading them into check boxes and text fields and writing them back. expand
 * copies the profile into the widgets. CheckChangeListener instances keep mutually exclusive boxes
 * and dependent panels in step as boxes are toggled. isCollapsed validates the visible fields and
 * collapse saves the form only when that validation passes. File fields open
 * EditCertificatesActivity, and onActivityResult routes the result through clickedViewId before
 * rerunning the password, export and fingerprint helpers.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import it.valrevan.certutils.CertUtils
import it.valrevan.edit.EditCertificatesActivity

/**
 * expand loads, isCollapsed validates and collapse saves; setExpanded and isExpanded only switch
 * whether validation writes error messages onto the fields.
 */
class CertificateFormFragment : Fragment(), Expandable {
	private lateinit var userCertCheck: CheckBox
	private lateinit var userCertText: TextView
	private lateinit var userCertPanel: View
	private lateinit var userCertPanelAlt: View
	/**
	 * The text view shows only the certificate name, so its path is kept here and saved next to
	 * that name in collapse; it stays empty until expand or onActivityResult sets it.
	 */
	private var userCertPath = ""
	private lateinit var caCertCheck: CheckBox
	private lateinit var caCertText: TextView
	private lateinit var caCertPanel: View
	private var caCertPath = ""
	private lateinit var useDefaultCaCheck: CheckBox
	private lateinit var keyPanel: View
	private lateinit var keyRsaCheck: CheckBox
	private lateinit var keyEcCheck: CheckBox
	private lateinit var keyDsaCheck: CheckBox
	private lateinit var keyEdCheck: CheckBox
	private lateinit var identityCheck: CheckBox
	private lateinit var identityText: TextView
	private lateinit var identityExtraText: TextView
	private lateinit var counterCheck: CheckBox
	private lateinit var counterText: TextView
	private lateinit var pkcs12Panel: View
	private lateinit var pkcs12Check: CheckBox
	private lateinit var pkcs12FileText: TextView
	private var pkcs12Path = ""
	/**
	 * Password data returned with the PKCS#12 file; updatePasswordVisibility looks for ENCRYPTED
	 * in it, and isCollapsed passes it as the first argument of CertUtils.decryptWithKey.
	 */
	private var pkcs12Password = ""
	private lateinit var passwordPanel: View
	private lateinit var passwordCheck: CheckBox
	private lateinit var passwordText: TextView
	private lateinit var exportCheck: CheckBox
	private lateinit var fingerprintCheck: CheckBox
	private lateinit var fingerprintPromptText: TextView
	private lateinit var fingerprintExtraText: TextView
	private lateinit var fingerprintHintText: TextView
	private lateinit var fingerprintHintText2: TextView
	/**
	 * Set once in onCreateView from the host activity; the retained instance keeps it across
	 * recreation.
	 */
	private lateinit var settings: SstpProfile
	/**
	 * When true, failed checks in isCollapsed also set error text on the fields; when false, they
	 * only change the return value.
	 */
	private var errorsShown: Boolean = false

	/**
	 * Every editor launch uses request code 1, so this id is what tells onActivityResult which
	 * field receives the result.
	 */
	private var clickedViewId: Int = 0

	// Shared check-box listener; kind tells which check box of the form changed.
	class CheckChangeListener(private val kind: Int, private val host: CertificateFormFragment) :
		CompoundButton.OnCheckedChangeListener {
		/**
		 * Setting isChecked on another box from here fires that box's own listener, so one toggle
		 * can cascade. For example, checking PKCS#12 (kind 0) unchecks all four key boxes, and
		 * each of them then runs its unchecked branch, which may hide keyPanel.
		 */
		override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
			when (kind) {
				// Listener for keyEdCheck: checking it clears the other three key types and
				// PKCS#12. keyPanel stays visible while any key box is still checked.
				8 -> {
					if (isChecked) {
						host.keyRsaCheck.isChecked = false
						host.keyEcCheck.isChecked = false
						host.keyDsaCheck.isChecked = false
						host.keyPanel.visibility = View.VISIBLE
						host.pkcs12Check.isChecked = false
					} else {
						// keyPanel is hidden only when none of the three boxes tested here is
						// checked either.
						if (!host.keyRsaCheck.isChecked && !host.keyEcCheck.isChecked && !host.keyDsaCheck.isChecked) {
							host.keyPanel.visibility = View.GONE
						}
					}

					refreshStates(host)
					host.updateFingerprintVisibility()
				}
				// Listener for keyDsaCheck, matching kinds 6 and 5 for EC and RSA: checking it
				// clears only the Ed box and PKCS#12, so RSA, EC and DSA can be combined.
				7 -> {
					if (isChecked) {
						host.keyEdCheck.isChecked = false
						host.keyPanel.visibility = View.VISIBLE
						host.pkcs12Check.isChecked = false
					} else {
						if (!host.keyRsaCheck.isChecked && !host.keyEcCheck.isChecked && !host.keyEdCheck.isChecked) {
							host.keyPanel.visibility = View.GONE
						}
					}

					refreshStates(host)
					host.updateFingerprintVisibility()
				}
				6 -> {
					if (isChecked) {
						host.keyEdCheck.isChecked = false
						host.keyPanel.visibility = View.VISIBLE
						host.pkcs12Check.isChecked = false
					} else {
						if (!host.keyRsaCheck.isChecked && !host.keyDsaCheck.isChecked && !host.keyEdCheck.isChecked) {
							host.keyPanel.visibility = View.GONE
						}
					}

					refreshStates(host)
					host.updateFingerprintVisibility()
				}
				5 -> {
					if (isChecked) {
						host.keyEdCheck.isChecked = false
						host.keyPanel.visibility = View.VISIBLE
						host.pkcs12Check.isChecked = false
					} else {
						if (!host.keyEcCheck.isChecked && !host.keyDsaCheck.isChecked && !host.keyEdCheck.isChecked) {
							host.keyPanel.visibility = View.GONE
						}
					}

					refreshStates(host)
					host.updateFingerprintVisibility()
				}
				// Listener for caCertCheck. The value of the if sets useDefaultCaCheck.isEnabled:
				// false while checked and true once unchecked. The branch also toggles
				// userCertPanelAlt and clears userCertCheck.
				4 -> host.useDefaultCaCheck.isEnabled = if (isChecked) {
					host.userCertPanelAlt.visibility = View.VISIBLE
					host.userCertCheck.isChecked = false

					false
				} else {
					host.userCertPanelAlt.visibility = View.GONE

					true
				}
				// Listener for userCertCheck, mirroring kind 4 with caCertPanel and caCertCheck.
				// Clearing the other box first runs its unchecked branch, which enables
				// useDefaultCaCheck. The false from this branch is assigned afterwards, so it
				// wins.
				3 -> host.useDefaultCaCheck.isEnabled = if (isChecked) {
					host.caCertPanel.visibility = View.VISIBLE
					host.caCertCheck.isChecked = false

					false
				} else {
					host.caCertPanel.visibility = View.GONE

					true
				}
				// Fingerprint box: it can only be checked when at least one fingerprint is
				// enrolled. A null manager or any exception counts as none.
				2 -> {
					if (isChecked) {
						val enrolled = try {
							FeatureUtils.getFingerprintManager(host.activity)?.hasEnrolledFingerprints() == true
						} catch (e: Exception) {
							false
						}

						if (!enrolled) {
							// Unchecking here re-enters this listener with isChecked false, and
							// that call reaches refreshFingerprintOptions. The return then skips a
							// second call.
							host.fingerprintCheck.isChecked = false
							DialogUtils.showMessage(
								host, R.string.missing_fingerprint_title, R.string.missing_fingerprint
							)
							return
						}
					}

					refreshFingerprintOptions(host)
				}
				// Private key password box: checking it clears the fingerprint option and shows
				// the password field.
				1 -> {
					if (isChecked) {
						host.fingerprintCheck.isChecked = false
						host.passwordText.visibility = View.VISIBLE
						AppUtils.requestFocusOnParent(host.passwordText)
					} else {
						host.passwordText.visibility = View.GONE
					}

					refreshStates(host)
				}
				// PKCS#12 box: checking it shows its panel and clears all key types. The
				// fingerprint box is then re-evaluated, because it depends on either panel being
				// visible.
				0 -> {
					if (isChecked) {
						host.pkcs12Panel.visibility = View.VISIBLE
						AppUtils.requestFocusOnParent(host.pkcs12Panel)
						host.keyRsaCheck.isChecked = false
						host.keyEcCheck.isChecked = false
						host.keyDsaCheck.isChecked = false
						host.keyEdCheck.isChecked = false
                    } else {
                        host.pkcs12Panel.visibility = View.GONE
                    }

					refreshStates(host)
					host.updateFingerprintVisibility()
                }
				// Listener for identityCheck: checking it clears the fingerprint option and shows
				// userCertPanel; unchecking hides that panel.
				9 -> {
					if (isChecked) {
						host.fingerprintCheck.isChecked = false
						host.userCertPanel.visibility = View.VISIBLE
						AppUtils.requestFocusOnParent(host.userCertPanel)
					} else {
						host.userCertPanel.visibility = View.GONE
					}

					refreshStates(host)
				}
				// counterCheck and exportCheck (kind 11) exclude each other. The counter field is
				// shown only while its box is checked.
				10 -> {
					if (isChecked) {
						host.exportCheck.isChecked = false
						host.counterText.visibility = View.VISIBLE
						AppUtils.requestFocusOnParent(host.counterText)
					} else {
						host.counterText.visibility = View.GONE
					}
				}
				11 -> {
					if (isChecked) {
						host.counterCheck.isChecked = false
					}
				}
			}
		}
	}

	/**
	 * Keeps this object across configuration changes, so settings, the paths and pkcs12Password
	 * survive, and onCreateView can skip reloading them.
	 */
	init {
		retainInstance = true
	}

	/**
	 * Binds the widgets and attaches listeners, then loads the profile only on first creation or
	 * when settings was never set. Otherwise the widgets keep their current state, and only the
	 * export box is re-evaluated.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val view = inflater.inflate(R.layout.fragment_certificate, container, false)
		userCertCheck = view.findViewById(R.id.userCertCheck)
		userCertText = view.findViewById(R.id.userCertText)
		caCertCheck = view.findViewById(R.id.caCertCheck)
		caCertText = view.findViewById(R.id.caCertText)
		useDefaultCaCheck = view.findViewById(R.id.useDefaultCaCheck)
		keyRsaCheck = view.findViewById(R.id.keyRsaCheck)
		keyEcCheck = view.findViewById(R.id.keyEcCheck)
		keyDsaCheck = view.findViewById(R.id.keyDsaCheck)
		keyEdCheck = view.findViewById(R.id.keyEdCheck)
		identityCheck = view.findViewById(R.id.identityCheck)
		identityText = view.findViewById(R.id.identityText)
		identityExtraText = view.findViewById(R.id.identityExtraText)
		counterCheck = view.findViewById(R.id.counterCheck)
		counterText = view.findViewById(R.id.counterText)

		pkcs12Check = view.findViewById(R.id.pkcs12Check)
		pkcs12FileText = view.findViewById(R.id.pkcs12FileText)
		passwordCheck = view.findViewById(R.id.passwordCheck)
		passwordText = view.findViewById(R.id.passwordText)

		exportCheck = view.findViewById(R.id.exportCheck)
		fingerprintCheck = view.findViewById(R.id.fingerprintCheck)
		fingerprintPromptText = view.findViewById(R.id.fingerprintPromptText)
		fingerprintExtraText = view.findViewById(R.id.fingerprintExtraText)
		fingerprintHintText = view.findViewById(R.id.fingerprintHintText)
		fingerprintHintText2 = view.findViewById(R.id.fingerprintHintText2)

		caCertPanel = view.findViewById(R.id.caCertPanel)
		userCertPanelAlt = view.findViewById(R.id.userCertPanelAlt)
		keyPanel = view.findViewById(R.id.keyPanel)
		userCertPanel = view.findViewById(R.id.userCertPanel)
		pkcs12Panel = view.findViewById(R.id.pkcs12Panel)
		passwordPanel = view.findViewById(R.id.passwordPanel)

		// Each box gets its own listener instance whose kind selects the branch in
		// onCheckedChanged. Listeners are attached before expand runs, so loading values also
		// drives the panel logic.
		userCertCheck.setOnCheckedChangeListener(CheckChangeListener(3, this))
		userCertText.setOnClickListener(pickFileListener)
		caCertCheck.setOnCheckedChangeListener(CheckChangeListener(4, this))
		caCertText.setOnClickListener(pickFileListener)
		keyRsaCheck.setOnCheckedChangeListener(CheckChangeListener(5, this))
		keyEcCheck.setOnCheckedChangeListener(CheckChangeListener(6, this))
		keyDsaCheck.setOnCheckedChangeListener(CheckChangeListener(7, this))
		keyEdCheck.setOnCheckedChangeListener(CheckChangeListener(8, this))
		identityCheck.setOnCheckedChangeListener(CheckChangeListener(9, this))

		counterCheck.setOnCheckedChangeListener(CheckChangeListener(10, this))
		exportCheck.setOnCheckedChangeListener(CheckChangeListener(11, this))
		// Any key event in the extra identity field recalculates whether export may be enabled.
		// Returning false leaves the key to the field itself.
		identityExtraText.setOnKeyListener { _, _, _ ->
			refreshStates(this);
			false
		}

		pkcs12Check.setOnCheckedChangeListener(CheckChangeListener(0, this))
		pkcs12FileText.setOnClickListener(pickFileListener)
		passwordCheck.setOnCheckedChangeListener(CheckChangeListener(1, this))

		// A null manager or an exception counts as no hardware. In that case the whole fingerprint
		// panel is hidden and its box gets no listener.
		val available = try {
			FeatureUtils.getFingerprintManager(activity)?.isHardwareDetected == true
		} catch (e: Exception) {
			false
		}

		if (available)
			fingerprintCheck.setOnCheckedChangeListener(CheckChangeListener(2, this));
		else
			view.findViewById<View>(R.id.fingerprintPanel).visibility = View.GONE;

		// The host activity must be a SettingsHost returning an SstpProfile; otherwise the !!
		// throws.
		if (savedInstanceState == null || !::settings.isInitialized) {
			val host = activity as? SettingsHost
			settings = (host!!.getProfile() as? SstpProfile)!!

			expand()
		}

		updateCheckboxStates()
		return view
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	/**
	 * Runs every check instead of stopping at the first failure, so with errorsShown set, all
	 * invalid fields get an error at once. A field counts as empty when
	 * ViewUtils2.measureTrimmedLength returns 0.
	 */
	override fun isCollapsed(): Boolean {
		var success = true;

		if (userCertCheck.isChecked()) {
			val userName = userCertText.text.toString();

			if (ViewUtils2.measureTrimmedLength(userName) == 0) {
				success = false;

				if (errorsShown)
					userCertText.error = resources.getString(R.string.required_field_exception);
			}
		}

		if (caCertCheck.isChecked()) {
			val userName = caCertText.text.toString();

			if (ViewUtils2.measureTrimmedLength(userName) == 0) {
				success = false;

				if (errorsShown)
					caCertText.error = resources.getString(R.string.required_field_exception);
			}
		}

		// Identity text is required only when some key type is selected and the identity box is
		// checked.
		if ((keyRsaCheck.isChecked() || keyEcCheck.isChecked() || keyDsaCheck.isChecked() || keyEdCheck.isChecked()) && identityCheck.isChecked()) {
			val userName = identityText.text.toString();

			if (ViewUtils2.measureTrimmedLength(userName) == 0) {
				success = false;

				if (errorsShown)
					identityText.error = resources.getString(R.string.required_field_exception);
			}
		}

		if (pkcs12Check.isChecked()) {
			var userName = pkcs12FileText.text.toString();

			if (ViewUtils2.measureTrimmedLength(userName) == 0) {
				success = false;

				if (errorsShown)
					pkcs12FileText.error = resources.getString(R.string.required_field_exception);
			}

			// The typed password is accepted only if CertUtils.decryptWithKey returns non-null for
			// the stored PKCS#12 password data. A thrown exception counts as a failure.
			if (passwordCheck.isChecked()) {
				try {
					userName = passwordText.text.toString();

					if (null == CertUtils.decryptWithKey(pkcs12Password, userName))
						success = false;
				} catch (e: Exception) {
					success = false;
				}

				if (!success) {
					if (errorsShown)
						passwordText.error = resources.getString(R.string.incorrect_password);
				}
			}
		}

		if (fingerprintCheck.isChecked()) {
			// Fingerprint fields are checked only while visible, as decided by
			// updateFingerprintVisibility. The prompt must be non-blank and must also pass
			// decryptWithKey.
			if (fingerprintPromptText.visibility == View.VISIBLE) {
				val userName = fingerprintPromptText.text.toString();

				if (ViewUtils2.measureTrimmedLength(userName) == 0) {
					success = false;

					if (errorsShown)
						fingerprintPromptText.error = resources.getString(R.string.required_field_exception);
				} else if (null == try { CertUtils.decryptWithKey(pkcs12Password, fingerprintPromptText.text.toString()) } catch (e: Exception) { null }) {
					success = false;

					if (errorsShown)
						fingerprintPromptText.error = resources.getString(R.string.incorrect_password);
				}
			}

			if (fingerprintHintText.visibility == View.VISIBLE) {
				val userName = fingerprintHintText.text.toString();

				if (ViewUtils2.measureTrimmedLength(userName) == 0) {
					success = false;

					if (errorsShown)
						fingerprintHintText.error = resources.getString(R.string.required_field_exception);
				}
			}

			if (fingerprintHintText2.visibility == View.VISIBLE) {
				val userName = fingerprintHintText2.text.toString();

				if (ViewUtils2.measureTrimmedLength(userName) == 0) {
					success = false;

					if (errorsShown)
						fingerprintHintText2.error = resources.getString(R.string.required_field_exception);
				}
			}
		}

		return success;
	}

	/**
	 * Listeners are already attached, so each assignment also runs its panel logic. The three
	 * helpers at the end then settle the final visibility.
	 */
	override fun expand() {
        userCertCheck.isChecked = settings.getUserCertificates().isNotEmpty();

        if (userCertCheck.isChecked) {
            // Only the first user certificate is loaded. The list is non-empty here, because the
            // box was just set from isNotEmpty.
            val data: CertUtils.CertificateData? = settings.getUserCertificates()[0]

            userCertText.text = data!!.commonName;
            userCertPath = data.data;
        }

		caCertCheck.isChecked = settings.getCaCertificate() != null;

		if (caCertCheck.isChecked) {
			val data: CertUtils.CertificateData = settings.getCaCertificate()!!

			caCertText.text = data.commonName;
			caCertPath = data.data;
		} else {
			// The default CA flag is loaded only when no CA certificate is stored.
			useDefaultCaCheck.isChecked = settings.getUseDefaultCa() == true;
		}

		keyRsaCheck.isChecked = settings.getKeyRsa() == true;
		keyEcCheck.isChecked = settings.getKeyEc() == true;
		keyDsaCheck.isChecked = settings.getKeyDsa() == true;
		keyEdCheck.isChecked = settings.getKeyEd() == true;

		identityCheck.isChecked = (null != settings.getIdentity()) || (null != settings.getIdentityExtra());
        identityText.text = settings.getIdentity() ?: ""
        identityExtraText.text = settings.getIdentityExtra() ?: ""

		// A null or non-positive counter leaves the box unchecked and shows 1 as a starting value.
		// For example, a counter of 5 checks the box and shows 5.
		counterCheck.isChecked = ((settings.getCounter() ?: 0) > 0);
		counterText.text = if (counterCheck.isChecked)  "${settings.getCounter()}" else "1";

		pkcs12Check.isChecked = (null != settings.getPkcs12Certificate());

		if (pkcs12Check.isChecked) {
			val data: CertUtils.CertificateData = settings.getPkcs12Certificate()!!

			pkcs12FileText.text = data.commonName;
			pkcs12Path = data.data;
			// A missing password becomes empty, and updatePasswordVisibility then hides the
			// password panel.
			pkcs12Password = settings.getPkcs12Password() ?: "";
			passwordCheck.isChecked = settings.getPrivateKeyPassword() != null;
			passwordText.text = settings.getPrivateKeyPassword();
		}

		exportCheck.isChecked = settings.getExport() == true;

		val available = try {
			FeatureUtils.getFingerprintManager(activity)?.isHardwareDetected == true
		} catch (e: Exception) {
			false
		}

		// The fingerprint box is restored only when hardware exists and a fingerprint is enrolled.
		// Otherwise it is forced off, and without hardware the box is also hidden.
		if (available) {
			val enrolled = try {
				FeatureUtils.getFingerprintManager(activity)?.hasEnrolledFingerprints() == true
			} catch (e: Exception) {
				false
			}

			if (enrolled) {
				fingerprintCheck.isChecked = settings.getFingerprintData() != null
				fingerprintPromptText.text = settings.getFingerprintPrompt();
				fingerprintHintText.text = settings.getFingerprintHint();
				fingerprintHintText2.text = settings.getFingerprintHint2();
			} else {
				fingerprintCheck.isChecked = false
			}
		} else {
			fingerprintCheck.isChecked = false
			fingerprintCheck.visibility = View.GONE;
		}

		updatePasswordVisibility()
		updateCheckboxStates()
		updateFingerprintVisibility()
	}

	/**
	 * Does nothing below API 23 (M). The fingerprint box is offered only while the PKCS#12 panel
	 * or the key panel is visible. While it is checked, the prompt appears for an encrypted
	 * PKCS#12 and the hints appear for keys.
	 */
	private fun updateFingerprintVisibility() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;

		if ((pkcs12Panel.visibility == View.VISIBLE) || (keyPanel.visibility == View.VISIBLE))
			fingerprintCheck.visibility = View.VISIBLE;
		else {
			fingerprintCheck.visibility = View.GONE;
			fingerprintCheck.isChecked = false;
		}

		if (fingerprintCheck.isChecked) {
			if ((passwordPanel.visibility == View.VISIBLE) && (pkcs12Panel.visibility == View.VISIBLE))
				fingerprintPromptText.visibility = View.VISIBLE;
			else
				fingerprintPromptText.visibility = View.GONE;

			if (keyPanel.visibility == View.VISIBLE) {
                fingerprintHintText.visibility = View.VISIBLE;
                fingerprintHintText2.visibility = View.VISIBLE;
			} else {
                fingerprintHintText.visibility = View.GONE;
                fingerprintHintText2.visibility = View.GONE;
            }

			// Fingerprint excludes the password and identity boxes: kinds 1 and 9 clear
			// fingerprint when checked, and this clears them in return. Setting them false runs
			// their unchecked branches, which only hide their fields.
			passwordCheck.isChecked = false;
            identityCheck.isChecked = false;
		} else {
			fingerprintPromptText.visibility = View.GONE;
			fingerprintExtraText.visibility = View.GONE;
            fingerprintHintText.visibility = View.GONE;
            fingerprintHintText2.visibility = View.GONE;
		}
	}

	/**
	 * Writes the form back only if isCollapsed passes; on failure the profile is left untouched.
	 */
	override fun collapse() {
		if (isCollapsed()) {
            // Reset the stored values before writing the current form state
            settings.setCaCertificate(null)
            settings.setUseDefaultCa(null)

            settings.setIdentity(null);
            settings.setIdentityExtra(null);

            settings.setPkcs12Certificate(null)
            settings.setPkcs12Password(null);
            settings.setPrivateKeyPassword(null);

            settings.setCounter(null);

            settings.clearUserCertificates();

            if (userCertCheck.isChecked)
                settings.addUserCertificate(CertUtils.CertificateData(userCertText.text.toString(), userCertPath))

            if (caCertCheck.isChecked)
                settings.setCaCertificate(CertUtils.CertificateData(caCertText.text.toString(), caCertPath))
            else if (useDefaultCaCheck.isChecked)
                settings.setUseDefaultCa(true);

            settings.setKeyRsa(keyRsaCheck.isChecked);
            settings.setKeyEc(keyEcCheck.isChecked);
            settings.setKeyDsa(keyDsaCheck.isChecked);
            settings.setKeyEd(keyEdCheck.isChecked);

            // Identity and counter are saved only when a key type is selected. A counter text of
            // "0" or "abc" saves nothing, so the counter stays null after the reset above.
            if (keyRsaCheck.isChecked || keyEcCheck.isChecked || keyDsaCheck.isChecked || keyEdCheck.isChecked) {
                if (identityCheck.isChecked) {
                    settings.setIdentity(identityText.text.toString());

                    if (identityExtraText.text.isNotEmpty())
                        settings.setIdentityExtra(identityExtraText.text.toString());
                }

                if (counterCheck.isChecked) {
                    val value: Int? = counterText.text.toString().toIntOrNull()

                    if (value != null) {
                        if (value > 0)
                            settings.setCounter(value);
                    }
                }
            }

            if (pkcs12Check.isChecked) {
                settings.setPkcs12Certificate(CertUtils.CertificateData(pkcs12FileText.text.toString(), pkcs12Path));

                settings.setPkcs12Password(pkcs12Password);

                if (passwordCheck.isChecked)
                    settings.setPrivateKeyPassword(passwordText.text.toString());
            }

            settings.setExport(exportCheck.isChecked);

            // If the box is checked but no fingerprint field is visible, an empty string is stored
            // instead of null. Because expand checks the box whenever the data is not null, it
            // stays checked on the next load.
            settings.resetFingerprintData();

            if (fingerprintCheck.isChecked) {
                if ((fingerprintPromptText.visibility == View.VISIBLE) || (fingerprintExtraText.visibility == View.VISIBLE) || (fingerprintHintText.visibility == View.VISIBLE)){
                    if (fingerprintPromptText.visibility == View.VISIBLE)
                        settings.setFingerprintPrompt(fingerprintPromptText.text.toString());

                    if (fingerprintExtraText.visibility == View.VISIBLE)
                        settings.setFingerprintPrompt(fingerprintExtraText.text.toString());

                    if (fingerprintHintText.visibility == View.VISIBLE) {
                        settings.setFingerprintHint(fingerprintHintText.text.toString());
                        settings.setFingerprintHint2(fingerprintHintText2.text.toString());
                    }
                } else settings.setFingerprintData("");
            } else settings.setFingerprintData(null)
		}
	}

	// Opens the certificate editor for the clicked field
	private val pickFileListener = View.OnClickListener { view: View ->
		val intent = Intent(activity, EditCertificatesActivity::class.java);
		// Remembered so that onActivityResult knows which field the editor result belongs to.
		clickedViewId = view.getId();

		// Each branch passes the field's current name and path, so the editor opens on the current
		// choice. The PKCS#12 branch also passes the stored password data.
		when  (clickedViewId) {
			R.id.caCertText -> {
				intent.putExtra("P01", caCertText.text.toString());
				intent.putExtra("P02", caCertPath);
				intent.putExtra("P07", true);

				intent.putExtra("P06", "T01");
			}
			R.id.userCertText -> {
				intent.putExtra("P01", userCertText.text.toString());
				intent.putExtra("P02", userCertPath);
				intent.putExtra("P07", true);

				intent.putExtra("P06", "T01");
			}
			R.id.pkcs12FileText -> {
                intent.putExtra("P01", pkcs12FileText.text.toString());
                intent.putExtra("P02", pkcs12Path);

                intent.putExtra("P07", true);
                intent.putExtra("P03", pkcs12Password);
                intent.putExtra("P08", true);
                intent.putExtra("P06", "T01");
            }
		}

		// Request code 1 is the only code that onActivityResult handles.
		startActivityForResult(intent, 1, null);
	}

	/**
	 * Ignores cancelled results and other request codes. Missing extras become empty strings.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				val userName = data?.getStringExtra("P01") ?: ""
				val path = data?.getStringExtra("P02") ?: ""
				val password = data?.getStringExtra("P03") ?: ""

				if (clickedViewId == R.id.userCertText) {
					userCertText.text = userName;
					userCertText.error = null;
					userCertPath = path;
				} else if (clickedViewId == R.id.pkcs12FileText) {
					// For PKCS#12, the field shows CertUtils.getFingerprint(path) when that is
					// non-empty, and the returned name otherwise.
					val cn = CertUtils.getFingerprint(path);
					if (cn.isNotEmpty())
						pkcs12FileText.text = cn else pkcs12FileText.text = userName
					pkcs12FileText.error = null;

					pkcs12Path = path;
					pkcs12Password = password;
				} else if (clickedViewId == R.id.caCertText) {
					caCertText.text = userName;
					caCertText.error = null;
					caCertPath = path;
				}

				// Rerun because new password data can change whether the password panel, the
				// export box and the fingerprint fields apply.
				updatePasswordVisibility()
				updateCheckboxStates()
				updateFingerprintVisibility()
			}
		}
	}

	/**
	 * Only switches whether isCollapsed writes field errors; it does not change any widget.
	 */
	override fun setExpanded(expanded: Boolean) {
		errorsShown = expanded;
	}

	override fun isExpanded(): Boolean {
		return errorsShown;
	}

    // The password panel is only offered for encrypted PKCS#12 data
    private fun updatePasswordVisibility() {
        // For example, password data containing ENCRYPTED shows the panel. Empty data hides it and
        // unchecks the password box, whose kind 1 listener then hides the password field.
        if (!pkcs12Password.isEmpty() && pkcs12Password.contains("ENCRYPTED")) {
            passwordPanel.visibility = View.VISIBLE;
        } else {
            passwordPanel.visibility = View.GONE;
            passwordCheck.isChecked = false;
        }
    }

	/**
	 * Export is allowed unless a key type, the identity box and a non-empty extra identity are all
	 * set, or PKCS#12 is set together with a private key password. When it is disallowed, the box
	 * is also unchecked.
	 */
	private fun updateCheckboxStates() {
		if ((!keyRsaCheck.isChecked && !keyEcCheck.isChecked && !keyDsaCheck.isChecked && !keyEdCheck.isChecked || !identityCheck.isChecked
					|| identityExtraText.text.isEmpty()) && (!pkcs12Check.isChecked || !passwordCheck.isChecked)) {
			exportCheck.isEnabled = true;
		} else {
			exportCheck.isEnabled = false;
			exportCheck.isChecked = false;
		}
	}

	companion object {
		/**
		 * Entry points that let CheckChangeListener reach the private helpers of the fragment it
		 * is given.
		 */
		internal fun refreshStates(e: CertificateFormFragment) {
			e.updateCheckboxStates()
		}

		internal fun refreshFingerprintOptions(e: CertificateFormFragment) {
			e.updateFingerprintVisibility()
		}
	}
}
