/*
 * Holds the process-wide named data sources and a per-thread choice among them. setDataSources
 * installs the map and the default name, getDataSource resolves the thread's name, and
 * withDataSource scopes a temporary name around a callback. Callers look the resolved name up in
 * getDataSourceMap.
 */
package com.af.v4.system.common.datasource;

import java.util.Map;

import javax.sql.DataSource;

/**
 * 动态数据源
 * 保存应用的具名数据源，以及当前线程使用的数据源
 */
public final class DynamicDataSource {
    /** 数据源名称 -> 数据源 */
    private static volatile Map<String, DataSource> dataSourceMap = Map.of();
    /** 默认数据源名称 */
    private static volatile String defaultDataSource;
    /** 当前线程使用的数据源名称 */
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    private DynamicDataSource() {
    }

    /**
     * 设置应用的数据源，应在使用前调用
     *
     * @param defaultName 默认数据源名称
     * @param dataSources 数据源名称 -> 数据源
     */
    public static void setDataSources(String defaultName, Map<String, DataSource> dataSources) {
        // Map.copyOf takes an immutable snapshot, so later edits to the caller's map have no
        // effect; it throws on null keys or values.
        dataSourceMap = Map.copyOf(dataSources);
        defaultDataSource = defaultName;
    }

    /**
     * 获取当前数据源名称，未设置时为默认数据源名称
     */
    public static String getDataSource() {
        String name = CURRENT.get();
        return name != null ? name : defaultDataSource;
    }

    public static Map<String, DataSource> getDataSourceMap() {
        return dataSourceMap;
    }

    /**
     * 在指定数据源下执行，结束后恢复之前的数据源
     *
     * @param name 数据源名称
     * @param runnable 要执行的操作
     */
    public static void withDataSource(String name, Runnable runnable) {
        // Saving and restoring the previous name lets calls nest: withDataSource("ds1") inside
        // withDataSource("ds2") sees ds1 inside and ds2 again afterwards. When nothing was set
        // before, the entry is removed, so the thread falls back to the default.
        String previous = CURRENT.get();
        CURRENT.set(name);
        try {
            runnable.run();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
