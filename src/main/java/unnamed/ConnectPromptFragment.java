/*
 * Asks the user a yes/no question on behalf of the VPN service, showing a name field and an
 * optional message. The factory stores the fields and the callback, and onCreateView fills in the
 * views and wires the buttons. Yes writes the answer and the name from the field back into the
 * fragment before notifying the callback, so the callback inspects forceEnabled and username.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A yes/no question of the engine (service dialog 6), e.g. whether to trust the server's
 * certificate: a name (editable only when asked for), a message, Yes and No. forceEnabled is the
 * answer (true only for Yes); username is the name as left in the field.
 */
public final class ConnectPromptFragment extends ButtonDialogFragment<ConnectPromptFragment> implements DialogLauncher {
    public static final Factory FACTORY = new Factory();
    public String username;
    public String message;
    public boolean usernameEditable;
    /**
     * Defaults to false, so every path other than Yes reports no.
     */
    public boolean forceEnabled;
    public EditText usernameField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.service_connect_prompt, container);
        usernameField = root.findViewById(R.id.prompt_input);
        TextView messageView = root.findViewById(R.id.prompt_message);
        usernameField.setText(username);
        // A disabled field still shows the name but cannot be edited.
        usernameField.setEnabled(usernameEditable);
        // An empty or null message hides the view entirely instead of leaving a blank gap.
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
        setPositiveButton(R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forceEnabled = true;
                // The field is read even when it is disabled, so username is always the text that
                // was shown, whether or not the user could change it.
                username = usernameField.getText().toString();
                notifyCallback();
                dismissAllowingStateLoss();
            }
        });
        // No cancels the dialog, which reaches the callback with forceEnabled still false.
        setNegativeButton(R.string.no, null);
        return root;
    }

    public static final class Factory {
        public final ConnectPromptFragment newInstance(String username, String message, boolean usernameEditable,
                                                       ResultCallback<ConnectPromptFragment> callback) {
            ConnectPromptFragment fragment = new ConnectPromptFragment();
            // The service's task hands the question's heading here (event_up or event_down).
            fragment.title = username;
            fragment.username = username;
            fragment.message = message;
            fragment.usernameEditable = usernameEditable;
            fragment.callback = callback;
            return fragment;
        }
    }
}
