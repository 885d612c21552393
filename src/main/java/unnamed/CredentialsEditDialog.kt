/*
 * Collects a username and password in a dialog, prefilled from an existing pair when one is set,
 * and hands the result back through the inherited callback. The factory sets profile and callback
 * before the dialog is shown. onCreateView builds the fields and buttons. The OK handler validates
 * the input, replaces profile with the new pair, calls notifyCallback and dismisses, so a receiver
 * reads the entered pair from the dialog's profile.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

class CredentialsEditDialog : ButtonDialogFragment<CredentialsEditDialog>() {
    /**
     * Serves as both input and output: it is read when the view is built to prefill the fields,
     * and replaced on OK. It keeps its old value, possibly null, when the dialog is cancelled.
     */
    var profile: NameValuePair? = null
    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.title = getString(R.string.credentials_set)
        val rootView = inflater.inflate(R.layout.fragment_elem_credentials, container)

        usernameInput = rootView.findViewById(R.id.username)
        passwordInput = rootView.findViewById(R.id.password)

        if (profile != null) {
            usernameInput.setText(profile?.name)
            passwordInput.setText(profile?.value)
        }

        setPositiveButton(android.R.string.ok, View.OnClickListener {
            val name = usernameInput.text.toString()
            // The username is checked after trimming, so whitespace alone is rejected. Returning
            // leaves the dialog open with the error on the field.
            if (name.trim().isEmpty()) {
                usernameInput.error = getString(R.string.missing_value)
                return@OnClickListener
            }
            val password = passwordInput.text.toString()
            // The password is checked untrimmed, so a single space passes.
            if (password.isEmpty()) {
                passwordInput.error = getString(R.string.missing_value)
                return@OnClickListener
            }
            // This is reached only after both checks pass; the username is stored as typed,
            // including any surrounding spaces.
            profile = NameValuePair(usernameInput.text.toString(), passwordInput.text.toString())
            notifyCallback()
            dismiss()
        })

        setNegativeButton(android.R.string.cancel, null)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @JvmField
        val FACTORY = CredentialsDialogFactory()
    }

    class CredentialsDialogFactory {
        /**
         * profile may be null for empty fields; both values are set before showing, so
         * onCreateView sees them.
         */
        fun create(profile: NameValuePair?, callback: ResultCallback<CredentialsEditDialog>): CredentialsEditDialog {
            val dlg = CredentialsEditDialog()
            dlg.profile = profile
            dlg.callback = callback
            return dlg
        }
    }
}
