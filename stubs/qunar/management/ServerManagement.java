package qunar.management;

import java.net.InetAddress;

import qunar.AppConfig;
import qunar.AppServer;

/**
 * Stand-in for Qunar's server management, which no registry serves: the app's identity comes from settings,
 * the system properties qunar.app.name (default "unknown") and qunar.app.hostname (default this machine's name).
 */
public class ServerManagement {
    private final AppConfig appConfig = new AppConfig(System.getProperty("qunar.app.name", "unknown"),
            new AppServer(System.getProperty("qunar.app.hostname", localHostName())));

    public AppConfig getAppConfig() {
        return appConfig;
    }

    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
