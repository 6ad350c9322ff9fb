/*
 * Holds one process-wide send switch. A config listener registered once, when the singleton is
 * built, keeps the switch current, and any thread reads it through hasPermit.
 */
package qunar.tc.qtracer;

import java.util.Map;

import qunar.tc.qconfig.client.Configuration;
import qunar.tc.qconfig.client.Feature;
import qunar.tc.qconfig.client.MapConfig;

/**
 * 是否允许发送span: QTrace的permit.properties中的switch, 没有配置时允许
 */
public class Filter {
    private static final Filter INSTANCE = new Filter();

    /**
     * Starts true so sending is allowed before the first config load; volatile because the
     * listener thread writes it while other threads read it.
     */
    private volatile boolean permit = true;

    private Filter() {
        MapConfig.get("QTrace", "permit.properties", Feature.DEFAULT).addListener(new Configuration.ConfigListener<Map<String, String>>() {
            @Override
            public void onLoad(Map<String, String> conf) {
                // A missing, blank or unrecognised value such as "off" falls back to true.
                permit = Util.getBoolean(conf.get("switch"), true);
            }
        });
    }

    public static Filter getInstance() {
        return INSTANCE;
    }

    public boolean hasPermit() {
        return permit;
    }
}
