package qunar.tc.qconfig.client;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Stand-in for Qunar's config client (QConfig), which no registry serves.
 * Serves .properties files from the classpath: "file" for the app's own config, "group/file" for another group's.
 * load(Map) publishes a new version of a file, as the config server would, and hands it to the listeners.
 */
public class MapConfig {
    private static final ConcurrentMap<String, MapConfig> CONFIGS = new ConcurrentHashMap<String, MapConfig>();

    private final String name;
    private final List<Configuration.ConfigListener<Map<String, String>>> listeners =
            new ArrayList<Configuration.ConfigListener<Map<String, String>>>();
    private volatile Map<String, String> current;

    private MapConfig(String name) {
        this.name = name;
        this.current = read(name);
    }

    public static MapConfig get(String file) {
        return of(file);
    }

    public static MapConfig get(String group, String file, Feature feature) {
        return of(group + "/" + file);
    }

    private static MapConfig of(String name) {
        MapConfig config = CONFIGS.get(name);
        if (config == null) {
            CONFIGS.putIfAbsent(name, new MapConfig(name));
            config = CONFIGS.get(name);
        }
        return config;
    }

    /**
     * @throws IllegalStateException when the file does not exist
     */
    public Map<String, String> asMap() {
        Map<String, String> map = current;
        if (map == null) {
            throw new IllegalStateException("config file not found: " + name);
        }
        return map;
    }

    public synchronized void addListener(Configuration.ConfigListener<Map<String, String>> listener) {
        listeners.add(listener);
        if (current != null) {
            listener.onLoad(current);
        }
    }

    public synchronized void load(Map<String, String> data) {
        current = ImmutableMap.copyOf(data);
        for (Configuration.ConfigListener<Map<String, String>> listener : listeners) {
            listener.onLoad(current);
        }
    }

    private static Map<String, String> read(String name) {
        try (InputStream in = MapConfig.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            Properties properties = new Properties();
            properties.load(in);
            return ImmutableMap.copyOf(Maps.fromProperties(properties));
        } catch (IOException e) {
            throw new IllegalStateException("can not read config file " + name, e);
        }
    }
}
