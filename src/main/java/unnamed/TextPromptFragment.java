/*
 * The Factory fills title, message, hint, startingValue and callback on a new instance.
 * onCreateView then inflates service_text_prompt, fills the views from those fields, keeps the
 * EditText in input and wires OK to notify the callback and dismiss. The callback reads the typed
 * answer from input.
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
 * Asks the engine's free-text question (service dialog 4): a message, a field with a hint and a
 * starting value. OK and Cancel both end in the callback; input holds the answer.
 */
public final class TextPromptFragment extends ButtonDialogFragment<TextPromptFragment> implements DialogLauncher {
    public static final Factory FACTORY = new Factory();
    public String message;
    public String hint;
    public String startingValue;
    public EditText input;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.service_text_prompt, container);
        TextView messageView = root.findViewById(R.id.prompt_message);
        input = root.findViewById(R.id.prompt_input);
        // null and "" both count as empty, so the message view is hidden instead of being shown
        // blank.
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
        input.setHint(hint);
        // Without a starting value the field stays empty and only the hint shows.
        if (startingValue != null) {
            input.setText(startingValue);
        }
        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCallback();
                // dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss throws
                // once the host's state has been saved.
                dismissAllowingStateLoss();
            }
        });
        setNegativeButton(R.string.cancel_dialog, null);
        return root;
    }

    public static final class Factory {
        public final TextPromptFragment newInstance(String title, String message, String hint, String startingValue,
                                                    ResultCallback<TextPromptFragment> callback) {
            TextPromptFragment fragment = new TextPromptFragment();
            fragment.title = title;
            fragment.message = message;
            fragment.hint = hint;
            fragment.startingValue = startingValue;
            fragment.callback = callback;
            return fragment;
        }
    }
}
