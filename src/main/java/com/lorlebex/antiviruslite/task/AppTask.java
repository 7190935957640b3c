/*
 * Base for background jobs: subclasses override run and post their result event through
 * dispatchEvent to the default EventBus.
 */
package com.lorlebex.antiviruslite.task;

import android.util.Log;

import org.greenrobot.eventbus.EventBus;

public class AppTask implements Runnable {
    /**
     * Starts as RUNNING; subclasses set COMPLETE when done.
     */
    public TaskStatus status = TaskStatus.RUNNING;
    public NamedEvent result;
    public String taskName;
    public int priority;
    public long timestamp;

    @Override
    public void run() {
        Log.e("DefaultTask", "Please implement your own code");
    }

    protected void dispatchEvent(TaskEvent event) {
        EventBus.getDefault().post(event);
    }
}
