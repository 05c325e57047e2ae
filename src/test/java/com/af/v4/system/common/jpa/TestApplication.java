/*
 * Starts the example Spring context once per test JVM in a static initializer and exposes its
 * beans by type. A SQLException during startup becomes an IllegalStateException, which Java
 * reports as an ExceptionInInitializerError on first use of the class.
 */
package com.af.v4.system.common.jpa;

import example.Example;

import java.sql.SQLException;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 测试共用的应用：本库按数据源缓存元数据，整个测试JVM只启动一次
 */
public final class TestApplication {
    public static final AnnotationConfigApplicationContext CONTEXT;

    static {
        try {
            CONTEXT = Example.start();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private TestApplication() {
    }

    public static <T> T bean(Class<T> type) {
        return CONTEXT.getBean(type);
    }
}
