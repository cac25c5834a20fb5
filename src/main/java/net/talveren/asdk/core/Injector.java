package net.talveren.asdk.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.analytics.performance.IPerformanceManager;
import net.talveren.asdk.core.analytics.performance.PerformanceManager;
import net.talveren.asdk.core.auth.IAuthorizer;

/**
 * Hands out one instance per requested type. Interfaces are bound to their implementation; a
 * class with a (Context) constructor gets the application context, any other its no-arg one.
 * The instances belong to the application context they were made under.
 */
public class Injector {
    private static final Map<Class<?>, Class<?>> sBindings = new HashMap<Class<?>, Class<?>>();
    private static final Map<Class<?>, Object> sInstances = new HashMap<Class<?>, Object>();
    private static Context sContext;

    static {
        sBindings.put(IAuthorizer.class, Authorizer.class);
        sBindings.put(IPerformanceManager.class, PerformanceManager.class);
    }

    public static synchronized <T> T getInstance(Class<T> type) {
        Context context = Core.getInstance().getContext();
        if (context != sContext) {
            sInstances.clear();
            sContext = context;
        }
        Object instance = sInstances.get(type);
        if (instance == null) {
            Class<?> impl = sBindings.containsKey(type) ? sBindings.get(type) : type;
            try {
                try {
                    instance = impl.getConstructor(Context.class).newInstance(context);
                } catch (NoSuchMethodException e) {
                    instance = impl.getConstructor().newInstance();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make " + impl.getName(), e);
            }
            sInstances.put(type, instance);
        }
        return type.cast(instance);
    }
}
