/*
 * Click listener whose two kinds make the same call. It looks up the edit activity of the owning
 * CertificateListFragment and opens that activity's file picker, titled with the
 * import_certificate string.
 */
package unnamed;

import android.view.View;

/**
 * kind 0 serves the bottom button and kind 1 the floating button. Both open the import-certificate
 * picker with false as the second argument. owner must be a CertificateListFragment, or the cast
 * fails on click.
 */
final class CertImportClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    @Override
    public final void onClick(View view) {
        int i = kind;
        if (i != 0) {
            // Any other kind throws a NullPointerException when clicked.
            if (i != 1) {
                throw null;
            }
            // The key tab's browse button passes true, while this call leaves that option off.
            CertificateListFragment.editActivityOf((CertificateListFragment) owner)
                    .pickFile(((CertificateListFragment) owner).getString(R.string.import_certificate), false);
            return;
        }
        CertificateListFragment.editActivityOf((CertificateListFragment) owner)
                .pickFile(((CertificateListFragment) owner).getString(R.string.import_certificate), false);
    }

    public CertImportClickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }
}
