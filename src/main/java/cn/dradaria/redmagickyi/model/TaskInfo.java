/*
 * Mutable task holder with a name, an integer priority and a done flag; fields start as null, 0
 * and false, and the setters do no checks.
 */
package cn.dradaria.redmagickyi.model;

public class TaskInfo {
    private String name;
    private int priority;
    private boolean done;

    public String getName() {
        return name;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isDone() {
        return done;
    }
}
