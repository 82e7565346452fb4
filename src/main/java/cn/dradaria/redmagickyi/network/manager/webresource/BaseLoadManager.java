/*
 * Base for managers chained in a tree. cancel() sets isCanceled and cascades it to every child.
 * load() clears the flag, and subclasses call it first. next() calls load() on each child, and
 * subclasses call it to hand on control.
 */
package cn.dradaria.redmagickyi.network.manager.webresource;

public abstract class BaseLoadManager {
    /**
     * Null only if null is passed explicitly; both loops check for it.
     */
    private BaseLoadManager[] managers;
    protected volatile boolean isCanceled;

    public BaseLoadManager(BaseLoadManager... managers) {
        this.managers = managers;
    }

    public void cancel() {
        isCanceled = true;
        if (managers != null) {
            for (BaseLoadManager manager : managers) {
                manager.cancel();
            }
        }
    }

    public void load() {
        isCanceled = false;
    }

    protected void next() {
        if (managers != null) {
            for (BaseLoadManager manager : managers) {
                manager.load();
            }
        }
    }
}
