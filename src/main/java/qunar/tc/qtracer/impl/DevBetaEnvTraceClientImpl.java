/*
 * Client variant gated by the QTrace permit.properties file. When both the global switch and this
 * app's own key are on, the base sampling rules apply. Otherwise the local sampler is not
 * consulted. A root is forced when the caller's id is the literal on, and otherwise sampled only
 * when an inbound id is present and is not the no-trace marker. A child scope follows the same
 * marker test. Both flags are reloaded by a config listener.
 */
package qunar.tc.qtracer.impl;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qunar.tc.qconfig.client.Configuration;
import qunar.tc.qconfig.client.Feature;
import qunar.tc.qconfig.client.MapConfig;
import qunar.tc.qtracer.QTraceScope;
import qunar.tc.qtracer.Span;
import qunar.tc.qtracer.Util;

class DevBetaEnvTraceClientImpl extends AbstractQTraceClient {

    private static Logger log = LoggerFactory.getLogger(DevBetaEnvTraceClientImpl.class);
    private final String appName = Util.getAppName();

    /**
     * Global switch, read with default true.
     */
    private volatile boolean on = true;
    /**
     * Per-app permission keyed by the application name, read with default false, so an app must be
     * listed to get the base rules.
     */
    private volatile boolean appOn = false;

    DevBetaEnvTraceClientImpl() {
        MapConfig mapConfig = MapConfig.get("QTrace", "permit.properties", Feature.DEFAULT);
        try {
            Map<String, String> configMap = mapConfig.asMap();
            on = Util.getBoolean(configMap.get("switch"), true);
            appOn = Util.getBoolean(configMap.get(appName), false);
        } catch (Exception e) {
            // If the file cannot be read, on stays true and appOn stays false, so the gated path
            // is used.
            log.warn("not found permit.properties", e);
        }
        mapConfig.addListener(new Configuration.ConfigListener<Map<String, String>>() {
            @Override
            public void onLoad(Map<String, String> changeMap) {
                on = Util.getBoolean(changeMap.get("switch"), true);
                appOn = Util.getBoolean(changeMap.get(appName), false);
            }
        });
    }

    @Override
    protected QTraceScope startTrace(String desc, String traceId, String spanId) {
        if (on && appOn) {
            return super.startTrace(desc, traceId, spanId);
        }
        Span currentSpan = traceStatus.getCurrentSpan();
        if (currentSpan == null) {
            // The four-argument root constructor is used here, so the incoming trace and span ids
            // are not passed to the scope.
            if (Objects.equal(traceId, "on"))
                return new RootTScope(desc, traceStatus, spanReceiver, Sample.MUST);
            // e.g. a null or empty traceId gives NO, the no-trace marker gives NO, and any other
            // id gives SHOULD.
            boolean sample = !Strings.isNullOrEmpty(traceId) && !noTrace(traceId);
            return new RootTScope(desc, traceStatus, spanReceiver, sample ? Sample.SHOULD : Sample.NO, traceId, spanId);
        }
        // With a current span, the inbound id, or else the current span's, decides; only the
        // no-trace marker yields a mock scope.
        boolean sample = !noTrace(Strings.isNullOrEmpty(traceId) ? currentSpan.getTraceId() : traceId);
        return sample ? new DefaultTScope(desc, traceStatus, spanReceiver) : new MockTScope(desc, traceStatus, spanReceiver);
    }
}
