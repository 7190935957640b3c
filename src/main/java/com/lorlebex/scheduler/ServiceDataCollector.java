/*
 * A background service that reads an "event_name" extra and maps it to an EventType. It then gives
 * the shared TaskExecutor a DataCollectTask, carrying a new TextEvent as its result holder, to run
 * once. The wake lock is handled by the base class.
 */
package com.lorlebex.scheduler;

import android.content.Intent;
import android.util.Log;

import com.lorlebex.antiviruslite.task.EventType;
import com.lorlebex.antiviruslite.task.NamedEvent;
import com.lorlebex.antiviruslite.task.TaskExecutor;
import com.lorlebex.antiviruslite.tasks.DataCollectTask;
import com.lorlebex.antiviruslite.tasks.TextEvent;

public class ServiceDataCollector extends WakefullIntentService {

    private NamedEvent event;

    public ServiceDataCollector() {
        super("ServiceDataCollector");
    }

    @Override
    public String getServiceName() {
        return "ServiceDataCollector";
    }

    @Override
    public void processIntent(Intent intent) {
        String eventTypeString = intent.getStringExtra("event_name");

        Log.d("AV", "Data collector service : " + eventTypeString);

        if (eventTypeString != null) {
            // valueOf throws IllegalArgumentException when the string matches no constant, and
            // that exception is not caught here.
            EventType type = EventType.valueOf(eventTypeString);
            Log.d("AV", "EventType = " + type.getEventName() );
            DataCollectTask dataCollectionTask = new DataCollectTask(type);
            event = new TextEvent("DataCollectEvent");
            // A fresh TextEvent is made for each intent, and the task receives it through its
            // public result field.
            dataCollectionTask.result = event;
            TaskExecutor.getInstance().runOnce(dataCollectionTask);
        } else {
            stopSelf();
        }
    }
}
