/*
 * Shows a dialog where the user picks one profile from a spinner, with a checkbox alongside, then
 * edits or deletes it through the positive and neutral buttons. Factory.create must build the
 * fragment before it is shown: it sets the title, parses each profile string into a Group and
 * stores the callback. onCreateView then needs that list and a context. It fills the spinner and
 * wires the edit and delete buttons to ProfileSelectClickListener kinds 0 and 1.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ProfileSelectFragment extends ButtonDialogFragment<ProfileSelectFragment> implements DialogLauncher {
    public final static Factory FACTORY = new Factory(null);

    /**
     * Filled only by Factory.create; when it is null, onCreateView throws NullPointerException.
     */
    public ArrayList<Group> profiles;
    public Spinner spinner;
    public CheckBox checkBox;
    public HashMap viewCache;

    public static final void dismissDialog(ProfileSelectFragment fragment) {
        // Delivers the result through the inherited notifyCallback.
        fragment.notifyCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no third argument, inflate attaches the layout to container when container is
        // non-null, and then returns container.
        View v = inflater.inflate(R.layout.profile_select, container);

        spinner = v.findViewById(R.id.profile);
        checkBox = v.findViewById(R.id.onDemand);

        Context context = this.getContext();
        if (context != null) {
            ArrayList<Group> profileList = this.profiles;
            if (profileList == null) {
                throw null;
            }
            ArrayAdapter<Group> spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, profileList);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerAdapter);

            setPositiveButton(R.string.edit, new ProfileSelectClickListener(0, this));
            setNegativeButton(R.string.close, (View.OnClickListener) null);
            setNeutralButton(R.string.delete, new ProfileSelectClickListener(1, this));
            return v;
        } else {
            throw null;
        }
    }

    public static final class Factory {
        public final ProfileSelectFragment create(String title, List<String> profiles, ResultCallback<ProfileSelectFragment> callback) {
            ProfileSelectFragment fragment = new ProfileSelectFragment();
            fragment.title = title;
            fragment.profiles = new ArrayList<>();
            // Strings are parsed in order, so spinner positions follow the order of the given
            // list.
            Iterator iterator = profiles.iterator();

            while (iterator.hasNext()) {
                String profile = (String) iterator.next();
                ArrayList<Group> list = fragment.profiles;
                if (list != null) {
                    list.add(Group.GroupFactory.parse(profile));
                } else {
                    throw null;
                }
            }

            fragment.callback = callback;
            return fragment;
        }

        public Factory(DefaultConstructorMarker marker) {
        }

    }

    /**
     * Closes the dialog once a button has delivered the result.
     */
    public final void complete(boolean allowStateLoss, boolean fromOnDismiss) {
        // allowStateLoss selects dismissAllowingStateLoss, which still works after the host's
        // state has been saved.
        if (allowStateLoss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (viewCache != null) {
            viewCache.clear();
        }
    }

}
