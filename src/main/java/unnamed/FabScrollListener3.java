/*
 * Hides the add and import actions of a StaticRoutesFragment when the list scrolls down and shows
 * them again when it scrolls up.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class FabScrollListener3 extends RecyclerView.OnScrollListener {
  public final StaticRoutesFragment fragment;

  public FabScrollListener3(StaticRoutesFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onScrolled(RecyclerView rv, int dx, int dy) {
    if (fragment.getAdapter().selectionMode) return;
    // A 2 pixel threshold ignores jitter: dy of 2 or -1 changes nothing, 5 hides the actions, -5
    // reveals them.
    if (dy > 2) {
      if (fragment.getAddButton() != null) fragment.getAddButton().hide();
      if (fragment.getImportButton() != null) fragment.getImportButton().setVisibility(View.GONE);
    } else if (dy < -2) {
      fragment.revealActions();
    }
  }
}
