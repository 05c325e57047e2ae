/*
 * Mutable holder of one entity's mapping details: table, id and its generator, version column,
 * plain columns, relations in both directions, subclasses and hbm meta attributes. The fields are
 * filled through setters, and each map is kept by reference. The sensitive-data helpers read
 * per-field meta attributes by fixed keys and return null when the map, the field or the key is
 * absent. getSensitiveFieldNames treats a field as sensitive only when it has a mask strategy.
 */
package com.af.v4.system.common.jpa.types;

import com.af.v4.system.common.jpa.enums.ColumnTypeEnum;
import com.af.v4.system.common.jpa.enums.IDTypeEnum;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 实体元数据
 * 保存表结构、主键、乐观锁、字段、关联关系、子类及hbm中的meta属性
 */
public class MetaData {
    /** 脱敏策略 */
    private static final String SENSITIVE_MASK_STRATEGY = "sensitive-mask-strategy";
    /** 加密数据存放的表，等于实体名时为同表模式 */
    private static final String SENSITIVE_TARGET_TABLE = "sensitive-target-table";
    /** 跨表模式的关联字段 */
    private static final String SENSITIVE_RELATION_FIELD = "sensitive-relation-field";
    /** 密文字段 */
    private static final String SENSITIVE_CIPHER_FIELD = "sensitive-cipher-field";
    /** 加密字段 */
    private static final String SENSITIVE_ENCRYPTED_FIELD = "sensitive-encrypted-field";

    /**
     * Entity name, kept separately from tableName.
     */
    private String entityName;
    private String tableName;
    /**
     * Id property name; idColName is its database column and idType its column category.
     */
    private String idName;
    private String idColName;
    private ColumnTypeEnum idType;
    /**
     * Database sequence name; the tests expect it to be set for an entity whose generator is
     * ID_SEQ.
     */
    private String sequence;
    private IDTypeEnum idGenerator;
    /**
     * Property name of the optimistic-lock version, with verColName and verType describing its
     * column.
     */
    private String verName;
    private String verColName;
    private ColumnTypeEnum verType;
    /** 常用字段：属性名 -> (列名, 字段类型) */
    private Map<String, Pair> columns;
    /** 一对多、一对一：属性名 -> (关联实体, 外键列名) */
    private Map<String, Pair> links;
    /** 多对一：属性名 -> 关联实体 */
    private Map<String, String> inverses;
    /** 多对一：属性名 -> (列名, 关联实体主键类型) */
    private Map<String, Pair> inverseid;
    /** 关联到本实体的实体：实体名 -> (外键列名, 该实体主键类型) */
    private Map<String, Pair> associations;
    /** 子类：子类实体名 -> 鉴别信息 */
    private Map<String, SubClasses> subclasses;
    /** hbm中的meta属性：字段名 -> (属性名 -> 属性值) */
    private Map<String, Map<String, String>> metaAttributes;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getIdName() {
        return idName;
    }

    public void setIdName(String idName) {
        this.idName = idName;
    }

    public String getIdColName() {
        return idColName;
    }

    public void setIdColName(String idColName) {
        this.idColName = idColName;
    }

    public ColumnTypeEnum getIdType() {
        return idType;
    }

