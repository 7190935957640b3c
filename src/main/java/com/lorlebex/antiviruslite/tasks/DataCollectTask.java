/*
 * Builds one log event from an event type and, when run as a wakeful task, posts the collected
 * events through PackageUtils and reports the outcome to listeners through the inherited result.
 */
package com.lorlebex.antiviruslite.tasks;

import android.util.Log;

import com.lorlebex.antiviruslite.task.EventType;
import com.lorlebex.antiviruslite.task.TaskEvent;
import com.lorlebex.antiviruslite.task.WakefulTask;
import com.lorlebex.antiviruslite.util.PackageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataCollectTask extends WakefulTask {

    List<TaskEvent> events = new ArrayList<>();

    public DataCollectTask(EventType eventType) {
        this.taskName = "DataCollectTask";
        try {
            // getEvent yields a class that is created through its no-argument constructor; if that
            // fails, the trace is printed and events stays empty, so doWork posts an empty list.
            events.add(eventType.getEvent().newInstance());
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void doWork() {
        Log.d("AV", "Posting EventLog ..." + Arrays.toString(events.toArray()));
        String outcome = PackageUtils.postLogEvents(events);
        // The outcome reaches listeners through the result's name: "success" when the server
        // answered success, null otherwise.
        result.setName(outcome);
        result.setDone(true);
        dispatchEvent(result);

    }
}
