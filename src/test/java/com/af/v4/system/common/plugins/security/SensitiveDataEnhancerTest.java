/*
 * Checks the exact masked strings that applyMaskingStrategy returns for each strategy name and for
 * a null strategy, including short values where the characters kept would otherwise cover the
 * whole input.
 */
package com.af.v4.system.common.plugins.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SensitiveDataEnhancerTest {

    @Test
    void masksByStrategyAndAlwaysHidesAtLeastOneCharacter() {
        assertEquals("张**", SensitiveDataEnhancer.applyMaskingStrategy("f_name", "张三丰", "NAME"));
        // PHONE keeps the first 3 and last 4 digits, so 11 digits leave 4 stars.
        assertEquals("138****5678", SensitiveDataEnhancer.applyMaskingStrategy("f_phone", "13812345678", "PHONE"));
        assertEquals("110101********1234", SensitiveDataEnhancer.applyMaskingStrategy("f_idnumber", "110101199001011234", "ID_NUMBER"));
        assertEquals("北京市朝阳区****", SensitiveDataEnhancer.applyMaskingStrategy("f_address", "北京市朝阳区建国路1", "ADDRESS"));
        assertEquals("a***e", SensitiveDataEnhancer.applyMaskingStrategy("f_other", "abcde", null));
        // 保留位数不小于长度时仍留一个*
        assertEquals("123*5", SensitiveDataEnhancer.applyMaskingStrategy("f_phone", "12345", "PHONE"));
        // ADDRESS on three characters keeps two and masks one.
        assertEquals("朝阳*", SensitiveDataEnhancer.applyMaskingStrategy("f_address", "朝阳区", "ADDRESS"));
        assertEquals("a*", SensitiveDataEnhancer.applyMaskingStrategy("f_other", "ab", "OTHER"));
    }
}
