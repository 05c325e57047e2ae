/*
 * Produces the three stored forms of a sensitive value: a copy masked by strategy, a deterministic
 * substitution cipher from SubstitutionCipherUtil, and an AES-GCM ciphertext wrapped in |- and -|
 * markers. The AES key comes from a JVM system property that is read on every call. The result
 * records bundle these values for one field, and for cross-table mode they also carry the target
 * table, its data and the relation field.
 */
package com.af.v4.system.common.plugins.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 敏感数据增强器
 * 对敏感字段统一生成脱敏值、密文和加密值
 */
public final class SensitiveDataEnhancer {
    /** AES密钥的系统属性，值为Base64编码的16、24或32字节密钥 */
    public static final String KEY_PROPERTY = "af.sensitive.aes-key";
    /** GCM初始向量长度 */
    private static final int IV_LENGTH = 12;
    /** GCM认证标签位数 */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private SensitiveDataEnhancer() {
    }

    /**
     * 跨表处理结果
     *
     * @param targetTable 加密表
     * @param cryptoData 加密表要保存的数据
     * @param relationField 关联字段
     */
    public record SensitiveDataResult(String targetTable, JSONObject cryptoData, String relationField) {
    }

    /**
     * 单个字段的处理结果
     *
     * @param maskedValue 脱敏值
     * @param cipherValue 密文
     * @param encryptedValue 加密值
     */
    public record SensitiveProcessResult(String maskedValue, String cipherValue, String encryptedValue) {
        /**
         * True only when all three forms were produced.
         */
        public boolean isValid() {
            return maskedValue != null && cipherValue != null && encryptedValue != null;
        }
    }

    /**
     * 处理敏感字段
     *
     * @param fieldName 字段名
     * @param value 原始值
     * @param strategy 脱敏策略
     * @return 脱敏值、密文和加密值
     */
    public static SensitiveProcessResult processSensitiveField(String fieldName, String value, String strategy) {
        // The |- -| wrapping is the shape that the classifier tests report as already encrypted.
        return new SensitiveProcessResult(
                applyMaskingStrategy(fieldName, value, strategy),
                SubstitutionCipherUtil.encrypt(value),
                "|-" + encrypt(value) + "-|");
    }

    /**
     * 按策略脱敏：NAME保留首字，PHONE保留前3后4，ID_NUMBER保留前6后4，ADDRESS保留前6，其他保留首尾；
     * 其余字符替换为*。两个及以上字符的值至少有一个*
     *
     * @param fieldName 字段名
     * @param value 原始值
     * @param strategy 脱敏策略
     * @return 脱敏值
     */
    public static String applyMaskingStrategy(String fieldName, String value, String strategy) {
        // String.valueOf turns a null strategy into "null", which falls to the default case
        // instead of failing in the switch.
        int[] keep = switch (String.valueOf(strategy)) {
            case "NAME" -> new int[]{1, 0};
            case "PHONE" -> new int[]{3, 4};
            case "ID_NUMBER" -> new int[]{6, 4};
            case "ADDRESS" -> new int[]{6, 0};
            default -> new int[]{1, 1};
        };
        int length = value.length();
        // Capping head at length - 1 and tail at what remains keeps at least one star for any
        // non-empty value. PHONE "13812345678" (length 11) gives head 3, tail 4 and four stars:
        // "138****5678". NAME "张三丰" gives head 1 and tail 0: "张**". A single character becomes "*"
        // under any strategy, and an empty value stays empty.
        int head = Math.min(keep[0], Math.max(length - 1, 0));
        int tail = Math.min(keep[1], Math.max(length - 1 - head, 0));
        return value.substring(0, head) + "*".repeat(length - head - tail) + value.substring(length - tail);
    }

    /**
     * AES-GCM加密，结果为Base64(初始向量+密文)
     */
    private static String encrypt(String value) {
        // The key is read on every call, so a changed property takes effect at once. A key that
        // decodes to a length other than 16, 24 or 32 bytes fails in init and surfaces as
        // IllegalStateException.
        String key = System.getProperty(KEY_PROPERTY);
        if (key == null) {
            throw new IllegalStateException("未配置敏感数据加密密钥：系统属性" + KEY_PROPERTY);
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on every call makes the same value encrypt differently each time,
            // unlike the substitution cipher.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // doFinal appends the 16-byte tag, so an 11-byte phone number gives 12 + 27 = 39
            // bytes, which is 52 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("敏感数据加密失败", e);
        }
    }
}
