package com.af.v4.system.common.jpa.types;

/**
 * 二元组：列名或实体名，及其对应的字段类型或列名
 *
 * @param name 列名或实体名
 * @param value 字段类型(ColumnTypeEnum)或列名
 */
public record Pair(String name, Object value) {

    public Pair copy() {
        return new Pair(name, value);
    }
}
