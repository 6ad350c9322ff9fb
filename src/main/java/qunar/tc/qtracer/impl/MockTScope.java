/*
 * Scope whose close() only restores the status's current span to parent; the override never calls
 * super.close().
 */
package qunar.tc.qtracer.impl;

import qunar.tc.qtracer.QTraceStatus;
import qunar.tc.qtracer.Receiver;

/**
 * 多数用于异步的情况, 为了(在从线程池获取来的线程中重设qtrace信息)不copy线程状态
 */
class MockTScope extends DefaultTScope {
    public MockTScope(String desc, QTraceStatus traceStatus, Receiver spanReceiver) {
        super(desc, traceStatus, spanReceiver);
    }

    @Override
    public void close() {
        status.setCurrentSpan(parent);
    }
}
