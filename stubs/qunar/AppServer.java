package qunar;

/**
 * Stand-in for Qunar's app server, which no registry serves. A host's environment is read out of its name:
 * the first dot-separated part that names a Type (l-app1.dev.cn1 is dev); none is prod.
 */
public class AppServer {
    public enum Type {
        dev, beta, prod
    }

    private final String hostname;

    public AppServer(String hostname) {
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    public static Type typeOf(String hostname) {
        for (String part : hostname.split("\\.")) {
            for (Type type : Type.values()) {
                if (type.name().equals(part)) {
                    return type;
                }
            }
        }
        return Type.prod;
    }
}
