/*
 * Builds and caches entity metadata from the Hibernate mapping model held by the session pool,
 * keeping one cache for each data source. The metadata covers the table, identifier and generator
 * kind, version column, plain columns, links, many-to-one references and meta attributes. Lookups
 * go through getMetaMapItemByKey, which tries the current data source's cache, then a thread-local
 * map of entries still being built, and only then builds through getMetaData. getMetaData resolves
 * associated entities through that same method, so mutual or self associations get the in-progress
 * object instead of recursing. At bean init, subclass.xml files add subclass discriminator entries
 * and child-to-parent names, which forces their parent entities to be built; loadAllMetaData walks
 * every data source once, and enchanceMetaData merges one entity's links, subclasses and
 * references into another.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.config.DynamicDataSourceConfig;
import com.af.v4.system.common.jpa.enums.ColumnTypeEnum;
import com.af.v4.system.common.jpa.enums.IDTypeEnum;
import com.af.v4.system.common.jpa.session.SessionPool;
import com.af.v4.system.common.jpa.types.MetaData;
import com.af.v4.system.common.jpa.types.Pair;
import com.af.v4.system.common.jpa.types.SubClasses;
import com.af.v4.system.common.plugins.io.IOTools;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.UnknownEntityTypeException;
import org.hibernate.boot.Metadata;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.generator.Generator;
import org.hibernate.id.Assigned;
import org.hibernate.id.ForeignGenerator;
import org.hibernate.id.GUIDGenerator;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.UUIDGenerator;
import org.hibernate.id.UUIDHexGenerator;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.hibernate.id.uuid.UuidGenerator;
import org.hibernate.mapping.MetaAttribute;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.metamodel.MappingMetamodel;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.Joinable;
import org.hibernate.type.CollectionType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.OneToOneType;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 元数据服务类
 * 负责解析和管理实体类的元数据信息，包括表结构、字段映射、关联关系等
 * 支持多数据源环境下的元数据缓存和加载
 *
 * 核心功能：
 * - Hibernate元数据解析：从Hibernate Metadata中提取实体信息
 * - 关联关系处理：解析实体间的ManyToOne、OneToOne、OneToMany等关联
 * - ID生成器识别：识别各种ID生成策略(自增、序列、UUID等)
 * - 敏感字段管理：解析和验证敏感字段的配置
 * - 多数据源支持：支持多个数据源的独立元数据管理
 * - 子类映射：处理实体继承关系和多态映射
 *
 */
@Service
public class MetaDataService {
    /** 日志记录器 */
    private static final Logger LOGGER = LoggerFactory.getLogger(MetaDataService.class);
    /** 同步锁，确保元数据加载的线程安全 */
    private static final ReentrantLock SYNC_LOCK = new ReentrantLock();
    /** 元数据映射表，按数据源分组缓存实体元数据 */
    private static final Map<String, Map<String, MetaData>> META_MAP = new ConcurrentHashMap<>();
    /** 实体继承关系映射表，按数据源分组缓存子类到父类的映射 */
    private static final Map<String, Map<String, String>> ENTITY_LIFT_MAP = new ConcurrentHashMap<>();
    /** 当前线程正在构建、尚未缓存的元数据，关联实体互相引用时直接取用，避免无限递归 */
    private static final ThreadLocal<Map<String, MetaData>> BUILDING = ThreadLocal.withInitial(HashMap::new);
    /** 所有元数据是否已加载的标志位 */
    private static volatile Boolean isAllMetaDataLoaded = false;

    /** 动态数据源配置 */
    private final DynamicDataSourceConfig dynamicDataSourceConfig;
    /** Hibernate会话池 */
    private final SessionPool sessionPool;

    /**
     * 构造函数
     * 注入必要的依赖组件
     *
     * @param dynamicDataSourceConfig 动态数据源配置
     * @param sessionPool Hibernate会话池
     */
    public MetaDataService(DynamicDataSourceConfig dynamicDataSourceConfig, SessionPool sessionPool) {
        this.dynamicDataSourceConfig = dynamicDataSourceConfig;
        this.sessionPool = sessionPool;
    }

    /**
     * 获取Hibernate元数据对象
     * 提供对Hibernate原生元数据的访问
     *
     * @return Hibernate Metadata对象
     */
    public Metadata getHibernateMetadata() {
        return sessionPool.getMetaData();
    }

