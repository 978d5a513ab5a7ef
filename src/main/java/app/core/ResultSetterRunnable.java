/*
 * Runnable that, when run, passes Boolean.TRUE to the SettingsCallback it was built with; the task
 * id picks a branch, and both branches make that same call.
 */
package app.core;

public final class ResultSetterRunnable implements Runnable {
    public final int taskId;

    public final SettingsCallback owner;

    public ResultSetterRunnable(SettingsCallback settingsCallback, int i) {
        this.taskId = i;
        this.owner = settingsCallback;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                this.owner.invoke(Boolean.TRUE);
                return;
            default:
                this.owner.invoke(Boolean.TRUE);
                return;
        }
    }
}
