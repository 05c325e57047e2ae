/*
 * Builds and caches one Hibernate SessionFactory, together with its mapping Metadata, per data
 * source name. The constructor resolves the hbm.xml location pattern to URLs once. On first use
 * for the thread's current data source, getSessionFactory and getMetaData build a service registry
 * bound to that DataSource, add every mapping URL and build the factory. Both getters read the
 * same cached entry, so they return parts of one build.
 */
package com.af.v4.system.common.jpa.session;

import com.af.v4.system.common.datasource.DynamicDataSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * Hibernate会话池
 * 每个数据源一个SessionFactory，由该数据源和类路径上的hbm.xml映射文件构建
 */
@Component
public class SessionPool {
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionPool.class);

    /** 数据源名称 -> 映射元数据及SessionFactory */
    private final Map<String, Factory> factories = new ConcurrentHashMap<>();
    /** hbm.xml映射文件，各数据源共用 */
    private final List<URL> mappingFiles = new ArrayList<>();

    /**
     * @param mappingLocations hbm.xml映射文件位置，支持通配符
     */
    public SessionPool(@Value("${af.hibernate.mapping:classpath*:**/*.hbm.xml}") String mappingLocations) {
        try {
            // The pattern is resolved only here, and the same URL list feeds the factory of every
            // data source.
            for (Resource resource : new PathMatchingResourcePatternResolver().getResources(mappingLocations)) {
                mappingFiles.add(resource.getURL());
            }
        } catch (IOException e) {
            // An IOException from resolving the pattern is rethrown unchecked, so the constructor
            // fails instead of leaving an empty mapping list.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 获取当前数据源的SessionFactory
     */
    public SessionFactoryImplementor getSessionFactory() {
        return current().sessionFactory();
    }

    /**
     * 获取当前数据源的Hibernate映射元数据
     */
    public Metadata getMetaData() {
        return current().metadata();
    }

    private Factory current() {
        // computeIfAbsent on the ConcurrentHashMap builds at most once per data source name, even
        // under concurrent first calls; other callers for the same name wait for that build.
        return factories.computeIfAbsent(DynamicDataSource.getDataSource(), this::build);
    }

    private Factory build(String dataSourceName) {
        LOGGER.info("构建数据源[{}]的SessionFactory，映射文件：{}", dataSourceName, mappingFiles);
        var registry = new StandardServiceRegistryBuilder()
                .applySetting(AvailableSettings.JAKARTA_NON_JTA_DATASOURCE, DynamicDataSource.getDataSourceMap().get(dataSourceName))
                .build();
        MetadataSources sources = new MetadataSources(registry);
        mappingFiles.forEach(sources::addURL);
        Metadata metadata = sources.buildMetadata();
        // The cast to SessionFactoryImplementor gives callers Hibernate's SPI view of the factory.
        return new Factory(metadata, (SessionFactoryImplementor) metadata.buildSessionFactory());
    }

    /** 映射元数据及由其构建的SessionFactory */
    private record Factory(Metadata metadata, SessionFactoryImplementor sessionFactory) {
    }
}
