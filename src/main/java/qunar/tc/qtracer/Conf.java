/*
 * Wraps a string map as it was passed, without copying it, and reads keys from it; getString
 * returns the caller's default when a key is absent or maps to null.
 */
package qunar.tc.qtracer;

import java.util.Map;

public class Conf {
    private final Map<String, String> map;

    private Conf(Map<String, String> map) {
        this.map = map;
    }

    public static Conf fromMap(Map<String, String> map) {
        return new Conf(map);
    }

    public String getString(String key, String defaultValue) {
        String value = map.get(key);
        return value == null ? defaultValue : value;
    }
}
