// Stand-in for Fabric's Event: keeps its listeners in order; the invoker calls them all.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final List<T> listeners = new ArrayList<>();

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /**
     * Builds a new invoker on each invoker() call, while Fabric caches it and also has listener
     * phases.
     */
    @SuppressWarnings("unchecked")
    public T invoker() {
        T[] array = (T[]) Array.newInstance(type, listeners.size());
        return invokerFactory.apply(listeners.toArray(array));
    }
}