    /**
     * 解析实体类的MetaAttribute注解信息
     * 从Hibernate元数据中提取自定义的MetaAttribute信息
     * 支持敏感字段等自定义元数据的解析
     *
     * @param entityName 实体类名称
     * @return 实体的字段级MetaAttribute配置，格式为：字段名 -> (属性名 -> 属性值)
     */
    private Map<String, Map<String, String>> parseEntityMetaAttributes(String entityName) {
        //初始化结果。对应实体的字段，对应字段的metaAttribute。
        Map<String, Map<String, String>> metaAttributesMap = new HashMap<>();

        // Any failure below is logged and swallowed, so the caller gets whatever entries were
        // collected up to that point, possibly none; an empty result makes getMetaData skip both
        // setting meta attributes and the sensitive-field check.
        try {
            //获取元数据，元数据用来读取hbm中的元数据
            Metadata metadata = getHibernateMetadata();
            //获取实体描述符
            PersistentClass persistentClass = metadata.getEntityBinding(entityName);
            //空解决
            if (persistentClass != null) {
                // A property whose meta attributes all lack values yields an empty map and is not
                // recorded, so the result holds only fields with at least one usable attribute.
                for (Property property : persistentClass.getProperties()) {
                    if (property.getMetaAttributes() != null && !property.getMetaAttributes().isEmpty()) {
                        Map<String, String> fieldMetaAttrs = getFieldMetaAttributes(property);
                        if (!fieldMetaAttrs.isEmpty()) {
                            metaAttributesMap.put(property.getName(), fieldMetaAttrs);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("解析实体[{}]的meta属性失败", entityName, e);
        }

        return metaAttributesMap;
    }

    /**
     * 获取字段的所有属性，每个属性只取第一个值
     * @param property 实体字段
     * @return 属性名 -> 属性值
     */
    private static Map<String, String> getFieldMetaAttributes(Property property) {
        Map<String, String> fieldMetaAttrs = new HashMap<>();
        for (Map.Entry<String, MetaAttribute> metaEntry : property.getMetaAttributes().entrySet()) {
            String key = metaEntry.getKey();
            MetaAttribute metaAttribute = metaEntry.getValue();
            if(metaAttribute.getValues() != null && !metaAttribute.getValues().isEmpty()){
                // Only the first value of each meta attribute is kept; attributes with no values
                // are left out.
                String value = metaAttribute.getValues().getFirst();
                fieldMetaAttrs.put(key,value);
            }
        }
        return fieldMetaAttrs;
    }

    /**
     * 获取当前数据源的实体继承关系映射表
     * 用于获取子类与父类的继承关系，支持多态查询
     *
     * @return 当前数据源的实体继承关系映射表
     */
    public static Map<String, String> getEntityLiftMap() {
        // The key is the data source selected for the calling context, so the same entity name can
        // map to different parents per data source; each per-source map is created on first use.
        String dataSourceName = DynamicDataSource.getDataSource();
        return ENTITY_LIFT_MAP.computeIfAbsent(dataSourceName,s->new ConcurrentHashMap<>());
    }

    /**
     * 获取当前数据源的实体元数据映射表
     * 用于获取实体类的完整元数据信息
     *
     * @return 当前数据源的实体元数据映射表
     */
    public static Map<String, MetaData> getMetaMap() {
        // Every cache read and write in this class goes through here, so metadata built while one
        // data source is selected is not seen when another is selected.
        String dataSourceName = DynamicDataSource.getDataSource();
        return META_MAP.computeIfAbsent(dataSourceName,s->new ConcurrentHashMap<>());
    }

    /**
     * 根据子类实体名称获取父类实体名称
     * 用于处理实体继承关系的查询
     *
     * @param entityName 子类实体名称
     * @return 父类实体名称，如果没有继承关系则返回null
     */
    public static String getEntityLiftValueByKey(String entityName) {
        // Returns null for any name that no subclass file loaded under the current data source
        // listed as a child.
        return getEntityLiftMap().get(entityName);
    }

    /**
     * 将子类与父类的继承关系存储到映射表中
     *
     * @param key 子类实体名称
     * @param value 父类实体名称
     */
    private static void putEntityLiftValue(String key, String value) {
        getEntityLiftMap().put(key, value);
    }

    /**
     * 初始化服务，加载子类映射配置
     * 在Bean初始化时自动调用
     */
    @PostConstruct
    public void init(){
        // Runs at bean creation; because loadSubclass looks up each parent entity, this also
        // builds and caches those parents under whichever data source is current at that moment.
        loadSubclassMap();
    }

    /**
     * 根据实体名称获取元数据信息
     * 支持延迟加载和缓存机制
     *
     * @param entityName 实体类名称
     * @return 实体的元数据信息
     */
    public MetaData getMetaMapItemByKey(String entityName) {
        MetaData result;
        // The cache is checked first, then the entries this thread is still building, and only
        // then is a fresh build started. getMetaData registers itself in BUILDING, so a nested
        // lookup of the same name from an association takes the second branch instead of
        // recursing.
        if(getMetaMap().containsKey(entityName)){
            result = getMetaMap().get(entityName);
        }
        else if (BUILDING.get().containsKey(entityName)) {
            // 关联回正在构建的实体（自身或双向关联），返回构建中的对象
            result = BUILDING.get().get(entityName);
        }
        else {
            try {
                result = getMetaData(entityName);
            } finally {
                // Removal runs even when getMetaData throws, so a failed build does not leave a
                // half-filled object for later lookups on this thread.
                BUILDING.get().remove(entityName);
            }
            // 不支持的映射结构返回null，ConcurrentHashMap不能存放null
            if (result != null) {
                // Only a finished object is cached; an entity handed out from BUILDING during
                // another build is cached when its own build returns here.
                getMetaMap().put(entityName, result);
            }
        }
        // The result is null when the entity has no identifier property; the callers in this class
        // use the result directly, so such an entity must not be a subclass parent, collection
        // target or many-to-one target.
        return result;
    }

    /**
     * 加载子类映射配置文件
     * 从subclass.xml文件中读取实体继承关系配置
     */
    public void loadSubclassMap(){
        SAXReader reader = new SAXReader();
        // The classpath-root file is read first and is given no not-found handler, unlike the
        // module lookups below.
        IOTools.getStream("subclass.xml", (InputStream in) -> {
            loadSubclass(reader, in);
        });
        //从配置引入的包加载
        List<String> subClassList = dynamicDataSourceConfig.getSubClass();
        if(subClassList != null){
            for (String moduleName : subClassList) {
                // An empty module name keeps the path at /subclass.xml; otherwise, for example,
                // crm becomes /crm/subclass.xml, and a module without the file only logs a
                // warning.
                if(!"".equals(moduleName)) {
                    moduleName = moduleName + "/";
                }
                // The lambda needs an effectively final copy because moduleName is reassigned
                // above.
                var finalModuleName = moduleName;
                IOTools.getStream("/" + moduleName + "subclass.xml", (InputStream in) -> {
                    loadSubclass(reader, in);
                }, (notFindPath) -> {
                    LOGGER.warn("{}模块下无subclass.xml文件", finalModuleName);
                });
            }
        }
    }

    /**
     * 加载所有数据源下所有实体的元数据信息
     * 使用锁机制确保线程安全，只执行一次加载操作
     */
    public void loadAllMetaData() {
        // Double-checked locking: the unlocked read of the volatile flag skips the lock after a
        // complete load, and the second read under the lock stops a thread that waited while
        // another thread finished the load.
        if (isAllMetaDataLoaded) {
            return;
        }
        SYNC_LOCK.lock();
        try {
            if (isAllMetaDataLoaded) {
                return;
            }

            Set<String> dataSourceNames = DynamicDataSource.getDataSourceMap().keySet();
            for (String dataSource : dataSourceNames) {
                // Each data source is selected in turn so that getMetaMapItemByKey files the
                // results under that source's cache; entities that are already cached are only
                // looked up.
                DynamicDataSource.withDataSource(dataSource, () -> {
                    sessionPool.getSessionFactory().getMetamodel().forEachEntityDescriptor(entityPersister -> {
                        getMetaMapItemByKey(entityPersister.getEntityName());
                    });
                });
            }

            // The flag is set only after every data source is walked; if a build throws, the flag
            // stays false and a later call starts over, reusing whatever was cached before the
            // failure.
            isAllMetaDataLoaded = true;
        } finally {
            SYNC_LOCK.unlock();
        }
    }

    /**
     * 解析子类映射XML文件
     * 读取实体继承关系并建立父子类映射关系
     *
     * @param reader XML读取器
     * @param input XML输入流
     */
    private void loadSubclass(SAXReader reader, InputStream input) {
        Document document;
        try {
            // DocumentException is checked, so it is wrapped in an unchecked exception, which ends
            // the whole load.
            document = reader.read(input);
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        }
        Element root = document.getRootElement();
        Iterator<Element> it = root.elementIterator("entity");
        while (it.hasNext()) {
            Element elm = it.next();
            // Each entity element needs all four attributes, because attribute returns null for a
            // missing one and getValue is called on it directly.
            String entityName = elm.attribute("name").getValue();
            String parentEntity = elm.attribute("parentEntity").getValue();
            String discProperty = elm.attribute("discProperty").getValue();
            String discriminator = elm.attribute("discriminator").getValue();
            // Looking up the parent builds and caches it if needed. Its subclass map is created on
            // first use and filled in document order, and a repeated child name replaces the
            // earlier discriminator entry.
            MetaData em = getMetaMapItemByKey(parentEntity);
            Map<String, SubClasses> subclasses;
            if (em.hasSubclasses()) {
                subclasses = em.getSubclasses();
            } else {
                subclasses = new LinkedHashMap<>();
                em.setSubclasses(subclasses);
            }
            subclasses.put(entityName, new SubClasses(discProperty, discriminator));
            // The child-to-parent pair goes into the current data source's lift map, which
            // getEntityLiftValueByKey reads.
            putEntityLiftValue(entityName, parentEntity);
        }
    }

    /**
     * 构建实体的完整元数据信息
     * 从Hibernate元数据中提取表结构、字段映射、关联关系等信息
     * 处理各种ID生成器类型和关联关系类型
     *
     * @param entityName 实体类名称
     * @return 完整的实体元数据信息，映射结构不支持时返回null
     */
    private MetaData getMetaData(String entityName) {
        MetaData metaData = new MetaData();
        metaData.setEntityName(entityName);
        // The object is registered before any association is resolved, so that linked entities
        // looking this entity up receive this same object; getMetaMapItemByKey removes the entry
        // afterwards.
        BUILDING.get().put(entityName, metaData);
        //映射类型定义
        MappingMetamodel metamodel = sessionPool.getSessionFactory().getMappingMetamodel();
        AbstractEntityPersister aep;
        try {
            //读取当前实体类
            aep = (AbstractEntityPersister) metamodel.getEntityDescriptor(entityName);
        } catch (UnknownEntityTypeException e) {
            String dataSourceName = DynamicDataSource.getDataSource();
            // The unknown-entity case is reported with the current data source name; the caller's
            // finally block still clears the BUILDING entry.
            throw  new ServiceException("数据源[%s]获取实体[%s]失败，请检查Hibernate Mapping".formatted(dataSourceName,entityName),500);
        }
        //载入表名
        metaData.setTableName(aep.getTableName());
        //载入id主键名
        String idPropName = aep.getIdentifierPropertyName();
        // A null identifier property name ends the build with null, so the object is left
        // unfinished and is not cached.
        if (idPropName == null) {
            LOGGER.warn("停止处理【{}】的映射，可能含有不支持的映射结构", entityName);
            return null;
        }
        metaData.setIdName(idPropName);
        //载入id列名
        String idColName = aep.getPropertyColumnNames(idPropName)[0];
        // Only the first identifier column is recorded, as for the version and plain columns
        // below.
        metaData.setIdColName(idColName);
        //载入id字段类型
        ColumnTypeEnum idType = ColumnTypeEnum.toType(aep.getIdentifierType().getName());
        metaData.setIdType(idType);
        /**
         * 确定主键生成方式
         */
        Generator idg = aep.getGenerator();
        // The generator is tested in this order: the four UUID and GUID classes map to one kind,
        // and a generator of any class not listed stops the build with a ServiceException.
        if (idg instanceof UUIDGenerator
                || idg instanceof UuidGenerator
                || idg instanceof UUIDHexGenerator
                || idg instanceof GUIDGenerator) {
            // PK 是由Hibernate生成的UUID或GUID主键，直接在Java代码中生成
            metaData.setIdGenerator(IDTypeEnum.ID_GUID);
        } else if (idg instanceof SequenceStyleGenerator generator) {
            // PK 是由数据库生成的序列主键，使用数据库的序列来生成主键值

            String sequenceName = generator.getDatabaseStructure().getPhysicalName().render();
            metaData.setSequence(sequenceName);
            metaData.setIdGenerator(IDTypeEnum.ID_SEQ);
        } else if (idg instanceof IdentityGenerator) {
            //实体是由数据库提供自动生成的身份增量主键
            metaData.setIdGenerator(IDTypeEnum.ID_AUTO);
        } else if (idg instanceof Assigned) {
            //指用户自己赋值，无法由系统自动生成
            metaData.setIdGenerator(IDTypeEnum.ID_ASSIGNED);
        } else if (idg instanceof ForeignGenerator) {
            //实体的主键是通过另一个实体的主键来生成的
            metaData.setIdGenerator(IDTypeEnum.ID_FOREIGNER);
        } else {
            throw new ServiceException("不支持的Hibernate Id生成器类型，请咨询研发组：" + idg.getClass().getName());
        }

        //载入乐观锁
        if (aep.isVersioned()) {
            // getVersionProperty gives an index into getPropertyNames, which turns it into the
            // property name used for the column and type lookups.
            String attr = aep.getPropertyNames()[aep.getVersionProperty()];
            metaData.setVerName(attr);
            metaData.setVerColName(aep.getPropertyColumnNames(attr)[0]);
            metaData.setVerType(ColumnTypeEnum.toType(aep.getPropertyType(attr).getName()));
        }
        //常用字段
        Map<String, Pair> columns = new LinkedHashMap<>(8);
        // Plain columns use a LinkedHashMap so they keep the persister's property order; the other
        // maps keep no order.
        metaData.setColumns(columns);
        //子类连接字段
        Map<String, Pair> links = new HashMap<>(1);
        metaData.setLinks(links);
        //关联字段 (用于获取外键，如子类关联的外键id)
        Map<String, String> inverses =new HashMap<>(1);
        metaData.setInverses(inverses);
        //多对一字段
        Map<String,Pair> inverseMap = new HashMap<>(1);
        metaData.setInverseid(inverseMap);
        // Meta attributes are parsed and checked before the property loop, so a sensitive-field
        // conflict stops the build before any linked entity is looked up or changed.
        Map<String, Map<String, String>> metaAttributesMap = parseEntityMetaAttributes(entityName);
        if(!metaAttributesMap.isEmpty()){
            metaData.setMetaAttributes(metaAttributesMap);
            // The check works on metaData, so it runs after the attributes are set on it. An
            // IllegalArgumentException here leaves getMetaData, so the entity is not cached and
            // every lookup builds and fails again.
            validateSensitiveFieldConsistency(entityName, metaData);
        }

        // Each property goes to one of three branches by its Hibernate type: collections and
        // one-to-one go to links, many-to-one goes to inverses and inverseid, and every other type
        // goes to columns.
        for (final String property : aep.getPropertyNames()) {
            // M-1(1)、1-1(1)
            Type type = aep.getPropertyType(property);
             if(type instanceof CollectionType || type instanceof OneToOneType){
                 String link;
                 SessionFactoryImplementor sf = sessionPool.getSessionFactory();
                 Joinable ja;
                 //关联的实体类
                 String linkEntity;

                if (type instanceof CollectionType collectionType) //1-m
                {
                    ja = collectionType.getAssociatedJoinable(sf);
                    linkEntity = collectionType.getAssociatedEntityName(sf);

                } else //1-1
                {
                    OneToOneType oneToOneType = (OneToOneType) type;
                    ja = oneToOneType.getAssociatedJoinable(sf);
                    linkEntity = oneToOneType.getAssociatedEntityName(sf);
                }
                //关联的外键列名
                String foreignKey = ja.getKeyColumnNames()[0];


                // For one-to-one the link key is the property name itself; for a collection it is
                // derived from the joinable's name.
                if (type instanceof OneToOneType) //1-1
                {
                    link = property;
                }
                else //1-m
                {
                    // The joinable name must start with the entity name plus one separator
                    // character: for entity order and name order.items the link becomes items, and
                    // a name shorter than the entity name makes substring throw.
                    link = ja.getName().substring(entityName.length()+1);
                    //新的MetaData
                    MetaData linkedMetaData;
                    //如果是自相关表（A-B，B.id=A.id关联自身）
                    if (linkEntity.equals(entityName)) {
                        // A self-referencing collection reuses the metadata being built, which is not
                        // cached until this method returns.
                        linkedMetaData = metaData;
                    } else {
                        // A different linked entity is built and cached first if absent (or, when it
                        // is still being built on this thread, taken as is), so its associations map
                        // can be updated in place.
                        linkedMetaData = getMetaMapItemByKey(linkEntity);
                    }
                    assert linkedMetaData != null;
                    //链接的实体有关联对象时，直接在关联实体中put
                    if (linkedMetaData.hasAssociations()) {
                        Map<String,Pair> pkfk = linkedMetaData.getAssociations();
                        pkfk.put(entityName, new Pair(foreignKey, idType));
                    }
                    //没有关联对象时，创建一个放进去
                    else {
                        Map<String,Pair> pkfk = new HashMap<>();
                        pkfk.put(entityName,new Pair(foreignKey, idType));
                        linkedMetaData.setAssociations(pkfk);
                    }
                }
                //把关联实体与关联字段放入就行了
                links.put(link,new Pair(linkEntity, foreignKey));
           }else if (type instanceof ManyToOneType mto) {
                //关联表实体类名
                String linkedEntity = mto.getAssociatedEntityName();
                //当前表的与关联表的外键
                String colName = mto.getAssociatedJoinable(sessionPool.getSessionFactory()).getKeyColumnNames()[0];

                //为分支结点添加父结点信息，有点像加强版links，可以多跳
                inverses.put(property, linkedEntity);
                // The linked entity is looked up, and built if absent, only for its id type; a
                // reference back to an entity still being built gets the in-progress object, whose
                // id type is set before this loop.
                inverseMap.put(property,new Pair(colName,getMetaMapItemByKey(linkedEntity).getIdType()));
            } else {

               // Any property not handled above, including embedded types, keeps only its first
               // column and a type resolved from the Hibernate type name.
               String columnName = aep.getPropertyColumnNames(property)[0];

               columns.put(property, new Pair(columnName, ColumnTypeEnum.toType(type.getName())));
            }
        }
        // getMetaMapItemByKey caches the returned object; entities pulled in along the way are
        // cached by their own lookups.
        return metaData;
    }

    /**
     * 增强元数据信息
     * 将源实体的元数据信息合并到目标实体中
     * 主要用于子类继承关系的元数据传递
     *
     * @param pmd 目标元数据对象
     * @param entityName 源实体名称
     */
    public void enchanceMetaData(MetaData pmd, String entityName) {
        //rich过的对象组信息
        MetaData md = getMetaMapItemByKey(entityName);

        // 1. 获取子类实体连接信息, value=entity.Index
        Map<String, Pair> links = md.getLinks();
        // The target's links and inverses maps are used directly, so pmd needs those maps set, as
        // every non-null getMetaData result has; source entries replace same-named target entries.
        Map<String, Pair> plinks = pmd.getLinks();
        //复制到属性
        plinks.putAll(links);

        // 2. 复制子类信息
        Map<String, SubClasses> sub;
        // A source without subclasses contributes nothing, yet the target still gets an empty
        // subclass map if it had none; each entry passes through SubClasses.copy before it is put.
        if (md.hasSubclasses()) {
            sub = md.getSubclasses();
        } else {
            sub = new LinkedHashMap<>();
        }
        Map<String, SubClasses> psub;
        if (pmd.hasSubclasses()) {
            psub = pmd.getSubclasses();
        } else {
            psub = new LinkedHashMap<>();
            pmd.setSubclasses(psub);
        }
        for (String key:sub.keySet()) {
            psub.put(key,sub.get(key).copy());
        }

        // 3. 复制关联字段

        //普通关联字段只需要复制父实体id字段到子类
        Map<String,String> inv = md.getInverses();
        Map<String, String> pinv = pmd.getInverses();
        // Inverse values are plain entity names and are put as they are, while the Pair values of
        // inverseid below pass through copy.
        for (String key:inv.keySet()) {
            pinv.put(key,inv.get(key));
        }

        //多对一字段
        Map<String,Pair> invid;
        if(md.hasInverseIds()){
            invid = md.getInverseid();
        }else {
            invid=new HashMap<>(0);
        }
        Map<String,Pair> pinvid;
        // As with subclasses, the target's inverseid map is created when missing, sized to the
        // source's entry count.
        if(pmd.hasInverseIds()){
            pinvid = pmd.getInverseid();
        }else {
            pinvid = new HashMap<>(invid.size());
            pmd.setInverseid(pinvid);
        }
        for (String key:invid.keySet()) {
            pinvid.put(key,invid.get(key).copy());
        }

    }

    /**
     * 验证敏感字段配置的一致性
     * 这是实体级别的配置验证，应在元数据初始化时执行
     *
     * @param entityName 实体名称
     * @param metaData 实体元数据
     * @throws IllegalArgumentException 当配置不一致时抛出
     */
    private void validateSensitiveFieldConsistency(String entityName, MetaData metaData) {
        // The catch block only logs and rethrows; only unchecked exceptions can arise here, so the
        // method declares no throws clause.
        try {
            // 获取所有敏感字段配置
            Set<String> sensitiveFields = metaData.getSensitiveFieldNames();

            if (sensitiveFields.isEmpty()) {
                // 没有敏感字段配置，无需验证
                return;
            }

            // 验证所有敏感字段配置的一致性
            Set<String> crossTableTargets = new HashSet<>();
            Set<String> relationFields = new HashSet<>();
            int sameTableCount = 0;
            int crossTableCount = 0;

            // A field counts as same-table when its target equals the entity name, not the table
            // name. Example: fields a and b targeting X and c targeting Y give targets {X, Y} and
            // fail the first rule; a and b both targeting X through relation fields r and s fail
            // the second rule.
            for (String fieldName : sensitiveFields) {
                String targetTable = metaData.getSensitiveTargetTable(fieldName);

                // 判断是否跨表
                if (entityName.equals(targetTable)) {
                    sameTableCount++;
                } else {
                    crossTableTargets.add(targetTable);
                    relationFields.add(metaData.getSensitiveRelationField(fieldName));
                    crossTableCount++;
                }
            }

            // 验证规则：一个实体的跨表模式只能有一个目标表
            if (crossTableTargets.size() > 1) {
                String errorMsg = String.format(
                    "配置冲突: 实体[%s]配置了多个跨表加密目标表 %s。" +
                    "根据架构约束，一个源表的跨表模式敏感字段只能对应一个加密目标表！" +
                    "同表模式不受此限制。请重新设计表结构或将跨表敏感字段合并到同一个加密表中。",
                    entityName, crossTableTargets);
                LOGGER.error(errorMsg);
                throw new IllegalArgumentException(errorMsg);
            }

            // 验证规则：一个实体的跨表模式只能使用同一个关联字段
            if (relationFields.size() > 1) {
                String errorMsg = String.format(
                    "配置冲突: 实体[%s]的跨表模式敏感字段使用了多个不同的关联字段 %s。" +
                    "根据架构约束，同一源表的跨表模式敏感字段必须使用相同的关联字段！" +
                    "同表模式不受此限制。",
                    entityName, relationFields);
                LOGGER.error(errorMsg);
                throw new IllegalArgumentException(errorMsg);
            }

            // 记录配置信息（帮助识别混合配置）
            String modeDescription = "";
            // The mode text only feeds the debug log; in mixed mode the target set has exactly one
            // entry by now, because two or more targets would already have thrown.
            if (sameTableCount > 0 && crossTableCount > 0) {
                String crossTableName = crossTableTargets.isEmpty() ? "无" : crossTableTargets.iterator().next();
                modeDescription = String.format("混合模式(同表:%d字段, 跨表:%d字段->%s)",
                                               sameTableCount, crossTableCount, crossTableName);
            } else if (sameTableCount > 0) {
                modeDescription = String.format("同表模式(%d字段)", sameTableCount);
            } else if (crossTableCount > 0) {
                String crossTableName = crossTableTargets.iterator().next();
                modeDescription = String.format("跨表模式(%d字段->%s)", crossTableCount, crossTableName);
            }

            // When there are no cross-table fields, no relation field was collected, so the log
            // shows the primary-key label instead.
            String relationField = relationFields.isEmpty() ? "主键" : relationFields.iterator().next();

            LOGGER.debug("配置一致性验证通过: 实体={}, 存储模式={}, 关联字段={}, 敏感字段总数={}",
                        entityName, modeDescription, relationField, sensitiveFields.size());

        } catch (Exception e) {
            // The same exception is rethrown, so it leaves getMetaData and the entity stays
            // uncached.
            LOGGER.error("配置一致性验证失败: {}", entityName, e);
            throw e;
        }
    }
}
