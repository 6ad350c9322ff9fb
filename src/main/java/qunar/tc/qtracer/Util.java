/*
 * Static helpers that resolve process identity and parse config strings with defaults. PID,
 * appName and the host address are computed once at class load. The host name and getAppName go
 * through the server management service on every call.
 */
package qunar.tc.qtracer;

import com.google.common.primitives.Ints;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;

import qunar.AppConfig;
import qunar.ServiceFinder;
import qunar.management.ServerManagement;

public class Util {
    /**
     * The runtime name is commonly "pid@host", so the part before '@' is taken as the pid.
     */
    public static final String PID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];

    public static final String appName = getAppName();

    /**
     * Resolved once; any failure to resolve falls back to the loopback address.
     */
    private static final String localHostAddress = resolveLocalHostAddress();

    public static String getAppName() {
        return appConfig().getName();
    }

    public static String getLocalHostName() {
        return appConfig().getServer().getHostname();
    }

    public static String getLocalHostAddress() {
        return localHostAddress;
    }

    /**
     * Trims before parsing, so " 42 " gives 42, while null, blank or non-numeric text such as "4x"
     * gives defaultValue.
     */
    public static int getInt(String value, int defaultValue) {
        Integer result = value == null ? null : Ints.tryParse(value.trim());
        return result == null ? defaultValue : result;
    }

    /**
     * Only "true" and "false" are recognised, case-insensitive after trimming; anything else, e.g.
     * "yes" or "1", returns the default.
     */
    public static boolean getBoolean(String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String trimmed = value.trim();
        if ("true".equalsIgnoreCase(trimmed)) {
            return true;
        }
        if ("false".equalsIgnoreCase(trimmed)) {
            return false;
        }
        return defaultValue;
    }

    private static AppConfig appConfig() {
        return ServiceFinder.getService(ServerManagement.class).getAppConfig();
    }

    private static String resolveLocalHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    private Util() {
    }
}
