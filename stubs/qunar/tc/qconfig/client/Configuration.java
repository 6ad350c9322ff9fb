package qunar.tc.qconfig.client;

/**
 * Stand-in for Qunar's config client (QConfig), which no registry serves: see MapConfig.
 */
public interface Configuration<T> {
    interface ConfigListener<T> {
        void onLoad(T conf);
    }
}
