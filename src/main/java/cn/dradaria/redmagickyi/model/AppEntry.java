/*
 * Mutable record of one app list item: label, package name, URL, category, icon, selected and
 * pinned flags, and a type fixed at construction. Other fields are filled through setters after
 * creation and start as null or false.
 */
package cn.dradaria.redmagickyi.model;

import android.graphics.drawable.Drawable;

public class AppEntry {
    private String label;
    private String packageName;
    private String url;
    private String category;
    private boolean selected;
    private Drawable icon;
    private boolean pinned = false;
    private int type;

    public AppEntry(int type){
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getLabel() {
        return label;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getCategory() {
        return category;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * True when a category is set, or for types 3 and 4 even without one; for example, type 1 with
     * a null category gives false, while type 3 with a null category gives true.
     */
    public boolean hasValidCategory() {
        if (category == null && type!=3 && type != 4) {
            return false;
        }
        return true;
    }

    public boolean isPinned() {
        return pinned;
    }
}
