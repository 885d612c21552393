/*
 * Shows the text CertUtils.getHashedValue derives from a certificate, inside a tab of
 * EditCertificatesActivity, and hides the placeholder once a certificate is present. The
 * certificate comes from setCertificates, which takes the first one in a bundle. Failing that, if
 * nothing is selected by the time the activity is created, it comes from the activity's
 * getFirstCert. The browse button asks the host activity to open a file picker. The instance is
 * retained across configuration changes, so selectedCert outlives the views, which are rebuilt in
 * onCreateView and refilled in onActivityCreated.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import it.valrevan.certutils.CertUtils;
import it.valrevan.edit.EditCertificatesActivity;

import java.util.HashMap;

public final class CertificateFragment extends Fragment implements EditCertificatesActivity.TabContent {

    public CertUtils.CertificateData selectedCert;

    public TextView certificateView;

    public TextView placeholder;

    public HashMap viewCache;

    @Override
    public void setCertificates(CertUtils.CertificateBundle bundle) {

        // An empty bundle leaves the current selection, the text and the placeholder as they were.
        // Otherwise only the first certificate is shown, and the rest of the bundle is ignored.
        if (! bundle.getCertificates().isEmpty()) {

            this.selectedCert = bundle.getCertificates().get(0);
            // certificateView and placeholder are assigned in onCreateView, so this call needs the
            // view to exist already.
            final String b64Der = CertUtils.getHashedValue(this.selectedCert.getData());
            this.certificateView.setText(b64Der);
            this.placeholder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps selectedCert when the activity is recreated. onActivityCreated
        // then writes it into the new views without asking the activity again.
        this.setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity is asked only when nothing is selected yet, whether from setCertificates or
        // from a retained instance. If getFirstCert also returns null, the text stays unset and
        // the placeholder stays visible.
        if (this.selectedCert == null) {

            FragmentActivity host = this.getActivity();
            if (!(host instanceof EditCertificatesActivity)) {
                host = null;
            }

            EditCertificatesActivity activity = (EditCertificatesActivity)host;
            this.selectedCert = activity.getFirstCert();
        }

        // On this path the placeholder is hidden as well, matching setCertificates.
        if (this.selectedCert != null) {
            TextView b64View = this.certificateView;
            String text = CertUtils.getHashedValue(selectedCert.getData());
            b64View.setText(text);
            this.placeholder.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View fragmentLayout = inflater.inflate(R.layout.certificate_data, container, false);

        this.placeholder = (TextView) fragmentLayout.findViewById(R.id.vPlaceholderText);
        this.certificateView = (TextView) fragmentLayout.findViewById(R.id.vCertificateView);
        fragmentLayout.findViewById(R.id.bBrowse).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The host is looked up at click time rather than captured, so the click reaches
                // whichever activity currently hosts the retained fragment.
                FragmentActivity host = CertificateFragment.this.getActivity();
                if (!(host instanceof EditCertificatesActivity)) {
                    host = null;
                }

                EditCertificatesActivity activity = (EditCertificatesActivity)host;

                activity.pickFile(CertificateFragment.this.getString(R.string.pick_file), true);
            }
        });

        return fragmentLayout;
    }

    @Override
    public void refresh() {
    }

}
