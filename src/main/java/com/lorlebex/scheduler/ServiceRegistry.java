/*
 * Holds a static registry instance together with its context and a class-keyed component map. init
 * stores whatever SingletonFactory.get returns for the given context.
 */
package com.lorlebex.scheduler;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceRegistry {

    private static ServiceRegistry instance;

    private Context context;

    /**
     * A ConcurrentHashMap allows access from several threads, but it rejects null keys and values.
     */
    private Map<Class<?>, Object> components = new ConcurrentHashMap<Class<?>, Object>();


    private static final SingletonFactory<ServiceRegistry> factory = new SingletonFactory<ServiceRegistry>() {
        @Override
        protected ServiceRegistry newInstance(Context context) {
            return new ServiceRegistry(context);
        }
    };

    /**
     * Initializes the shared service registry instance.
     *
     * @param context the application context
     */
    public static void init(Context context) {
        instance = factory.get(context);
    }

    private ServiceRegistry(Context context) {
        this.context = context;
    }


}
