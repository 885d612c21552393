/*
 * Shows the hosting edit activity's certificates in a RecyclerView with a selectable adapter, plus
 * an add control: a floating button or a bottom button, depending on an app setting. onCreateView
 * inflates the layout, picks the add control and builds the adapter once. The adapter is filled
 * with the activity's extra or chain certificates, depending on showExpired. It then wires the
 * layout manager, dividers, scroll, click and selection callbacks. The instance is retained, so
 * the adapter outlives each view. setCertificates replaces the adapter's rows, and refresh posts a
 * delayed relayout through a lazily created main-thread handler.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.valrevan.certutils.CertUtils;
import it.valrevan.edit.EditCertificateListFragment$setupRecyclerView$layoutManager$1;
import it.valrevan.edit.EditCertificatesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * A Fragment showing a list of certificates.
 */
public final class CertificateListFragment extends Fragment implements EditCertificatesActivity.TabContent {
    // Metadata of the lazily created handler property
    public static final KProperty[] delegatedProperties;
    public CoordinatorLayout coordinatorLayout;
    public TextView emptyView;
    public RecyclerView recyclerView;
    public FloatingActionButton fab;
    public Button addButton;
    /**
     * Created only on the first onCreateView; because the fragment is retained, later views reuse
     * this adapter and its rows.
     */
    public CertificateAdapter adapter;
    /**
     * Read only when the adapter is first built, to choose between the activity's extra and chain
     * certificates.
     */
    public boolean showExpired;
    public HashMap viewCache;
    /**
     * The Handler is created on the first getValue call through MainHandlerFactory, so each
     * fragment holds one handler on the main looper.
     */
    public final Lazy mainHandler = LazyKt.lazy((Function0) MainHandlerFactory.INSTANCE);

