package qunar.tc.qconfig.client;

/**
 * Stand-in for Qunar's config client (QConfig), which no registry serves: see MapConfig.
 * The options are taken and not used: the files here change only through MapConfig.load.
 */
public class Feature {
    public static final Feature DEFAULT = create().build();

    private Feature() {
    }

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        public Builder autoReload(boolean autoReload) {
            return this;
        }

        public Feature build() {
            return new Feature();
        }
    }
}
