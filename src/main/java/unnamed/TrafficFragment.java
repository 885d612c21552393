/*
 * Shows a connection title, a subtitle and two live rate charts, download and upload, for the
 * profile chosen through setSelection. A Runnable on a lazily built Handler reposts itself every
 * second and feeds the charts from VpnClientService while that profile is the service's current
 * one; onResume starts it, and onPause or a null selection stops it. A lazily built
 * ConfigChangeReceiver is registered when a profile is chosen and unregistered on pause or a null
 * selection. The options menu switches both charts between bytes and bits per second and stores
 * the choice through AppUtils.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.valrevan.datachart.DataChart;
import it.valrevan.vpnservice.VpnClientService;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class TrafficFragment extends Fragment implements ConfigChangeReceiver.ConfigChangeListener,
        TabHostFragment.SelectionListener {

    /**
     * Each lazy builds its object on first access; the receiver needs the fragment attached at
     * that moment, and the handler binds to the looper of the thread that first asks for it.
     */
    public final Lazy presenterLazy;
    public final Lazy handlerLazy;
    public HashMap viewCache;

    public final ConfigChangeReceiver getPresenter() {
        Lazy lazy = presenterLazy;
        // The KProperty looked up here is not used; the value comes straight from the Lazy.
        KProperty property = delegatedProperties[0];
        return (ConfigChangeReceiver) lazy.getValue();
    }

    public final Handler getHandler() {
        Lazy lazy = handlerLazy;
        KProperty property = delegatedProperties[1];
        return (Handler) lazy.getValue();
    }

    public VpnProfile clientState;
    public TextView titleView;
    public TextView subtitleView;
    public DataChart downloadChart;
    public DataChart uploadChart;
    public final Runnable updateTask;

    public TrafficFragment() {

        final class ReceiverFactory extends Lambda implements Function0 {

            public ReceiverFactory() {
                super(0);
            }

            @Override
            public Object invoke() {

                ConfigChangeReceiver v;
                Context c = TrafficFragment.this.getContext();
                // An unattached fragment has no context, so throw null raises
                // NullPointerException; since a failed initializer leaves the lazy unset, the next
                // access tries again.
                if (c == null) {
                    throw null;
                }
                v = new ConfigChangeReceiver(c, TrafficFragment.this);
                return v;
            }
        }

        presenterLazy = LazyKt.lazy(new ReceiverFactory());

        handlerLazy = LazyKt.lazy(HandlerFactory.INSTANCE);

        updateTask = new Runnable() {

            @Override
            public void run() {

                // The check only gates the refresh; the task reposts itself every 1000 ms either
                // way and keeps running until removeCallbacks is called.
                if (VpnClientService.isCurrentProfile(clientState)) {
                    downloadChart.setData(VpnClientService.getDownloadRates());
                    uploadChart.setData(VpnClientService.getUploadRates());
                }
                getHandler().postDelayed(this, 1000L);
            }
        };
    }

    @Override
    public void onServiceUpdate() {}

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        HashMap c = viewCache;
        if (c != null) c.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing before posting keeps one loop; without it, a task already queued by
        // setSelection would run twice as often.
        getHandler().removeCallbacks(updateTask);
        getHandler().post(updateTask);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume does not register the receiver; only setSelection with a non-null profile does.
        getPresenter().unregister();
        getHandler().removeCallbacks(updateTask);
    }

    @Override
    public void setSelection(VpnProfile profile) {
        // The charts and text views are used below, so this has to run after onCreateView has set
        // them.
        clientState = profile;
        if (profile == null) {
            getPresenter().unregister();
            getHandler().removeCallbacks(updateTask);
        }
        else {
            getPresenter().register(true);

            Context c = getContext();
            if (c == null) {
                throw null;
            }
            // A stored unit of 0 means bytes per second and any other value means bits per second,
            // matching the 0 and 1 written in onOptionsItemSelected.
            if (AppUtils.getDataUnit(c) == 0) {
                uploadChart.setDataUnit(DataChart.DataUnit.BytesSec);
                downloadChart.setDataUnit(DataChart.DataUnit.BytesSec);
            }
            else {
                uploadChart.setDataUnit(DataChart.DataUnit.BitsSec);
                downloadChart.setDataUnit(DataChart.DataUnit.BitsSec);
            }

            getHandler().removeCallbacks(updateTask);
            getHandler().post(updateTask);
        }
        updateView(VpnClientService.getCurrentState());
    }

    public final void updateView(VpnConnection.State state) {

        boolean t;
        CharSequence title;

        // Text appears only while the chosen profile is the service's current one and the state is
        // not DISCONNECTED; otherwise both texts are blanked and both charts get null data.
        if (VpnClientService.isCurrentProfile(clientState) && state != VpnConnection.State.DISCONNECTED) {

            title = VpnClientService.getMessageSubtitle();

            if (title.length() == 0) t = true;
            else t = false;

            // An empty subtitle leaves the previous subtitle in place, while an empty title is
            // replaced by the none string.
            if (!t) subtitleView.setText(title);
            title = VpnClientService.getMessageTitle();

            if (title.length() == 0) t = true;
            else t = false;

            if (t) titleView.setText(R.string.none);
            else titleView.setText(title);
        }
        
        else {

            subtitleView.setText("");
            titleView.setText("");

            downloadChart.setData(null);
            uploadChart.setData(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // onCreateOptionsMenu adds items only when clientState is set, so the menu stays empty
        // until a profile is selected.
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_traffic, container, false);

        titleView = (TextView) v.findViewById(R.id.statsText);
        subtitleView = (TextView) v.findViewById(R.id.stateText);
        downloadChart = (DataChart) v.findViewById(R.id.chart_download);
        uploadChart = (DataChart) v.findViewById(R.id.chart_upload);

        downloadChart.setXText(getString(R.string.time));
        downloadChart.setYText(getString(R.string.download));
        uploadChart.setXText(getString(R.string.time));
        uploadChart.setYText(getString(R.string.upload));

        return v;
    }

    @Override
    public void onProfileSelected(VpnProfile profile) {}

    @Override
    public void onProfileSelectedWithType(VpnProfile profile, VpnConnection.State state) {
        updateView(state);
    }

    public static final KProperty[] delegatedProperties;

    static {
        // References for mBroadcastReceiver and mHandler, at indexes 0 and 1, as read by
        // getPresenter and getHandler.
        KProperty[] result = new KProperty[2];
        PropertyReference1Impl receiverReference = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(TrafficFragment.class),
                "mBroadcastReceiver", "getMBroadcastReceiver()Lunnamed/ConfigChangeReceiver;");
        Reflection.property1(receiverReference);
        result[0] = receiverReference;
        PropertyReference1Impl handlerReference = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(TrafficFragment.class), "mHandler", "getMHandler()Landroid/os/Handler;");
        Reflection.property1(handlerReference);
        result[1] = handlerReference;
        delegatedProperties = result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (clientState != null) {

            inflater.inflate(R.menu.traffic, menu);
            Context ctx = getContext();
            if (ctx == null) {
                throw null;
            }
            if (AppUtils.getDataUnit(ctx) == 0) menu.findItem(R.id.menu_unit_bytes).setChecked(true);
            else menu.findItem(R.id.menu_unit_bits).setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (clientState != null) {

            item.setChecked(true);

            switch (item.getItemId()) {

                case R.id.menu_unit_bits:
                    
                    uploadChart.setDataUnit(DataChart.DataUnit.BitsSec);
                    downloadChart.setDataUnit(DataChart.DataUnit.BitsSec);
                    
                    Context ctx = getContext();
                    if (ctx == null) {
                        throw null;
                    }
                    // Storing 1 for bits and 0 for bytes lets setSelection and onCreateOptionsMenu
                    // restore the choice later.
                    AppUtils.setDataUnit(ctx, 1);
                    
                    return true;

                case R.id.menu_unit_bytes:

                    uploadChart.setDataUnit(DataChart.DataUnit.BytesSec);
                    downloadChart.setDataUnit(DataChart.DataUnit.BytesSec);

                    Context ctx2 = getContext();
                    if (ctx2 == null) {
                        throw null;
                    }
                    AppUtils.setDataUnit(ctx2, 0);

                    return true;
                
                default:break;
            }
        }
        
        // Other items, and every item when no profile is selected, go to the superclass, but false
        // is returned whatever it answers.
        super.onOptionsItemSelected(item);
        return false;
    }

    public static final class HandlerFactory extends Lambda implements Function0 {

        public static final HandlerFactory INSTANCE;

        public HandlerFactory() {
            super(0);
        }

        @Override
        public Object invoke() {
            Handler h;
            h = new Handler();
            return h;
        }

        static {

            // One shared instance serves every fragment, since the factory holds no state.
            HandlerFactory v = new HandlerFactory();
            INSTANCE = v;
        }
    }
}
