/*
 * Shows a message above a single text field. newInstance and confirm only set public fields;
 * onCreate then adds OK and Cancel, and onCreateView inflates the layout and keeps the field in
 * input. OK copies the trimmed text into inputText before the callback runs, so the callback reads
 * the entered value through getInputText().
 */
package unnamed;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks for one line of text (a folder name, a password) under a message. The text is kept when OK
 * is pressed and read by the callback through getInputText().
 */
public class ConfirmDialogFragment extends ButtonDialogFragment<ConfirmDialogFragment> implements DialogLauncher {
    public String message;
    public boolean password;
    /**
     * Starts empty, so a callback that runs without OK having been pressed reads "" rather than
     * null.
     */
    public String inputText = "";
    public EditText input;

    public static ConfirmDialogFragment newInstance(String title, String message, ResultCallback callback) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.title = title;
        dialog.message = message;
        dialog.callback = callback;
        return dialog;
    }

    /**
     * Same as newInstance, with the text hidden as a password.
     */
    public static ConfirmDialogFragment confirm(String title, String message, ResultCallback callback) {
        ConfirmDialogFragment dialog = newInstance(title, message, callback);
        dialog.password = true;
        return dialog;
    }

    public String getInputText() {
        return inputText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPositiveButton(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so "  secret " arrives as "secret"; input was set in onCreateView,
                // which has run by the time the button can be clicked.
                inputText = input.getText().toString().trim();
                notifyCallback();
                dismiss();
            }
        });
        setNegativeButton(android.R.string.cancel, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_input, container, false);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        input = view.findViewById(R.id.input);
        if (password) {
            // The class flag has to go with the password variation, because a variation on its own
            // does not define a text field.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        return view;
    }
}
