/*
 * Process-wide switch for sensitive-data handling, off by default; it is volatile so a change made
 * by one thread is seen by others.
 */
package com.af.v4.system.common.jpa.sensitive;

import org.springframework.stereotype.Component;

/**
 * 敏感数据配置
 * 敏感功能默认关闭，由应用开启
 */
@Component
public class SensitiveDataProperties {
    /** 敏感功能开关 */
    private volatile boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
