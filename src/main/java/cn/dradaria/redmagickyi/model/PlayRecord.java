/*
 * Record of one play with an id, rank, title and duration fixed by the constructor; finished and
 * score are set later and start as false and 0.
 */
package cn.dradaria.redmagickyi.model;

public class PlayRecord {

    private int id;
    private boolean finished;
    private int score;
    private String title;
    private float duration;
    private int rank;
    public PlayRecord(int id, int rank, String title, float duration) {
        this.id = id;
        this.title = title;
        this.duration = duration;
        this.rank = rank;
    }

    public int getId(){
        return id;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getTitle() {
        return title;
    }

    public float getDuration() {
        return duration;
    }

    /**
     * Scales the duration by 1000 and truncates toward zero, so 2.5 gives 2500 and 1.0009 gives
     * 1000.
     */
    public int getDurationMillis() {
        return (int)(getDuration() * 1000);
    }

    public boolean isFinished() {
        return finished;
    }

    public int getScore() {
        return score;
    }
}
