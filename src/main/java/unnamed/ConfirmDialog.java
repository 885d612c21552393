/*
 * Builds a message dialog whose OK button notifies the callback and then closes it. create and
 * createAlert only set public fields before the dialog is shown; onCreate registers the callback
 * and buttons, and onCreateView fills in the text. Because onCreate reads alert and listener, both
 * must be set before the fragment is created.
 */
package unnamed;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A message with OK (and Cancel, unless it is an alert). The listener hears OK and Cancel; read
 * isPositiveClicked() to tell them apart.
 */
public class ConfirmDialog extends ButtonDialogFragment<ConfirmDialog> implements DialogLauncher {
    public String message;
    public boolean monospaceMessage;
    public ResultCallback<ConfirmDialog> listener;
    /**
     * An alert has only the OK button.
     */
    public boolean alert;

    public static ConfirmDialog create(String title, String message, ResultCallback callback) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.listener = callback;
        return dialog;
    }

    public static ConfirmDialog createAlert(String title, String message, ResultCallback callback) {
        ConfirmDialog dialog = create(title, message, callback);
        dialog.alert = true;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is registered only here, so it has to be assigned before onCreate runs.
        setCallback(listener);
        setPositiveButton(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCallback();
                dismiss();
            }
        });
        if (!alert) {
            setNegativeButton(android.R.string.cancel, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_confirm, container, false);
        TextView text = view.findViewById(R.id.message);
        text.setText(message);
        // Neither create nor createAlert sets monospaceMessage, so a caller sets it directly
        // before showing the dialog.
        if (monospaceMessage) {
            text.setTypeface(Typeface.MONOSPACE);
        }
        return view;
    }
}
