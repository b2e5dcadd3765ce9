/*
 * Holds one drawer row's fixed id, title and icon, plus mutable display state. Equality and
 * hashing use only the id. An item built with just an id therefore finds the matching row in a
 * list or set, whatever its other fields hold.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.umslibrary.model.LinkBean;

/**
 * A drawer row: the screen id it opens, its title and icon, and its state. Two items are equal
 * when their ids are, so lists are searched with freshly built items.
 */
public class SlideMenuItem {

    private final int id;
    private final int titleRes;
    private final int iconRes;
    private int subtitle;
    private int actionHint;
    private int groupId;
    private boolean checked;
    private boolean selected;
    private boolean enabled = true;
    private boolean featureEnabled = true;
    private LinkBean.Link link;

    public SlideMenuItem(int id, int titleRes, int iconRes) {
        this.id = id;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public int getId() {
        return id;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(int subtitle) {
        this.subtitle = subtitle;
    }

    public void setActionHint(int actionHint) {
        this.actionHint = actionHint;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * The divider the item is grouped under; 0 when none.
     */
    public int getDividerId() {
        return groupId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        // True only when both the item's own flag and the feature flag are true; both start true.
        return enabled && featureEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFeatureEnabled(boolean featureEnabled) {
        this.featureEnabled = featureEnabled;
    }

    public LinkBean.Link getLink() {
        return link;
    }

    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    @Override
    public boolean equals(Object o) {
        // Ignores every field but the id, so two items with the same id and different titles or
        // states are equal.
        return o instanceof SlideMenuItem && ((SlideMenuItem) o).id == id;
    }

    @Override
    public int hashCode() {
        // Uses the id itself, which keeps hashing consistent with equals.
        return id;
    }
}
