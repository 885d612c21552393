/*
 * Adapts the stored profile records for a spinner, with position 0 holding null. getView and
 * getDropDownView both route to getItemView. It builds open-list rows from
 * spinner_profile_dropdown with three text views, and the closed spinner from simple_spinner_item,
 * caching the text views in a ViewHolder tag on each new row. indexOfKey maps a profile uuid back
 * to its position.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

public final class ItemArrayAdapter extends ArrayAdapter<VpnProfileDbItem> {

	/**
	 * z is true for a drop-down row and false for the closed spinner. A null convertView inflates
	 * a new row tagged with a fresh ViewHolder. A reused row must carry a ViewHolder tag, or a
	 * NullPointerException is thrown.
	 */
	public final View getItemView(int i, View view, ViewGroup viewGroup, boolean z) {
		ViewHolder viewHolder;
		if (view == null) {
			ViewHolder viewHolder2 = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			if (z) {
				view = inflater.inflate(R.layout.spinner_profile_dropdown, viewGroup, false);
				if (view == null) {
					Intrinsics.throwNpe();
					throw null;
				}
				viewHolder2.primaryText = (TextView) view.findViewById(R.id.name);
				viewHolder2.secondaryText = (TextView) view.findViewById(R.id.summary);
				viewHolder2.tertiaryText = (TextView) view.findViewById(R.id.status);
			} else {
				view = inflater.inflate(android.R.layout.simple_spinner_item, viewGroup, false);
				// The root of simple_spinner_item is itself the text view, so it becomes
				// primaryText. Any other root leaves primaryText null and the later check throws.
				viewHolder2.primaryText = (TextView) (!(view instanceof TextView) ? null : view);
			}
			if (view != null) {
				view.setTag(viewHolder2);
				viewHolder = viewHolder2;
			} else {
				Intrinsics.throwNpe();
				throw null;
			}
		} else {
			Object tag = view.getTag();
			viewHolder = (ViewHolder) (!(tag instanceof ViewHolder) ? null : tag);
			if (viewHolder == null) {
				Intrinsics.throwNpe();
				throw null;
			}
		}
		VpnProfileDbItem item = getItem(i);
		if (item != null) {
			if (viewHolder.primaryText == null) {
				Intrinsics.throwNpe();
				throw null;
			}
			viewHolder.primaryText.setText(item.name);
			// Both secondary lines are set VISIBLE because a recycled drop-down row may come from
			// the null entry, which hid them with GONE.
			if (z) {
				if (viewHolder.secondaryText == null) {
					Intrinsics.throwNpe();
					throw null;
				}
				viewHolder.secondaryText.setText(item.primaryText);
			 if (viewHolder.secondaryText == null) {
				Intrinsics.throwNpe();
				throw null;
			}
			viewHolder.secondaryText.setVisibility(View.VISIBLE);
			if (viewHolder.tertiaryText == null) {
				Intrinsics.throwNpe();
				throw null;
			}
			viewHolder.tertiaryText.setText(item.secondaryText);
			if (viewHolder.tertiaryText == null) {
				Intrinsics.throwNpe();
				throw null;
			}
			viewHolder.tertiaryText.setVisibility(View.VISIBLE);
			}
		} else if (!z) {
		if (viewHolder.primaryText == null) {
			Intrinsics.throwNpe();
			throw null;
		}
		viewHolder.primaryText.setText(R.string.select_profile);
	} else {
			if (viewHolder.primaryText == null) {
				Intrinsics.throwNpe();
				throw null;
			}
			viewHolder.primaryText.setText(R.string.none);
			if (viewHolder.secondaryText == null) {
				Intrinsics.throwNpe();
				throw null;
			}
			viewHolder.secondaryText.setVisibility(View.GONE);
			if (viewHolder.tertiaryText == null) {
				Intrinsics.throwNpe();
				throw null;
			}
			viewHolder.tertiaryText.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Scans every position linearly and returns the first uuid match. The null entry yields a null
	 * uuid, which never equals a non-null key, and a null key returns -1 without scanning.
	 * Example: with records A and B after the null entry, B's uuid gives 2.
	 */
	public final int indexOfKey(String key) {
		if (key != null) {
			int count = super.getCount();
			for (int i = 0; i < count; i++) {
				String str2;
				VpnProfileDbItem item = getItem(i);
				if (item != null) {
					str2 = item.uuid;
				} else {
					str2 = null;
				}
				if (Intrinsics.areEqual(str2, key)) {
					return i;
				}
			}
		}
		return -1;
	}

	public ItemArrayAdapter(Context context) {
		// The resource id is 0 because rows are inflated by getItemView, not by ArrayAdapter.
		super(context, 0);
		// The first entry stands for "no selection"
		add(null);
		// The records are added to the adapter's own list once, at construction.
		addAll(ConfigStore.Companion.getRecords());
	}

	public final class ViewHolder {
		public TextView primaryText;
		public TextView secondaryText;
		public TextView tertiaryText;

	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getItemView(position, convertView, parent, true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemView(position, convertView, parent, false);
	}
}