    public void setIdType(ColumnTypeEnum idType) {
        this.idType = idType;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public IDTypeEnum getIdGenerator() {
        return idGenerator;
    }

    public void setIdGenerator(IDTypeEnum idGenerator) {
        this.idGenerator = idGenerator;
    }

    public String getVerName() {
        return verName;
    }

    public void setVerName(String verName) {
        this.verName = verName;
    }

    public String getVerColName() {
        return verColName;
    }

    public void setVerColName(String verColName) {
        this.verColName = verColName;
    }

    public ColumnTypeEnum getVerType() {
        return verType;
    }

    public void setVerType(ColumnTypeEnum verType) {
        this.verType = verType;
    }

    public Map<String, Pair> getColumns() {
        return columns;
    }

    public void setColumns(Map<String, Pair> columns) {
        // The map is stored as given, not copied, so changes made through the caller's reference
        // show here, and the reverse.
        this.columns = columns;
    }

    public Map<String, Pair> getLinks() {
        return links;
    }

    public void setLinks(Map<String, Pair> links) {
        this.links = links;
    }

    public Map<String, String> getInverses() {
        return inverses;
    }

    public void setInverses(Map<String, String> inverses) {
        this.inverses = inverses;
    }

    public boolean hasInverseIds() {
        // Checks only for null, so an empty map still counts as present; the same holds for the
        // other has methods. This separates "never set" from "set but empty".
        return inverseid != null;
    }

    public Map<String, Pair> getInverseid() {
        return inverseid;
    }

    public void setInverseid(Map<String, Pair> inverseid) {
        this.inverseid = inverseid;
    }

    public boolean hasAssociations() {
        return associations != null;
    }

    public Map<String, Pair> getAssociations() {
        return associations;
    }

    public void setAssociations(Map<String, Pair> associations) {
        this.associations = associations;
    }

    public boolean hasSubclasses() {
        return subclasses != null;
    }

    public Map<String, SubClasses> getSubclasses() {
        return subclasses;
    }

    public void setSubclasses(Map<String, SubClasses> subclasses) {
        this.subclasses = subclasses;
    }

    public boolean hasMetaAttributes() {
        return metaAttributes != null;
    }

    public Map<String, Map<String, String>> getMetaAttributes() {
        return metaAttributes;
    }

    public void setMetaAttributes(Map<String, Map<String, String>> metaAttributes) {
        this.metaAttributes = metaAttributes;
    }

    /**
     * 获取配置了脱敏策略的字段
     *
     * @return 敏感字段名集合，没有时为空集合
     */
    public Set<String> getSensitiveFieldNames() {
        // With no meta attributes at all, the method returns an empty immutable set rather than
        // null.
        if (metaAttributes == null) {
            return Set.of();
        }
        // Only fields carrying a mask strategy count. For example, {f_phone:
        // {sensitive-mask-strategy: PHONE}, f_note: {sensitive-target-table: t_x}} gives
        // {f_phone}.
        return metaAttributes.entrySet().stream()
                .filter(entry -> entry.getValue().containsKey(SENSITIVE_MASK_STRATEGY))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    public String getSensitiveMaskStrategy(String fieldName) {
        // SensitiveDataEnhancer's masking recognizes NAME, PHONE, ID_NUMBER and ADDRESS; any other
        // value falls back to keeping the first and last characters.
        return getMetaAttribute(fieldName, SENSITIVE_MASK_STRATEGY);
    }

    public String getSensitiveTargetTable(String fieldName) {
        // Returns null when the field has no target table configured.
        return getMetaAttribute(fieldName, SENSITIVE_TARGET_TABLE);
    }

    public String getSensitiveRelationField(String fieldName) {
        return getMetaAttribute(fieldName, SENSITIVE_RELATION_FIELD);
    }

    public String getSensitiveCipherField(String fieldName) {
        return getMetaAttribute(fieldName, SENSITIVE_CIPHER_FIELD);
    }

    public String getSensitiveEncryptedField(String fieldName) {
        return getMetaAttribute(fieldName, SENSITIVE_ENCRYPTED_FIELD);
    }

    /**
     * 读取字段的meta属性，未配置时返回null
     */
    private String getMetaAttribute(String fieldName, String attribute) {
        // Two null checks make a missing attribute map and an unknown field both give null instead
        // of an exception. For example, getSensitiveCipherField("f_other") is null when only
        // f_phone is configured.
        Map<String, String> attributes = metaAttributes == null ? null : metaAttributes.get(fieldName);
        return attributes == null ? null : attributes.get(attribute);
    }
}
