// Stand-in for Paper's org.bukkit.plugin.ServicesManager: services by their type.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One provider per type here; Paper ranks several by priority.
 */
public class ServicesManager {
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider) {
        services.put(service, provider);
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        T provider = (T) services.get(service);
        return provider == null ? null : new RegisteredServiceProvider<>(provider);
    }
}
