package com.af.v4.system.common.jpa.enums;

/**
 * 主键生成方式
 */
public enum IDTypeEnum {
    /** Hibernate生成的UUID或GUID */
    ID_GUID,
    /** 数据库序列 */
    ID_SEQ,
    /** 数据库自增 */
    ID_AUTO,
    /** 用户自己赋值 */
    ID_ASSIGNED,
    /** 取自另一个实体的主键 */
    ID_FOREIGNER
}
