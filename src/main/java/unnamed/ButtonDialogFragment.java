/*
 * Base dialog fragment with up to three buttons: a button's text and listener are set before the
 * view is created, and onViewCreated shows only the buttons whose text is non-empty. Every tap
 * records which button was pressed. The negative button also marks the dialog cancelled and
 * cancels it, which leads to onCancel and so to the result callback. The callback receives this
 * fragment itself, cast to T, so the receiver can read pressedButton and cancelled.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

public abstract class ButtonDialogFragment<T> extends androidx.fragment.app.DialogFragment {
    public static final int BUTTON_POSITIVE = R.id.positive_button;
    public static final int BUTTON_NEGATIVE = R.id.negative_button;
    public static final int BUTTON_NEUTRAL = R.id.neutral_button;
    public String title;
    public String positiveText;
    public String negativeText;
    public String neutralText;
    public View.OnClickListener positiveListener;
    public View.OnClickListener negativeListener;
    public View.OnClickListener neutralListener;
    /**
     * Holds the id of the last tapped button, one of the three BUTTON constants, or 0 until a
     * button is tapped.
     */
    public int pressedButton;
    public boolean cancelled;
    public ResultCallback<T> callback;

    public boolean isNeutralClicked() {
        return pressedButton == BUTTON_NEUTRAL;
    }
    public boolean isPositiveClicked() {
        return pressedButton == BUTTON_POSITIVE;
    }

    /**
     * The cast to T is unchecked here; a callback typed to a class this fragment is not an
     * instance of fails with ClassCastException where it uses the argument.
     */
    public void notifyCallback() {
        if (callback != null)
            callback.onResult((T) this);
    }

    public Button findButton(View v, int id) {
        View b;
        if (v != null) b = v.findViewById(id);
        else b = null;
        return b instanceof Button ? (Button)b : null;
    }

    /**
     * getString needs the fragment attached to a context, and the text is read only in
     * onViewCreated, so the button setters have to run after attaching and before the view is
     * built.
     */
    public void setNegativeButton(int i2, View.OnClickListener onClickListener) {
        this.negativeText = getString(i2);
        this.negativeListener = onClickListener;
    }

    /** AppTheme's dialog theme hides window titles; this one shows the title onViewCreated sets. */
    @Override
    public int getTheme() {
        return R.style.DialogTheme;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {

        requireDialog().setCanceledOnTouchOutside(false);
        if (!TextUtils.isEmpty(title))
            requireDialog().setTitle(title);

        Button button;

        button = findButton(view, BUTTON_POSITIVE);

        if (button != null) {
            if (TextUtils.isEmpty(positiveText))
                button.setVisibility(View.GONE);
            else {
                button.setVisibility(View.VISIBLE);
                button.setText(positiveText);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Positive and neutral taps leave the dialog open and do not notify the
                        // callback; their listeners have to dismiss it if that is wanted.
                        pressedButton = BUTTON_POSITIVE;
                        if (positiveListener != null) positiveListener.onClick(v);
                    }
                });
            }
        }

        button = findButton(view, BUTTON_NEGATIVE);

        if (TextUtils.isEmpty(negativeText))
            button.setVisibility(View.GONE);
        else {
            button.setVisibility(View.VISIBLE);
            button.setText(negativeText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pressedButton = BUTTON_NEGATIVE;
                    // cancelled is set before the listener runs, so the listener already sees it;
                    // the cancel() that follows reaches onCancel, which notifies the callback.
                    cancelled = true;
                    if (negativeListener != null) negativeListener.onClick(v);
                    requireDialog().cancel();
                }
            });
        }

        button = findButton(view, BUTTON_NEUTRAL);

        if (TextUtils.isEmpty(neutralText))
            button.setVisibility(View.GONE);
        else {
            button.setVisibility(View.VISIBLE);
            button.setText(neutralText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pressedButton = BUTTON_NEUTRAL;
                    if (neutralListener != null) neutralListener.onClick(v);
                }
            });
        }
    }

    public void setCallback(ResultCallback<T> callback) {
        this.callback = callback;
    }

    public void setNeutralButton(int i, View.OnClickListener onClickListener) {
        neutralText = getString(i);
        neutralListener = onClickListener;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The instance is kept across configuration changes, so the texts, listeners and callback
        // set on it survive an activity being recreated.
        setRetainInstance(true);
    }

    public void setPositiveButton(int i, View.OnClickListener onClickListener) {
        positiveText = getString(i);
        positiveListener = onClickListener;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            // For a retained fragment the dialog's dismiss message is cleared first, so tearing
            // down the view does not send it.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Each cancel route ends here with cancelled true; pressedButton keeps whatever was last
        // tapped, or 0.
        cancelled = true;
        notifyCallback();
    }
}
