/*
 * Certificate list click handler: casts the clicked item to certificate data, throwing on any
 * other type, and has the owning fragment show its delete dialog.
 */
package unnamed;

import it.valrevan.certutils.CertUtils;

public final class CertInfoClickListener<T> implements SelectionAdapter.ItemClickListener {
   public final CertificateListFragment owner;

   public CertInfoClickListener(CertificateListFragment owner) {
      this.owner = owner;
   }

   @Override
   public void onItemClick(Object item, int position) {
      CertUtils.CertificateData data = (CertUtils.CertificateData)item;
      CertificateListFragment.showDeleteDialogFor(this.owner, data);
   }
}
