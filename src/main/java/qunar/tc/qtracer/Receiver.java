/*
 * Sink for finished messages. DefaultTScope hands each stopped span to one.
 */
package qunar.tc.qtracer;

/**
 * 一条消息的接收端
 */
public interface Receiver<T> {
    void receive(T message);

    void close();
}
