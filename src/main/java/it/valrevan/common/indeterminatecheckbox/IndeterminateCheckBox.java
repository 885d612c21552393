/*
 * Implements a checkbox with a third "indeterminate" state that sits beside the normal checked
 * flag rather than replacing it. A click runs toggle(), which cycles unchecked, then
 * indeterminate, then checked, then unchecked again. Each call to setIndeterminate reports to a
 * single optional listener. The indeterminate flag survives view recreation because SavedState
 * writes it into the parcel after the parent view's own state.
 */
package it.valrevan.common.indeterminatecheckbox;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;
import unnamed.ViewUtils2;

public class IndeterminateCheckBox extends AppCompatCheckBox {

    /**
     * Kept separately from isChecked(): while indeterminate is true, the checked flag still holds
     * whatever value it had before.
     */
    public boolean indeterminate = false;
    /**
     * Re-entrancy guard: it is true only while the listener is being called.
     */
    public boolean notifying = false;
    public OnIndeterminateChangeListener listener = null;

    public IndeterminateCheckBox(Context context) {
        super(context);
    }

    public IndeterminateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndeterminateCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The incoming state must be the SavedState produced by onSaveInstanceState below, or this
        // cast throws. Restoring also fires the listener.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setIndeterminate(savedState.indeterminate);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.indeterminate = indeterminate;
        return savedState;
    }

    /**
     * The listener fires on every call, even when the value does not change. If the listener calls
     * setIndeterminate again, that nested call stores its value but is not reported, because
     * notifying is still true.
     */
    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        if (notifying) {
            return;
        }
        notifying = true;
        if (listener != null) {
            listener.onIndeterminateChanged(this, this.indeterminate);
        }
        notifying = false;
    }

    public void setOnIndeterminateChangeListener(OnIndeterminateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void toggle() {
        // Trace from unchecked: the first click sets indeterminate with checked still false. The
        // second click clears indeterminate and sets checked. The third click falls through to
        // super.toggle(), which unchecks.
        if (indeterminate) {
            setIndeterminate(false);
            setChecked(true);
        } else if (!isChecked()) {
            setIndeterminate(true);
        } else {
            super.toggle();
        }
    }

    public interface OnIndeterminateChangeListener {
        void onIndeterminateChanged(IndeterminateCheckBox cb, boolean value);
    }

    public static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public Object[] newArray(int size) {
                return new SavedState[size];
            }
        };
        /**
         * Boxed as a Boolean by writeValue and unboxed after readValue. Fields must be read in the
         * same order they were written: super state first, then this value.
         */
        public boolean indeterminate;

        public SavedState(Parcel in) {
            super(in);
            indeterminate = (Boolean) in.readValue(null);
        }

        public SavedState(Parcelable source) {
            super(source);
        }

        @Override
        public String toString() {
            return ViewUtils2.newBuilder("IndeterminateCheckBox.SavedState{")
                    .append(Integer.toHexString(System.identityHashCode(this)))
                    .append(" indeterminate=")
                    .append(indeterminate)
                    .append("}").toString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeValue(indeterminate);
        }
    }

}
