/*
 * Saves the VpnProfileDbItem stored as the holder view's tag and returns Unit; a missing tag, or a
 * tag of another type, returns null without saving.
 */
package unnamed;

import kotlin.jvm.internal.Lambda;

public final class TagClearAction extends Lambda implements ValueProvider {
  public final SelectionAdapter.SelectionHolder tagHolder;

  public TagClearAction(SelectionAdapter.SelectionHolder tagHolder) {
    super(0);
    this.tagHolder = tagHolder;
  }

  @Override
  public Object get() {
    Object tag = tagHolder.view.getTag();
    if (!(tag instanceof VpnProfileDbItem)) {
      tag = null;
    }

    VpnProfileDbItem profile = (VpnProfileDbItem) tag;
    if (profile != null) {
      profile.save();
      return Unit.INSTANCE;
    } else {
      return null;
    }
  }
}
