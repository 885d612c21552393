package unnamed;

public final class TagClearAction extends LambdaBase implements ValueProvider {
  public final TagHolder tagHolder;

  public TagClearAction(TagHolder tagHolder) {
    super(0);
    this.tagHolder = tagHolder;
  }

  @Override
  public Object get2() {
    Object tag = tagHolder.view.getTag();
    // A tag of any other type is treated as no profile.
    if (!(tag instanceof VpnProfileDbItem)) {
      tag = null;
    }

    VpnProfileDbItem profile = (VpnProfileDbItem) tag;
    // Returns Unit after saving, or null when there was no profile.
    if (profile != null) {
      profile.save();
      return Unit.INSTANCE;
    } else {
      return null;
    }
  }
}
