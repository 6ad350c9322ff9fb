/*
 * Contract for appending one message's bytes to a Netty buffer; write failures surface as
 * IOException.
 */
package qunar.tc.qtracer.codec;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public interface Serializer<T> {
    void serialize(T message, ByteBuf out) throws IOException;
}
