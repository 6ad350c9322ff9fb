package qunar;

import qunar.management.ServerManagement;

/**
 * Stand-in for Qunar's service finder, which no registry serves: it finds the one service that is called here,
 * ServerManagement.
 */
public class ServiceFinder {
    private static final ServerManagement SERVER_MANAGEMENT = new ServerManagement();

    public static <T> T getService(Class<T> type) {
        if (type != ServerManagement.class) {
            throw new IllegalArgumentException("no such service: " + type.getName());
        }
        return type.cast(SERVER_MANAGEMENT);
    }

    private ServiceFinder() {
    }
}
