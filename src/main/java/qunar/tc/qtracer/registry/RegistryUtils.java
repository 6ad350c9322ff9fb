/*
 * Looks up server.zkaddress in QTrace's server.properties on each call and returns null when the
 * entry is absent.
 */
package qunar.tc.qtracer.registry;

import qunar.tc.qconfig.client.Feature;
import qunar.tc.qconfig.client.MapConfig;

public class RegistryUtils {
    /**
     * @return trace server注册所在的zookeeper地址
     */
    public static String resolve() {
        return MapConfig.get("QTrace", "server.properties", Feature.DEFAULT).asMap().get("server.zkaddress");
    }

    private RegistryUtils() {
    }
}
