/*
 * Singleton that holds the sampler built from the sampleRate key of qtrace.properties and rebuilds
 * it when a reload brings a different value. The sampler starts as NeverSampler and stays so if
 * the config cannot be read, so nothing is sampled by default. AbstractQTraceClient calls resolve
 * for each root sampling decision, so a change applies from the next trace.
 */
package qunar.tc.qtracer.impl;

import com.google.common.base.Objects;
import com.google.common.primitives.Ints;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qunar.tc.qconfig.client.Configuration;
import qunar.tc.qconfig.client.MapConfig;
import qunar.tc.qtracer.Sampler;
import qunar.tc.qtracer.SamplerResolver;

class DefaultSamplerResolver implements SamplerResolver {
    private static Logger log = LoggerFactory.getLogger(DefaultSamplerResolver.class);

    public static final DefaultSamplerResolver INSTANCE = new DefaultSamplerResolver();

    private volatile Sampler current = NeverSampler.INSTANCE;
    /**
     * The raw string the sampler was last built from. Reloads compare against it, so an unchanged
     * rate keeps its sampler and that sampler's counter.
     */
    private volatile String currentRate = null;

    private DefaultSamplerResolver() {
        MapConfig mapConfig = MapConfig.get("qtrace.properties");
        try {
            Map<String, String> traceConfigMap = mapConfig.asMap();
            currentRate = traceConfigMap.get("sampleRate");
            current = buildSampler(currentRate);
        } catch (Exception e) {
            // On failure the sampler stays NeverSampler, but the listener below is still
            // registered, so a later load can enable it.
            log.warn("在QConfig中没有找到trace的配置文件，则不开启trace");
        }
        mapConfig.addListener(new Configuration.ConfigListener<Map<String, String>>() {
            @Override
            public void onLoad(Map<String, String> conf) {
                String changeRate = conf.get("sampleRate");
                // Objects.equal treats two nulls as equal, so a key that stays absent causes no
                // rebuild.
                if (!Objects.equal(changeRate, currentRate)) {
                    currentRate = changeRate;
                    current = buildSampler(currentRate);
                }
            }
        });
    }

    private Sampler buildSampler(String sampleRate) {
        // Text that is not an integer, e.g. 0.5 or 10%, parses to null and gives NeverSampler.
        Integer rate = sampleRate == null ? null : Ints.tryParse(sampleRate);
        if (rate != null) {
            // Zero or a negative rate disables sampling.
            if (rate <= 0) {
                return NeverSampler.INSTANCE;
            } else {
                // 1 samples everything; e.g. 100 gives a FixedSampler that accepts one message in
                // a hundred.
                return (rate == 1) ? AlwaysSampler.INSTANCE : new FixedSampler(rate);
            }
        }
        return NeverSampler.INSTANCE;
    }

    @Override
    public Sampler resolve() {
        return current;
    }
}
