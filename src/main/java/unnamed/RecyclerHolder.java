/*
 * Keeps a reference to a SwipeHelper while implementing RecyclerView.i.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerHolder implements RecyclerView.i {

    public final SwipeHelper owner;

    public RecyclerHolder(SwipeHelper swipeHelper) {
        this.owner = swipeHelper;
    }
}
