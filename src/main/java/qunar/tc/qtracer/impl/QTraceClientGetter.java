/*
 * Provides one process-wide QTraceClient, built lazily on the first getClient() call through a
 * Guava memoizing supplier. That first build also instantiates this class once, and its
 * constructor registers a JVM shutdown hook that closes the shared span receiver from
 * ReceiverFactory. The server host name decides the implementation: dev and beta hosts get
 * DevBetaEnvTraceClientImpl, every other type gets DefaultQTraceClientImpl.
 */
package qunar.tc.qtracer.impl;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import qunar.AppServer;
import qunar.ServiceFinder;
import qunar.management.ServerManagement;
import qunar.tc.qtracer.QTraceClient;

public final class QTraceClientGetter {
    private static final Supplier<QTraceClient> Q_TRACE_CLIENT_SUPPLIER = Suppliers.memoize(
            new Supplier<QTraceClient>() {
                @Override
                public QTraceClient get() {
                    // Runs inside the memoized supplier, so the shutdown hook is registered once,
                    // not once per getClient() call.
                    new QTraceClientGetter(); // 注册关闭span receiver的hook
                    ServerManagement service = ServiceFinder.getService(ServerManagement.class);
                    AppServer.Type type = AppServer.typeOf(service.getAppConfig().getServer().getHostname());

                    return (type == AppServer.Type.dev || type == AppServer.Type.beta) ?
                            new DevBetaEnvTraceClientImpl() : new DefaultQTraceClientImpl();
                }
            }
    );

    private QTraceClientGetter() {
        // 兜底
        Runtime.getRuntime().addShutdownHook(
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // If no span was ever received, this call creates the receiver first,
                        // because ReceiverFactory builds it lazily.
                        ReceiverFactory.getSpanReceiver().close();
                    }
                }));
    }

    public static QTraceClient getClient() {
        return Q_TRACE_CLIENT_SUPPLIER.get();
    }
}
