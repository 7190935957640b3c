package com.lorlebex.scheduler;

import android.content.Context;

/**
 * Creates its instance on the first get and hands the same one out afterwards.
 */
public abstract class SingletonFactory<T> {

    private T instance;

    protected abstract T newInstance(Context context);

    public synchronized T get(Context context) {
        if (instance == null) {
            instance = newInstance(context);
        }
        return instance;
    }
}
