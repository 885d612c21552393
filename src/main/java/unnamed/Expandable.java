/*
 * Contract for an item whose state can be set, queried and switched between expanded and
 * collapsed.
 */
package unnamed;

public interface Expandable {
    void setExpanded(boolean expanded);

    boolean isExpanded();

    void collapse();

    boolean isCollapsed();

    void expand();
}
