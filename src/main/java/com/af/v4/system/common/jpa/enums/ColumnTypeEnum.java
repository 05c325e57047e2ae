/*
 * Maps Hibernate basic type names onto a small set of column categories. Each constant holds the
 * names it accepts, and toType picks the constant whose set contains the given name.
 */
package com.af.v4.system.common.jpa.enums;

import java.util.Arrays;
import java.util.Set;

/**
 * 字段类型
 * 由Hibernate基本类型的名称(Type.getName())得到
 */
public enum ColumnTypeEnum {
    STRING("string", "text", "character", "nstring", "ntext", "clob", "nclob", "materialized_clob"),
    INTEGER("integer", "short", "byte"),
    LONG("long", "big_integer"),
    BIG_DECIMAL("big_decimal"),
    DOUBLE("double", "float"),
    BOOLEAN("boolean", "yes_no", "true_false", "numeric_boolean"),
    DATE("date", "LocalDate"),
    TIME("time", "LocalTime"),
    TIMESTAMP("timestamp", "calendar", "LocalDateTime", "Instant", "OffsetDateTime", "ZonedDateTime"),
    BINARY("binary", "blob", "materialized_blob");

    /** 对应的Hibernate类型名称 */
    private final Set<String> typeNames;

    ColumnTypeEnum(String... typeNames) {
        // Set.of makes the set immutable and throws if one constant lists the same name twice.
        this.typeNames = Set.of(typeNames);
    }

    /**
     * 由Hibernate类型名称得到字段类型
     *
     * @param typeName Hibernate类型名称
     * @return 字段类型，不认识的类型为null
     */
    public static ColumnTypeEnum toType(String typeName) {
        // The names are distinct across constants, so at most one constant matches. Matching is
        // case-sensitive: "big_integer" gives LONG, while "localdate" gives null.
        return Arrays.stream(values())
                .filter(type -> type.typeNames.contains(typeName))
                .findFirst()
                .orElse(null);
    }
}
