/*
 * Static helpers for reading a classpath resource through the class loader. The stream is handed
 * to a consumer and closed afterwards, and a missing resource goes to a separate handler instead
 * of throwing.
 */
package com.af.v4.system.common.plugins.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IO工具类
 */
public final class IOTools {
    private static final Logger LOGGER = LoggerFactory.getLogger(IOTools.class);

    private IOTools() {
    }

    /**
     * 读取类路径资源，资源不存在时记录日志后继续
     *
     * @param path 资源路径，"a.xml"与"/a.xml"指同一文件
     * @param consumer 资源流的处理
     */
    public static void getStream(String path, Consumer<InputStream> consumer) {
        // By default a missing resource is only logged as a warning; the consumer is simply not
        // called.
        getStream(path, consumer, notFoundPath -> LOGGER.warn("资源[{}]不存在", notFoundPath));
    }

    /**
     * 读取类路径资源，处理完后关闭资源流
     *
     * @param path 资源路径，"a.xml"与"/a.xml"指同一文件
     * @param consumer 资源流的处理
     * @param notFound 资源不存在时的处理，参数为资源路径
     */
    public static void getStream(String path, Consumer<InputStream> consumer, Consumer<String> notFound) {
        // ClassLoader.getResourceAsStream takes names without a leading slash, so "/a.xml" becomes
        // "a.xml". notFound still receives the original path.
        String name = path.startsWith("/") ? path.substring(1) : path;
        InputStream input = IOTools.class.getClassLoader().getResourceAsStream(name);
        if (input == null) {
            notFound.accept(path);
            return;
        }
        // try-with-resources closes the stream even when the consumer throws. Because a Consumer
        // cannot throw checked exceptions, the caught IOException comes from closing.
        try (input) {
            consumer.accept(input);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
