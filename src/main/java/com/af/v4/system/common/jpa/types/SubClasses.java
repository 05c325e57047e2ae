package com.af.v4.system.common.jpa.types;

/**
 * 子类信息：鉴别字段及鉴别值
 *
 * @param discProperty 鉴别字段
 * @param discriminator 鉴别值
 */
public record SubClasses(String discProperty, String discriminator) {

    public SubClasses copy() {
        return new SubClasses(discProperty, discriminator);
    }
}
