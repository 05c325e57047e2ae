/*
 * Decides whether a sensitive field value still needs masking and encryption. classify maps null
 * or blank values to NullValue and picks a FieldType from the field name. That type only changes
 * the label in the description, because every type goes through the same value check.
 * classifyValueByType tests for a '*' first, then for the |-...-| wrapper, then for a length of at
 * least 2, and otherwise returns Uncertain. The results are sealed records, and only RawData says
 * processing is needed. The class holds no instance state; isAlreadyProcessed reuses the value
 * check without a field name.
 */
package com.af.v4.system.common.jpa.sensitive;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * 敏感数据分类器 - 专门负责判断字段数据是否需要处理
 *
 * 这个类的职责：
 * 1. 分析字段是否为敏感字段类型
 * 2. 判断字段值的当前状态（原始数据/已脱敏/已加密/空值等）
 * 3. 提供明确的处理建议和详细的分类信息
 *
 * 分类结果说明：
 * - RawData: 原始敏感数据，需要脱敏加密处理
 * - AlreadyMasked: 已脱敏数据，包含*号，不需要重复处理
 * - AlreadyEncrypted: 已加密数据，符合加密格式，不需要重复处理
 * - NullValue: 空值或空字符串，不需要处理
 * - Uncertain: 无法确定数据类型，不进行处理
 */

public class SensitiveDataClassifier {

    // ========== 正则表达式常量 ==========

    /** 已脱敏数据的检测模式（包含*号的数据） */
    private static final Pattern MASKED_PATTERN = Pattern.compile(".*\\*.*");

    /** 已加密数据的检测模式（|-...-|格式） */
    private static final Pattern ENCRYPTED_PATTERN = Pattern.compile(".*\\|-.+-\\|.*");

    /** 空白字符串检测模式 */
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("^\\s*$");

    // ========== 字段类型关键字集合 ==========

    /** 用户名字段关键字 */
    private static final Set<String> NAME_FIELD_KEYWORDS = Set.of("name", "username", "realname", "nickname");

    /** 手机号字段关键字 */
    private static final Set<String> PHONE_FIELD_KEYWORDS = Set.of("phone", "mobile", "tel", "telephone");

    /** 地址字段关键字 */
    private static final Set<String> ADDRESS_FIELD_KEYWORDS = Set.of("address", "addr", "location");

    /** ID字段关键字 */
    private static final Set<String> ID_FIELD_KEYWORDS = Set.of("idnumber", "cardnumber", "idcard");

    // ========== 内部枚举 ==========

    /**
     * 字段类型枚举，按声明顺序匹配，未命中时为GENERIC
     */
    private enum FieldType {
        /**
         * Types are tried in this declaration order, so the first hit wins: "contact_name_tel" is
         * NAME, not PHONE, because NAME is declared first.
         */
        NAME(field -> containsAnyKeyword(field, NAME_FIELD_KEYWORDS)),
        PHONE(field -> containsAnyKeyword(field, PHONE_FIELD_KEYWORDS)),
        ADDRESS(field -> containsAnyKeyword(field, ADDRESS_FIELD_KEYWORDS)),
        ID_NUMBER(SensitiveDataClassifier::containsIdKeywords),
        /**
         * GENERIC accepts every name, so it must stay last or it would shadow the types after it.
         */
        GENERIC(field -> true);

        private final Predicate<String> matcher;

        FieldType(Predicate<String> matcher) {
            this.matcher = matcher;
        }

        boolean matches(String fieldName) {
            // Lowercases once for all predicates; a null field name throws NullPointerException
            // here, and classify's catch turns that into Uncertain.
            return matcher.test(fieldName.toLowerCase());
        }

        static FieldType classify(String fieldName) {
            // Returns the first type in declaration order whose predicate accepts the name; the
            // GENERIC entry makes the orElse fallback give the same answer.
            return Arrays.stream(values())
                    .filter(type -> type.matches(fieldName))
                    .findFirst()
                    .orElse(GENERIC);
        }
    }

    /**
     * 判断是否包含任何关键字
     */
    private static boolean containsAnyKeyword(String fieldName, Set<String> keywords) {
        String lowerField = fieldName.toLowerCase();
        // Plain substring match, not whole words: "tel" also matches "hotel_code", which is then
        // treated as a phone field.
        return keywords.stream().anyMatch(lowerField::contains);
    }

    /**
     * 判断是否包含ID关键字
     */
    private static boolean containsIdKeywords(String fieldName) {
        String lowerField = fieldName.toLowerCase();
        // "id" may sit anywhere next to "number" or "card": "valid_number" contains "id" (in
        // "valid") and "number", so it counts as an ID field. "cardnumber" without "id" matches
        // only through the keyword set.
        return (lowerField.contains("id") && (lowerField.contains("number") || lowerField.contains("card"))) ||
               ID_FIELD_KEYWORDS.stream().anyMatch(lowerField::contains);
    }

    // ========== 数据分类结果定义 ==========

    /**
     * 数据分类结果 - 包含分类结果和处理建议
     */
    public sealed interface DataClassificationResult {

        /**
         * 获取是否需要处理
         * @return true表示应该进行脱敏处理，false表示不需要处理
         */
        boolean needsProcessing();

        /**
         * 获取分类描述
         * @return 详细的分类描述
         */
        String getDescription();

        /**
         * 原始数据 - 需要处理
         */
        record RawData(String reason) implements DataClassificationResult {
            /**
             * No-argument form with a default reason; classifyValueByType always passes its own
             * reason instead.
             */
            public RawData() {
                this("检测到原始敏感数据");
            }

