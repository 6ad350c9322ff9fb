package qunar;

/**
 * Stand-in for Qunar's app config, which no registry serves: the app's name and the server it runs on.
 */
public class AppConfig {
    private final String name;
    private final AppServer server;

    public AppConfig(String name, AppServer server) {
        this.name = name;
        this.server = server;
    }

    public String getName() {
        return name;
    }

    public AppServer getServer() {
        return server;
    }
}
