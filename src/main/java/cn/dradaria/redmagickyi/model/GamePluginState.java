/*
 * Mutable state of a plugin entry for one game: a game string, label, description, the enabled,
 * checked and visible flags, and a compact string form.
 */
package cn.dradaria.redmagickyi.model;

public class GamePluginState {
    private String game;
    private boolean pluginEnabled;
    private boolean checked;
    private String description;
    private String label;
    private boolean visible;

    public String getGame() {
        return game;
    }

    public void setGame(String game) {
        this.game = game;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPluginEnabled(boolean pluginEnabled) {
        this.pluginEnabled = pluginEnabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isChecked() {
        return checked;
    }

    public String getLabel() {
        return label;
    }

    public boolean isPluginEnabled() {
        return pluginEnabled;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Prints only game, pluginEnabled under the key pluginEnable, and checked, for example
     * {game='x', pluginEnable=true, checked=false}; label, description and visible are left out.
     */
    @Override
    public String toString() {
        return "{" +
                "game='" + game + '\'' +
                ", pluginEnable=" + pluginEnabled +
                ", checked=" + checked +
                '}';
    }
}
