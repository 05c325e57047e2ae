/*
 * Binds the comma-separated af.datasource.sub-class property, empty by default, into an array and
 * exposes it as an immutable list, or null when the array is null.
 */
package com.af.v4.system.common.datasource.config;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 动态数据源配置
 */
@Component
public class DynamicDataSourceConfig {
    /** 引入的模块名，逗号分隔，读取各模块下的/模块名/subclass.xml */
    @Value("${af.datasource.sub-class:}")
    private String[] subClass;

    public List<String> getSubClass() {
        return subClass == null ? null : List.of(subClass);
    }
}
