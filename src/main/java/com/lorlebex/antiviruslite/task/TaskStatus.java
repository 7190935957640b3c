/*
 * Life-cycle states a task keeps in its status field and in the task table.
 */
package com.lorlebex.antiviruslite.task;

public enum TaskStatus {
    RUNNING, COMPLETE
}
