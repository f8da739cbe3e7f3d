// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection: nested maps read and written
// by dotted paths, in the order of the file.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> values;
    private ConfigurationSection defaults;

    protected ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    /** Values missing here are read from the defaults when no default is given to the getter. */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    /**
     * An empty path finds nothing here and gives the default, unlike Paper, which returns the
     * section itself for an empty path.
     */
    public Object get(String path, Object def) {
        Map<String, Object> map = values;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(map.get(parts[i]) instanceof Map<?, ?> child)) {
                return def;
            }
            map = asStringMap(child);
        }
        Object value = map.get(parts[parts.length - 1]);
        return value != null ? value : def;
    }

    public Object get(String path) {
        return get(path, defaults != null ? defaults.get(path) : null);
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    /** Scalars in the list as text; a missing path gives an empty list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null && !(item instanceof Map) && !(item instanceof List)) {
                    result.add(item.toString());
                }
            }
        }
        return result;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(asStringMap(map)) : null;
    }

    /**
     * The deep flag is ignored and only this section's own keys come back, unlike Paper, which
     * with deep set to true also lists every nested key by its full dotted path.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public void set(String path, Object value) {
        Map<String, Object> map = values;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = map.get(parts[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                map.put(parts[i], child);
            }
            map = asStringMap((Map<?, ?>) child);
        }
        if (value == null) {
            map.remove(parts[parts.length - 1]);
        } else {
            map.put(parts[parts.length - 1], value);
        }
    }

    /** YAML keys such as role ids may load as numbers; paths always name them as text. */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> asStringMap(Map<?, ?> map) {
        if (map.keySet().stream().allMatch(k -> k instanceof String)) {
            return (Map<String, Object>) map;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((k, v) -> copy.put(String.valueOf(k), v));
        ((Map<Object, Object>) map).clear();
        ((Map<Object, Object>) map).putAll(copy);
        return (Map<String, Object>) map;
    }
}
