/*
 * Mutable holder for a width and height, a name, key and alias, and enabled, visible and locked
 * flags; it has accessors only and no checks, so unset strings stay null, sizes 0 and flags false.
 */
package cn.dradaria.redmagickyi.model;

public class DisplayState {
    /**
     * Width and height accept any int, negatives included; no unit or range is enforced here.
     */
    private int width;
    private int height;
    private String name;
    private boolean enabled;
    private boolean visible;
    private String key;
    private String alias;
    private boolean locked;

    public String getName() {
        return name;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getKey() {
        return key;
    }

    public String getAlias() {
        return alias;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isLocked() {
        return locked;
    }
}
