/*
 * Shows the VPN status panel for one selected profile as four optional sections (message, warning,
 * status text and detail), each a container holding text fields. Selecting a profile through
 * setSelection registers a ConfigChangeReceiver that is created lazily on first use; clearing the
 * selection or pausing the fragment unregisters it. Status arrives through
 * onProfileSelectedWithType or setSelection and goes to updateStatus, which fills each section
 * from the service's current text or hides it. The views must be bound by onCreateView before any
 * update arrives, because updateStatus uses them directly.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.valrevan.vpnservice.VpnClientService;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class StatusFragment extends Fragment
		implements ConfigChangeReceiver.ConfigChangeListener, TabHostFragment.SelectionListener {

	public TextView messageTitle;
	public TextView messageSubtitle;
	public TextView warningTitle;
	public TextView warningSubtitle;
	public TextView infoText;
	public TextView detailText;

	public View messageContainer;
	public View warningContainer;
	public View infoContainer;
	public View detailContainer;

	/**
	 * The profile whose status is shown, set by setSelection.
	 */
	public VpnProfile connectionInfo;

	public StatusFragment() {
		// Builds the receiver on first access to receiverLazy; it needs the fragment attached,
		// because a null context throws NullPointerException.
		final class ConnectionProvider extends Lambda implements Function0 {
			@Override
			public Object invoke() {
				final Context context = StatusFragment.this.getContext();
				if (context == null) {
					throw null;
				}
				return new ConfigChangeReceiver(context, StatusFragment.this);
			}

			public ConnectionProvider() {
				super(0);
			}
		}

		// Deferring creation keeps the constructor from calling getContext, which returns null
		// before the fragment is attached.
		this.receiverLazy = LazyKt.lazy(new ConnectionProvider());
	}

	@Override
	public void onProfileSelected(VpnProfile server) {
	}

	public HashMap viewCache;

	public final Lazy receiverLazy;

	public static final KProperty[] delegates;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_status, container, false);
		messageContainer = view.findViewById(R.id.layoutVpnInfo);
		messageTitle = (TextView) view.findViewById(R.id.textVpnInfoTitle);
		messageSubtitle = (TextView) view.findViewById(R.id.textVpnInfoSubtitle);
		warningContainer = view.findViewById(R.id.layoutVpnWarning);
		warningTitle = (TextView) view.findViewById(R.id.textVpnWarningTitle);
		warningSubtitle = (TextView) view.findViewById(R.id.textVpnWarningSubtitle);
		infoContainer = view.findViewById(R.id.layoutVpnStatus);
		infoText = (TextView) view.findViewById(R.id.textVpnStatus);
		detailContainer = view.findViewById(R.id.layoutVpnDetail);
		detailText = (TextView) view.findViewById(R.id.textVpnDetail);
		return view;
	}

	@Override
	public void setSelection(VpnProfile selection) {
		connectionInfo = selection;
		// The first call here creates the receiver, so the fragment must already be attached.
		final ConfigChangeReceiver receiver = this.getPresenter();
		if (this.connectionInfo != null) {
			receiver.register(false);
		} else {
			receiver.unregister();
		}
		// Refreshes at once from the service's current state rather than waiting for the next
		// callback.
		this.updateStatus(VpnClientService.getCurrentState());
	}

	public final void updateStatus(VpnConnection.State type) {
		// Sections show only when the selected profile is the one the service reports as current
		// and the state is not DISCONNECTED; otherwise all four containers are hidden.
		if (VpnClientService.isCurrentProfile(connectionInfo) && type != VpnConnection.State.DISCONNECTED) {
			CharSequence info;

			info = VpnClientService.getMessageTitle();
			// Each section follows one rule: empty text hides its container, while non-empty text
			// is written and the container shown. For example, an empty warning title hides the
			// whole warning block regardless of its subtitle.
			int infoLength = info.length();
			if (infoLength == 0) {
				messageContainer.setVisibility(View.GONE);
			} else {
				messageTitle.setText(info);
				messageSubtitle.setText(VpnClientService.getMessageSubtitle());
				messageContainer.setVisibility(View.VISIBLE);
			}

			CharSequence warning = VpnClientService.getWarningTitle();
			int warningLength = warning.length();
			if (warningLength == 0) {
				warningContainer.setVisibility(View.GONE);
			} else {
				warningTitle.setText(warning);
				warningSubtitle.setText(VpnClientService.getWarningSubtitle());
				warningContainer.setVisibility(View.VISIBLE);
			}

			CharSequence text = VpnClientService.getInfoText();
			int textLength = text.length();
			if (textLength == 0) {
				infoContainer.setVisibility(View.GONE);
			} else {
				infoText.setText(text);
				infoContainer.setVisibility(View.VISIBLE);
			}

			CharSequence detail = VpnClientService.getDetailText();
			int detailLength = detail.length();
			if (detailLength == 0) {
				detailContainer.setVisibility(View.GONE);
			} else {
				detailText.setText(detail);
				detailContainer.setVisibility(View.VISIBLE);
			}

		} else {
			messageContainer.setVisibility(View.GONE);
			warningContainer.setVisibility(View.GONE);
			infoContainer.setVisibility(View.GONE);
			detailContainer.setVisibility(View.GONE);
		}

	}

	@Override
	public void onProfileSelectedWithType(VpnProfile server, VpnConnection.State type) {
		this.updateStatus(type);
	}

	@Override
	public void onServiceUpdate() {
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops receiving broadcasts while paused; a later setSelection with a profile registers
		// again.
		this.getPresenter().unregister();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (this.viewCache != null) {
			this.viewCache.clear();
		}

	}

	public final ConfigChangeReceiver getPresenter() {
		final Lazy lazy = this.receiverLazy;
		final KProperty property = delegates[0];
		// The first call runs the lazy initializer; later calls return the same receiver.
		return (ConfigChangeReceiver) lazy.getValue();
	}

	static {
		// Holds the reflective reference for the delegated receiver property, read by index 0 in
		// getPresenter.
		KProperty[] properties = new KProperty[1];
		PropertyReference1Impl reference = new PropertyReference1Impl(
				Reflection.getOrCreateKotlinClass(StatusFragment.class), "mBroadcastReceiver",
				"getMBroadcastReceiver()Lunnamed/ConfigChangeReceiver;");
		Reflection.property1(reference);
		properties[0] = reference;
		delegates = properties;
	}
}
