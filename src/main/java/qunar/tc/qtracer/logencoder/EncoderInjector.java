package qunar.tc.qtracer.logencoder;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.encoder.EchoEncoder;
import ch.qos.logback.core.encoder.EncoderBase;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.spi.AppenderAttachable;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qunar.tc.qtracer.logencoder.logback.EchoRemoteEncoder;
import qunar.tc.qtracer.logencoder.logback.LayoutRemoteWrappingEncoder;

/**
 * *仅支持logback作为日志输出框架
 * *仅支持LayoutWrappingEncoder与EchoEncoder
 */
public class EncoderInjector{

    private static final Logger LOGGER= LoggerFactory.getLogger(EncoderInjector.class);

    public static void injectRemoteEncoder() {
    }
    //将附加器中的encoder替换为远程编码器
    private static void changeAppendersEncoder(Iterator<Appender<ILoggingEvent>> appenderIterator) {
        while (appenderIterator.hasNext()){
            Appender<ILoggingEvent> appender=appenderIterator.next();
            if(appender instanceof OutputStreamAppender){
                OutputStreamAppender outputStreamAppender=(OutputStreamAppender)appender;
                // Encoders other than LayoutWrappingEncoder and EchoEncoder are left as they are.
                if(outputStreamAppender.getEncoder() instanceof LayoutWrappingEncoder){
                    LayoutWrappingEncoder oldEncoder=(LayoutWrappingEncoder)outputStreamAppender.getEncoder();
                    LayoutRemoteWrappingEncoder newEncoder=new LayoutRemoteWrappingEncoder();
                    // Flush mode and layout are carried over from the old encoder, but the charset
                    // is always UTF-8.
                    newEncoder.setImmediateFlush(oldEncoder.isImmediateFlush());
                    newEncoder.setCharset(Charset.forName("UTF-8"));
                    newEncoder.setLayout(oldEncoder.getLayout());
                    changeEncoder(outputStreamAppender,oldEncoder,newEncoder);
                }else if(outputStreamAppender.getEncoder() instanceof EchoEncoder){
                    EchoEncoder oldEncoder=(EchoEncoder)outputStreamAppender.getEncoder();
                    EchoRemoteEncoder newEncoder=new EchoRemoteEncoder();
                    changeEncoder(outputStreamAppender,oldEncoder,newEncoder);
                }
            }
            if(appender instanceof AppenderAttachable){
                changeAppendersEncoder(((AppenderAttachable<ILoggingEvent>) appender).iteratorForAppenders());
            }
        }
    }

    private static void changeEncoder(OutputStreamAppender outputStreamAppender, EncoderBase oldEncoder, EncoderBase newEncoder) {
        // The new encoder gets its context, stream and start before it is installed, and the old
        // one is stopped only afterwards, so the appender always holds a started encoder.
        newEncoder.setContext(oldEncoder.getContext());
        try {
            newEncoder.init(outputStreamAppender.getOutputStream());
        } catch (IOException e) {
            // On failure only a warning is logged; the encoder is still started and installed.
            LOGGER.warn("fail to start remote encoder");
        }
        newEncoder.start();
        outputStreamAppender.setEncoder(newEncoder);
        oldEncoder.stop();
    }
}
