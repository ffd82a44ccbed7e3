package me.vd.android.lib_router.task;

/** A job the router runs by name; its params come from the router URL's query. */
public abstract class BaseTask {

    protected TaskParam params;

    public BaseTask(TaskParam params) {
        this.params = params;
    }

    public void setParams(TaskParam params) {
        this.params = params;
    }

    public abstract void execute();
}
