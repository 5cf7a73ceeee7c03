package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class BusRegistry {
    private static final DefaultBus defaultBus = new DefaultBus();
    private static List<Object> registeredObjects = new ArrayList<>();

    public static void post(Object event) {
        defaultBus.post(event);
    }

    public static boolean register(Object object) {
        if (registeredObjects.contains(object))
            return false;
        registeredObjects.add(object);
        EventBus bus = defaultBus;
        if (object == null)
            throw new NullPointerException("Object to register must not be null.");
        bus.enforcer.enforce(bus);

        Map<Class<?>, EventProducer> foundProducers = bus.handlerFinder.findAllProducers(object);
        for (Class<?> type : foundProducers.keySet()) {
            EventProducer producer = foundProducers.get(type);
            EventProducer previousProducer = bus.producersByType.putIfAbsent(type, producer);
            if (previousProducer != null)
                throw new IllegalArgumentException("Producer method for type " + type + " found on type "
                        + producer.target.getClass() + ", but already registered by type "
                        + previousProducer.target.getClass() + ".");
            Set<EventHandler> handlers = bus.handlersByType.get(type);
            if (handlers != null && !handlers.isEmpty()) {
                for (EventHandler handler : handlers)
                    EventBus.dispatchProducerResultToHandler(handler, producer);
            }
        }

        Map<Class<?>, Set<EventHandler>> foundHandlers = bus.handlerFinder.findAllSubscribers(object);
        for (Class<?> type : foundHandlers.keySet()) {
            Set<EventHandler> handlers = bus.handlersByType.get(type);
            if (handlers == null) {
                handlers = new CopyOnWriteArraySet<>();
                Set<EventHandler> existingHandlers = bus.handlersByType.putIfAbsent(type, handlers);
                if (existingHandlers != null)
                    handlers = existingHandlers;
            }
            if (!handlers.addAll(foundHandlers.get(type)))
                throw new IllegalArgumentException("Object already registered.");
        }

        // Deliver the current value of any valid producer to the newly registered handlers.
        for (Map.Entry<Class<?>, Set<EventHandler>> entry : foundHandlers.entrySet()) {
            Class<?> type = entry.getKey();
            EventProducer producer = bus.producersByType.get(type);
            if (producer != null && producer.valid) {
                for (EventHandler handler : entry.getValue()) {
                    if (!producer.valid)
                        break;
                    if (handler.valid)
                        EventBus.dispatchProducerResultToHandler(handler, producer);
                }
            }
        }
        return true;
    }

    public static boolean unregister(Object object) {
        if (!registeredObjects.remove(object))
            return false;
        EventBus bus = defaultBus;
        if (object == null)
            throw new NullPointerException("Object to unregister must not be null.");
        bus.enforcer.enforce(bus);

        for (Map.Entry<Class<?>, EventProducer> entry : bus.handlerFinder.findAllProducers(object).entrySet()) {
            Class<?> key = entry.getKey();
            EventProducer producer = bus.producersByType.get(key);
            EventProducer value = entry.getValue();
            if (value == null || !value.equals(producer))
                throw new IllegalArgumentException("Missing event producer for an annotated method. Is "
                        + object.getClass() + " registered?");
            bus.producersByType.remove(key).valid = false;
        }

        for (Map.Entry<Class<?>, Set<EventHandler>> entry : bus.handlerFinder.findAllSubscribers(object).entrySet()) {
            Set<EventHandler> currentHandlers = bus.getHandlersForEventType(entry.getKey());
            Collection<EventHandler> listenerHandlers = entry.getValue();
            if (currentHandlers == null || !currentHandlers.containsAll(listenerHandlers))
                throw new IllegalArgumentException("Missing event handler for an annotated method. Is "
                        + object.getClass() + " registered?");
            for (EventHandler handler : currentHandlers) {
                if (listenerHandlers.contains(handler))
                    handler.valid = false;
            }
            currentHandlers.removeAll(listenerHandlers);
        }
        return true;
    }
}
