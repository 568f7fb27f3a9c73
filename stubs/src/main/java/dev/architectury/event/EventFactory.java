// Stand-in for Architectury API: written from galroro's call sites.
package dev.architectury.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

/**
 * Makes {@link Event}s for a listener interface T with one abstract method. Call with no arguments:
 * {@code Event<MyListener> E = EventFactory.createLoop();} (the empty varargs array carries T's class).
 */
public final class EventFactory {
    private EventFactory() {}

    /** The invoker calls every listener in registration order and returns null. */
    @SafeVarargs
    public static <T> Event<T> createLoop(T... typeGetter) {
        return create(componentType(typeGetter), (listeners, call) -> {
            for (T listener : listeners) call.apply(listener);
            return null;
        });
    }

    /** The invoker calls listeners in order until one interrupts, and returns that result (else pass). */
    @SafeVarargs
    public static <T> Event<T> createEventResult(T... typeGetter) {
        return create(componentType(typeGetter), (listeners, call) -> {
            for (T listener : listeners) {
                EventResult result = (EventResult) call.apply(listener);
                if (result != null && result.interruptsFurtherEvaluation()) return result;
            }
            return EventResult.pass();
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> componentType(T[] typeGetter) {
        // A non-empty array throws IllegalArgumentException in this stub, unlike Architectury,
        // which throws IllegalStateException.
        if (typeGetter.length != 0) throw new IllegalArgumentException("Call without arguments");
        return (Class<T>) typeGetter.getClass().getComponentType();
    }

    private interface Call<T> { Object apply(T listener); }

    private static <T> Event<T> create(Class<T> type, BiFunction<List<T>, Call<T>, Object> run) {
        List<T> listeners = new CopyOnWriteArrayList<>();
        T invoker = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args, type);
            return run.apply(listeners, listener -> invoke(method, listener, args));
        }));
        return new Event<>() {
            public T invoker() { return invoker; }
            public void register(T listener) { listeners.add(listener); }
            public void unregister(T listener) { listeners.remove(listener); }
            public boolean isRegistered(T listener) { return listeners.contains(listener); }
            public void clearListeners() { listeners.clear(); }
        };
    }

    private static Object invoke(Method method, Object listener, Object[] args) {
        try {
            return method.invoke(listener, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object objectMethod(Object proxy, Method method, Object[] args, Class<?> type) {
        return switch (method.getName()) {
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            default -> "Invoker[" + type.getName() + "]";
        };
    }
}
