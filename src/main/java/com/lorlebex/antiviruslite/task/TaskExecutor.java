/*
 * Runs AppTasks on one shared cached thread pool, which creates threads as needed. runOnce looks
 * the task up by name in the task table first. A stored COMPLETE task only has its result reposted
 * as done, a stored RUNNING task is left alone, and only an unknown name is executed.
 */
package com.lorlebex.antiviruslite.task;

import com.lorlebex.antiviruslite.AntivirusApp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    ExecutorService executor = Executors.newCachedThreadPool();
    private static TaskExecutor instance;

    public static TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    private TaskExecutor() {

    }

    /**
     * For one shot event
     */
    public void runOnce(AppTask task) {
        AppTask taskFromDb = AntivirusApp.getDbManager().getTaskByName(task.taskName);
        if (taskFromDb != null) {
            if (taskFromDb.status == TaskStatus.COMPLETE) {
                task.result.setDone(true);
                taskFromDb.dispatchEvent(task.result);
            } else if (taskFromDb.status == TaskStatus.RUNNING) {

            }
        } else {
            executor.execute(task);
        }
    }

    /**
     * Runs the task without checking the task table.
     */
    public void submit(AppTask task) {
        executor.execute(task);

    }
}
