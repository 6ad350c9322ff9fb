/*
 * Serializes a span by letting the span write itself to a stream view over the target buffer, so
 * its bytes land directly in out.
 */
package qunar.tc.qtracer.codec.support;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;

import qunar.tc.qtracer.BaseSpan;
import qunar.tc.qtracer.codec.Serializer;

public class BaseSpanSerializer implements Serializer<BaseSpan> {
    @Override
    public void serialize(BaseSpan span, ByteBuf out) throws IOException {
        span.write(new ByteBufOutputStream(out));
    }
}
