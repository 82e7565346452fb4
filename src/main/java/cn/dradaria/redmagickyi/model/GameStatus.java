/*
 * Holds a game's name, a running flag that starts false, and a progress value with no range check.
 */
package cn.dradaria.redmagickyi.model;

public class GameStatus {
    private String gameName;
    private boolean running = false;
    /**
     * Package-private, so code in the same package can change progress without the setter.
     */
    int progress;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int value) {
        this.progress = value;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    public String getGameName() {
        return gameName;
    }
}