            @Override
            public boolean needsProcessing() {
                // RawData is the only result that asks for processing; every other record returns
                // false.
                return true;
            }

            @Override
            public String getDescription() {
                return reason;
            }
        }

        /**
         * 已脱敏数据 - 不需要处理
         */
        record AlreadyMasked(String pattern) implements DataClassificationResult {
            public AlreadyMasked() {
                this("包含脱敏标识符(*)");
            }

            @Override
            public boolean needsProcessing() {
                return false;
            }

            @Override
            public String getDescription() {
                return "已脱敏: " + pattern;
            }
        }

        /**
         * 已加密数据 - 不需要处理
         */
        record AlreadyEncrypted(String format) implements DataClassificationResult {
            public AlreadyEncrypted() {
                this("格式: |-...-|");
            }

            @Override
            public boolean needsProcessing() {
                return false;
            }

            @Override
            public String getDescription() {
                return "已加密: " + format;
            }
        }

        /**
         * 空值或空字符串 - 不需要处理
         */
        record NullValue() implements DataClassificationResult {
            @Override
            public boolean needsProcessing() {
                return false;
            }

            @Override
            public String getDescription() {
                return "空值或空字符串";
            }
        }

        /**
         * 不确定情况 - 不处理
         */
        record Uncertain(String reason) implements DataClassificationResult {
            public Uncertain() {
                this("无法确定数据类型");
            }

            @Override
            public boolean needsProcessing() {
                return false;
            }

            @Override
            public String getDescription() {
                return "不确定: " + reason;
            }
        }

        // 静态工厂方法
        static RawData rawData() { return new RawData(); }

        static RawData rawData(String reason) { return new RawData(reason); }

        static AlreadyMasked alreadyMasked() { return new AlreadyMasked(); }

        static AlreadyMasked alreadyMasked(String pattern) { return new AlreadyMasked(pattern); }

        static AlreadyEncrypted alreadyEncrypted() { return new AlreadyEncrypted(); }

        static AlreadyEncrypted alreadyEncrypted(String format) { return new AlreadyEncrypted(format); }

        static NullValue nullValue() { return new NullValue(); }

        static Uncertain uncertain() { return new Uncertain(); }

        static Uncertain uncertain(String reason) { return new Uncertain(reason); }
    }

    // ========== 核心分类方法 ==========

    /**
     * 对字段值进行分类判断
     *
     * @param fieldName 字段名称
     * @param value 字段值
     * @return 分类结果，包含是否需要处理的判断和详细描述
     */
    public DataClassificationResult classify(String fieldName, Object value) {
        // 1. 空值检查
        if (value == null) {
            // A null value is never inspected further, whatever the field name.
            return DataClassificationResult.nullValue();
        }

        // Non-string values are checked through toString, and the trim means surrounding spaces
        // never count toward the length test: Integer 13800 becomes "13800".
        String strValue = value.toString().trim();

        if (strValue.isEmpty()) {
            // A value that is blank after trimming, such as "   ", is treated like null.
            return DataClassificationResult.nullValue();
        }

        // Any exception during classification becomes Uncertain, so a failure leads callers to
        // skip the field rather than process it.
        try {
            // 2. 字段类型模式匹配
            return switch (FieldType.classify(fieldName)) {
                case NAME -> classifyValueByType(strValue, "用户名");
                case PHONE -> classifyValueByType(strValue, "手机号");
                case ADDRESS -> classifyValueByType(strValue, "地址");
                case ID_NUMBER -> classifyValueByType(strValue, "身份证号");
                case GENERIC -> classifyValueByType(strValue, "通用字段");
            };
        } catch (Exception e) {
            // 3. 异常处理 - 不处理
            return DataClassificationResult.uncertain("分类过程中发生异常: " + e.getMessage());
        }
    }

    /**
     * 根据字段类型对字段值进行分类
     */
    private DataClassificationResult classifyValueByType(String value, String fieldType) {
        // The masked check runs before the encrypted one, so "|-ab*c-|" is reported as
        // AlreadyMasked.
        if (MASKED_PATTERN.matcher(value).matches()) {
            return DataClassificationResult.alreadyMasked(fieldType + "包含*符号");
        }
        // Needs at least one character between "|-" and "-|": "|-x-|" matches, but "|--|" does
        // not.
        if (ENCRYPTED_PATTERN.matcher(value).matches()) {
            return DataClassificationResult.alreadyEncrypted(fieldType + "加密格式");
        }
        // A single visible character such as "A" falls through to Uncertain and is left untouched;
        // two characters such as "AB" count as raw data.
        if (value.length() >= 2 && !WHITESPACE_PATTERN.matcher(value).matches()) {
            return DataClassificationResult.rawData(fieldType + "原始数据");
        }
        return DataClassificationResult.uncertain(fieldType + "长度过短或全为空格");
    }

    /**
     * 快速判断是否已经处理过
     *
     * @param value 字段值
     * @return true表示已处理过，false表示需要处理
     */
    public boolean isAlreadyProcessed(String value) {
        // Null or blank counts as already processed, so callers skip it.
        if (value == null || value.trim().isEmpty()) {
            return true; // 空值本来就不需要处理
        }

        // Unlike classify, the value is not trimmed here: " a" has length 2 and counts as raw
        // data, while classify would trim it to "a" and return Uncertain.
        DataClassificationResult result = classifyValueByType(value, "通用字段");
        return !result.needsProcessing();
    }
}
