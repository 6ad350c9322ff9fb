/*
 * Runnable decorator that reopens a given span around the wrapped callback on the running thread.
 * It records OK or ERROR as an annotation and closes the scope in finally.
 */
package qunar.tc.qtracer.concurrent;

import qunar.tc.qtracer.QTraceScope;
import qunar.tc.qtracer.Span;
import qunar.tc.qtracer.impl.QTraceClientGetter;

public class QTraceListener implements Runnable {
    private Runnable proxy;
    private Span span;

    public QTraceListener(Runnable proxy, Span span) {
        this.proxy = proxy;
        this.span = span;
    }


    @Override
    public void run() {
        // startTrace(Span) makes a root scope sampled as SHOULD; a null span fails its not-null
        // check.
        QTraceScope callbackScope = QTraceClientGetter.getClient().startTrace(span);
        try {
            proxy.run();
            callbackScope.addAnnotation("QTRACE_STATUS", "OK");
        } catch (Exception e) {
            callbackScope.addAnnotation("exception", e.getMessage());
            callbackScope.addAnnotation("QTRACE_STATUS", "ERROR");
            // Checked and unchecked exceptions alike are rethrown wrapped in RuntimeException,
            // after the error annotations are added.
            throw new RuntimeException(e);
        } finally {
            callbackScope.close();
        }
    }
}