    static {
        // One entry, matching the single lazily delegated handler property; refresh reads index 0.
        KProperty[] properties = new KProperty[1];
        PropertyReference1Impl property = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(CertificateListFragment.class), "mHandler", "getMHandler()Landroid/os/Handler;");
        Reflection.property1(property);
        properties[0] = property;
        delegatedProperties = properties;
    }

    /**
     * Uses the floating button when one was looked up, and otherwise the bottom button; each
     * onCreateView call assigns only one of the two.
     */
    public static final void showAddControl(CertificateListFragment fragment) {
        FloatingActionButton fab = fragment.fab;
        if (fab != null) {
            fab.show();
        } else {
            Button addButton = fragment.addButton;
            if (addButton != null) {
                addButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setCertificates(CertUtils.CertificateBundle bundle) {
        // The adapter's existing item list is cleared and refilled in place rather than replaced,
        // then the whole list is redrawn.
        CertificateAdapter target = this.adapter;
        List<CertUtils.CertificateData> certificates = bundle.getCertificates();
        target.items.clear();
        for (Object o : certificates) {
            ((ArrayList) target.items).add(o);
        }
        target.notifyDataSetChanged();
        // Hides the placeholder once the new bundle holds at least one certificate.
        if (!this.adapter.isEmpty()) {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops view lookups cached for the destroyed view so they are not reused after the next
        // onCreateView.
        HashMap viewCache = this.viewCache;
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public void refresh() {
        // The relayout runs 200 ms later on the main thread, after other queued UI work. The
        // runnable reads coordinatorLayout when it runs, not when it is posted.
        Lazy mainHandler = this.mainHandler;
        KProperty property = delegatedProperties[0];
        ((Handler) mainHandler.getValue()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                CertificateListFragment.this.coordinatorLayout.requestLayout();
            }
        }, 200L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinator_layout);
        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.item_list);
        Context context = getContext();
        // A fragment that is not attached has no context, so this throws a NullPointerException.
        if (context == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        // The setting picks the control: the bottom button gets a CertImportClickListener built
        // with 0, and the floating button one built with 1.
        if (AppUtils.isHideFloatingButtons(context)) {
            addButton = (Button) rootView.findViewById(R.id.bottom_button);
            Button button = addButton;
            if (button != null) {
                button.setVisibility(View.VISIBLE);
            }
            Button clickableButton = addButton;
            if (clickableButton != null) {
                clickableButton.setOnClickListener(new CertImportClickListener(0, this));
            }
        } else {
            this.fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            FloatingActionButton fab = this.fab;
            if (fab != null) {
                fab.show();
            }
            ImageButton clickableFab = this.fab;
            if (clickableFab != null) {
                clickableFab.setOnClickListener(new CertImportClickListener(1, this));
            }
        }
        // Runs only the first time; with a retained instance, recreated views keep the same rows
        // and selection state.
        if (this.adapter == null) {
            this.adapter = new CertificateAdapter();
            SelectionAdapter target;
            ArrayList<CertUtils.CertificateData> list;
            if (showExpired) {
                target = this.adapter;
                list = getEditActivity().getExtraCerts();
            } else {
                target = this.adapter;
                list = getEditActivity().getChainCerts();
            }
            target.setItems(list);
        }
        // A new layout manager is created every time, since each onCreateView call produces a new
        // RecyclerView.
        EditCertificateListFragment$setupRecyclerView$layoutManager$1 layoutManager = new EditCertificateListFragment$setupRecyclerView$layoutManager$1(this,
                getContext());
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(layoutManager);
        RecyclerView listView = this.recyclerView;
        // Orientation 1 is DividerItemDecoration.VERTICAL, which draws a line between stacked
        // rows.
        listView.addItemDecoration(new DividerItemDecoration(listView.getContext(), 1));
        this.recyclerView.addOnScrollListener(new RecyclerScrollListener(this));
        // Row clicks go back to this fragment through CertInfoClickListener.
        this.adapter.clickListener = new CertInfoClickListener<>(this);
        this.adapter.attachToRecyclerView(this.recyclerView);
        SelectionAdapter selectionAdapter = this.adapter;
        RecyclerView attachedView = this.recyclerView;
        SelectionCallback callback = new SelectionCallback(this);
        // The adapter's recyclerView and callback fields are set directly after attaching, so
        // selection changes reach SelectionCallback for this fragment.
        selectionAdapter.recyclerView = attachedView;
        selectionAdapter.callback = callback;
        return rootView;
    }

    /**
     * The dialog text is the hashed value of the certificate's raw data, shown in a monospace
     * font. The dialog is shown with tag "MDF" on the parent fragment manager.
     */
    public final void showDeleteDialogFor(CertUtils.CertificateData data) {
        String message = CertUtils.getHashedValue(data.getData());
        String title = getString(R.string.confirm_deletion);
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.monospaceMessage = true;
        dialog.listener = null;
        FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        dialog.show(fragmentManager, "MDF");
    }

    /**
     * Static bridge that lets other classes reach the hosting activity through a fragment
     * reference.
     */
    public static final EditCertificatesActivity editActivityOf(CertificateListFragment fragment) {
        return fragment.getEditActivity();
    }

    public static final void showDeleteDialogFor(CertificateListFragment fragment, CertUtils.CertificateData data) {
        fragment.showDeleteDialogFor(data);
    }

    /**
     * Throws a NullPointerException when the fragment is detached or its host is not an
     * EditCertificatesActivity.
     */
    public final EditCertificatesActivity getEditActivity() {
        Context context = getContext();
        EditCertificatesActivity activity = (EditCertificatesActivity) (!(context instanceof EditCertificatesActivity)
                ? null : context);
        if (activity == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        return activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the adapter, showExpired and the handler across configuration changes; only the
        // views are rebuilt.
        setRetainInstance(true);
    }

    /**
     * Lists CertificateData items; the selection behaviour comes from SelectionAdapter and each
     * row shows a common name.
     */
    public final class CertificateAdapter extends SelectionAdapter<CertUtils.CertificateData> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = ViewUtils2.inflateLayout(parent, R.layout.item_cert, parent, false);
            return new CertificateViewHolder(view);
        }

        public final class CertificateViewHolder extends SelectionAdapter<CertUtils.CertificateData>.SelectionHolder {
            public final TextView textView;

            @Override
            public void bindView() {
                // item is the certificate bound to this holder by SelectionAdapter.
                textView.setText(((CertUtils.CertificateData) item).getCommonName());
            }

            public CertificateViewHolder(View view) {
                super(view);
                // The title view is looked up once per holder and reused on each bind.
                textView = (TextView) view.findViewById(R.id.title);
            }
        }
    }
}
