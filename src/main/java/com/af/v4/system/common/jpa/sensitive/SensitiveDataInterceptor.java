/*
 * Runs before an entity row is saved and replaces sensitive field values with masked text plus
 * cipher and encrypted forms. beforeSave stops early when the feature is off, metadata is missing
 * or no field is sensitive, then splits fields by whether their configured target table equals the
 * entity name. Same-table fields are rewritten in the row itself, with the cipher and encrypted
 * values written to extra columns. For cross-table fields, the row gets only the masked value, and
 * the cipher and encrypted values go into a separate JSONObject returned as a SensitiveDataResult
 * for the target table. On updates, the current valid record in that table is loaded through
 * SqlService, and a new record is built only when a value's cipher changed. Every path shares one
 * SensitiveDataClassifier, so values that are already masked or encrypted are not processed twice.
 */
package com.af.v4.system.common.jpa.sensitive;

import com.af.v4.system.common.jpa.service.SqlService;
import com.af.v4.system.common.jpa.types.MetaData;
import com.af.v4.system.common.plugins.security.SensitiveDataEnhancer;
import com.af.v4.system.common.plugins.security.SubstitutionCipherUtil;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 敏感数据拦截器 - 双模式处理
 *
 * 这个类实现了敏感数据的自动脱敏和加密功能，支持两种处理模式：
 * 1. 同表模式：敏感字段直接存储在主表中
 * 2. 跨表模式：敏感字段存储在独立的加密表中
 *
 * 核心处理流程：
 * 1. 拦截实体保存操作，检测敏感字段
 * 2. 判断数据状态，避免重复加密
 * 3. 根据字段配置选择处理模式
 * 4. 同表模式：直接修改实体对象中的敏感字段值
 * 5. 跨表模式：创建或更新独立的加密表记录
 * 6. 对于结果不符合要求的数据，不进行保存
 */

@Component
public class SensitiveDataInterceptor {

    private static final Logger log = LoggerFactory.getLogger(SensitiveDataInterceptor.class);

    // ========== 字段名常量 ==========

    /** 跨表模式中的关联字段名 */
    public static final String CRYPTO_REF_ID_FIELD = "f_crypto_ref_id";

    /** 数据行保护标记 */
    private static final String PROTECTED_ROW_LOG = "[PROTECTED]";

    /** 状态字段名 - 用于跨表模式的状态管理 */
    private static final String STATE_FIELD = "f_state";

    /** 有效状态值 - 标记数据为有效状态 */
    private static final String VALID_STATE = "valid";

    /** 源实体ID字段名 - 用于跨表模式的关联查询 */
    private static final String SOURCE_ENTITY_ID_FIELD = "source_entity_id";

    /** 旧ID字段名 - 用于跨表模式中保存原记录ID */
    private static final String OLD_ID_FIELD = "old_id";

    /** 查询描述 - 用于SQL查询的标识 */
    private static final String QUERY_EXISTING_CRYPTO_DESCRIPTION = "查询现有的加密数据";

    /** 分页大小参数名 */
    private static final String PAGE_SIZE_PARAM = "pageSize";

    /** 页码参数名 */
    private static final String PAGE_NO_PARAM = "pageNo";

    /** 单条查询的页大小 */
    private static final String SINGLE_RESULT_SIZE = "1";

    // ========== 核心依赖 ==========

    /** SQL服务 - 用于跨表模式的查询 */
    private final SqlService sqlService;

    /** 敏感数据配置 - 用于判断敏感功能是否开启 */
    private final SensitiveDataProperties properties;

    /** 数据分类器 - 负责判断字段数据是否需要处理 */
    private final SensitiveDataClassifier classifier;

    // ========== 构造函数 ==========

    /**
     * 构造函数
     *
     * @param sqlService SQL服务 - 用于跨表模式的查询
     * @param properties 敏感数据配置 - 用于判断敏感功能是否开启
     */
    public SensitiveDataInterceptor(SqlService sqlService, SensitiveDataProperties properties) {
        this.sqlService = sqlService;
        this.properties = properties;
        // The classifier is built here rather than injected, and it holds no state, so one
        // instance serves every call.
        this.classifier = new SensitiveDataClassifier();
    }

    /**
     * 保存前处理
     *
     * 核心处理逻辑：
     * 1. 敏感功能开关检查
     * 2. 元数据有效性验证 - 确保处理条件满足
     * 3. 敏感字段分类 - 区分同表字段和跨表字段
     * 4. 双模式处理
     *    - 同表模式：敏感字段直接更新到主表
     *    - 跨表模式：敏感字段存储到独立的加密表
     * 5. 结果封装返回
     *    - 同表模式：返回null（无需额外操作）
     *    - 跨表模式：返回处理结果包装器
     *
     * @param entityName 实体名称 - 用于敏感字段配置的作用域标识
     * @param row 数据行对象 - 包含待处理的敏感数据
     * @param metaData 元数据对象 - 包含敏感字段配置信息
     * @return 处理结果包装器 - 包含跨表处理结果，无需处理时返回null
     */
    public SensitiveDataEnhancer.SensitiveDataResult beforeSave(String entityName, JSONObject row, MetaData metaData) {

        // 1. 敏感功能开关检查
        if (!properties.isEnabled()) return null;

        // 2. 基础有效性检查 - 确保处理条件满足
        if (metaData == null || !metaData.hasMetaAttributes()) return null;

        // 3. 获取敏感字段配置 - 从元数据中提取敏感字段信息
        Set<String> sensitiveFieldNames = metaData.getSensitiveFieldNames();
        // No sensitive fields means nothing to mask and no cross-table result.
        if (sensitiveFieldNames.isEmpty()) return null;

        // Same-table changes are applied to row before the cross-table step. If any step throws,
        // the catch puts the submitted values back into row and returns null, so no masked value
        // is saved without its cipher and encrypted data.
        JSONObject submittedRow = row == null ? null : new JSONObject(row, row.keySet().toArray(new String[0]));
        try {
            // 4. 字段分类处理 - 区分同表字段和跨表字段
            Map<String, String> sameTableFields = sensitiveFieldNames.stream()
                    .filter(fieldName -> entityName.equals(metaData.getSensitiveTargetTable(fieldName)))
                    .collect(Collectors.toMap(
                        fieldName -> fieldName,
                        fieldName -> fieldName
                    ));

            // Every field whose target table differs from entityName lands here, including one
            // with a null target table. Collectors.toMap rejects that null value with a
            // NullPointerException, which the catch below handles by restoring the row and
            // returning null.
            Map<String, String> crossTableFields = sensitiveFieldNames.stream()
                    .filter(fieldName -> !entityName.equals(metaData.getSensitiveTargetTable(fieldName)))
                    .collect(Collectors.toMap(
                        fieldName -> fieldName,
                        metaData::getSensitiveTargetTable
                    ));

            // 5. 同表模式处理
            if (!sameTableFields.isEmpty()) {
                // Same-table fields are masked first, so the cross-table step sees a row whose
                // same-table fields already hold masked values; the two field sets never overlap.
                processSameTableMode(entityName, row, sameTableFields, metaData);
            }

            // 6. 跨表模式处理 - 返回处理结果
            SensitiveDataEnhancer.SensitiveDataResult crossTableResult = null;
            if (!crossTableFields.isEmpty()) {
                crossTableResult = processCrossTableMode(entityName, row, crossTableFields, metaData);
            }
            // Null when there are no cross-table fields or nothing needs saving to the target
            // table; same-table changes live only in row.
            return crossTableResult;

        } catch (Exception e) {
            if (submittedRow != null) {
                // Clearing before copying back also drops cipher and encrypted columns that were
                // added during processing, not only the changed values.
                row.clear();
                submittedRow.keySet().forEach(key -> row.put(key, submittedRow.get(key)));
            }
            // Errors are logged and never rethrown, so the caller goes on with the restored row
            // and no cross-table result.
            return handleProcessingError("beforeSave处理失败", entityName, row, e);
        }
    }

    /**
     * 判断是否需要处理字段 - 基于分类器结果的处理决策
     *
     * 处理策略：
     * - 原始数据：需要脱敏处理
     * - 已脱敏数据：跳过处理，避免重复操作
     * - 已加密数据：跳过处理，避免重复操作
     * - 空值：跳过处理，无意义
     * - 不确定：跳过处理
     *
     * @param classification 分类结果 - 由分类器判断的数据状态
     * @param fieldName 字段名称
     * @param originalValue 原始字段值
     * @param context 上下文标识 - 用于日志区分
     * @return true表示需要处理，false表示跳过
     */
    private boolean shouldProcessField(SensitiveDataClassifier.DataClassificationResult classification, String fieldName, Object originalValue, String context) {
        // The switch covers every record of the sealed interface without a default, so adding a
        // new result type forces this method to be updated. Only RawData yields true.
        return switch (classification) {
            case SensitiveDataClassifier.DataClassificationResult.RawData rawData -> {
                // 原始数据 - 需要处理
                log.debug("{} 检测到原始数据: {} = {} ({})", context, fieldName, originalValue, rawData.getDescription());
                yield true;
            }
            case SensitiveDataClassifier.DataClassificationResult.AlreadyMasked alreadyMasked -> {
                // 已脱敏数据 - 跳过处理
                log.debug("{} 字段已脱敏，跳过: {} = {} ({})", context, fieldName, originalValue, alreadyMasked.getDescription());
                yield false;
            }
            case SensitiveDataClassifier.DataClassificationResult.AlreadyEncrypted alreadyEncrypted -> {
                // 已加密数据 - 跳过处理
                log.debug("{} 字段已加密，跳过: {} = {} ({})", context, fieldName, originalValue, alreadyEncrypted.getDescription());
                yield false;
            }
            case SensitiveDataClassifier.DataClassificationResult.NullValue nullValue -> {
                // 空值 - 跳过处理
                log.debug("{} 字段为空值，跳过: {} = {} ({})", context, fieldName, originalValue, nullValue.getDescription());
                yield false;
            }
            case SensitiveDataClassifier.DataClassificationResult.Uncertain uncertain -> {
                // 不确定情况 - 跳过处理
                log.debug("{} 字段状态不确定，跳过: {} = {} ({})", context, fieldName, originalValue, uncertain.getDescription());
                yield false;
            }
        };
    }

    /**
     * 统一的异常处理方法
     * 确保敏感数据处理失败时只记录日志，不向外抛出异常
     *
     * @param operation 操作名称描述，用于日志标识
     * @param entityName 实体名称，帮助定位问题模块
     * @param row 数据行，日志中只记录是否为空
     * @param e 异常对象
     * @return 始终返回null，表示没有额外的后处理操作
     */
    private SensitiveDataEnhancer.SensitiveDataResult handleProcessingError(String operation, String entityName, JSONObject row, Exception e) {
        // Row contents are never logged, only a marker saying whether a row was present.
        String rowInfo = row != null ? PROTECTED_ROW_LOG : "null";
        log.error("敏感数据处理失败，将跳过处理: {} -> {}, row={}", operation, entityName, rowInfo, e);
        return null;
    }

    /**
     * 统一的字段处理错误日志记录
     *
     * @param operation 操作名称描述
     * @param fieldName 字段名称
     * @param e 异常对象
     */
    private void handleFieldError(String operation, String fieldName, Exception e) {
        // The message is logged at warn level, and the full stack trace only when debug logging is
        // on.
        log.warn("{} 字段处理出错: {} - {}", operation, fieldName, e.getMessage());
        if (log.isDebugEnabled()) {
            log.debug("{} 字段处理详细错误信息:", operation, e);
        }
    }

    /**
     * 同表模式处理 - 敏感字段直接存储在主表
     *
     * 判断逻辑：
     * 1. 原始数据 → 正常处理
     * 2. 已脱敏数据 → 跳过，避免重复处理
     * 3. 已加密数据 → 跳过，避免重复加密
     *
     * @param entityName 实体名称
     * @param row 数据行对象 - 包含待处理的敏感数据
     * @param sameTableFields 同表字段映射 - 字段名到字段名的映射
     * @param metaData 元数据对象 - 包含敏感字段配置信息
     */
    private void processSameTableMode(String entityName, JSONObject row, Map<String, String> sameTableFields, MetaData metaData) {
        log.debug("处理同表模式: {}, 字段数={}", entityName, sameTableFields.size());

        // 过滤出存在的字段
        sameTableFields.keySet().stream()
                .filter(fieldName -> Optional.ofNullable(row.opt(fieldName)).isPresent())
                .forEach(fieldName -> {
                    // The filter has already removed absent keys, so opt returns a non-null value
                    // here.
                    Object originalValue = row.opt(fieldName);

                    // 使用分类器进行综合数据分类
                    SensitiveDataClassifier.DataClassificationResult classification =
                        classifier.classify(fieldName, originalValue);

                    // Only raw values are processed; masked, encrypted, blank, too-short or
                    // unclassifiable values stay exactly as submitted.
                    if (shouldProcessField(classification, fieldName, originalValue, "同表模式")) {
                        processSingleField(fieldName, originalValue.toString(), row, metaData);
                    }
                });
    }

    /**
     * 单个敏感字段处理
     * 使用统一的SensitiveDataEnhancer确保所有场景处理逻辑一致
     *
     * 处理流程：
     * 1. 调用统一的敏感数据增强器进行处理
     * 2. 验证处理结果的有效性
     * 3. 更新三类字段：原始字段、脱敏字段、加密字段
     *
     * 结果无效时只记录警告日志
     *
     * @param fieldName 字段名
     * @param originalValue 原始值
     * @param row 数据行
     * @param metaData 元数据
     */
    private void processSingleField(String fieldName, String originalValue, JSONObject row, MetaData metaData) {
        // 使用统一的敏感数据增强器处理
        SensitiveDataEnhancer.SensitiveProcessResult processResult =
            SensitiveDataEnhancer.processSensitiveField(
                fieldName,
                originalValue,
                metaData.getSensitiveMaskStrategy(fieldName)
            );

        // When the enhancer returns null or an invalid result, the field keeps its submitted
        // value, no cipher or encrypted columns are added, and only a warning is logged.
        if (processResult != null && processResult.isValid()) {
            row.put(fieldName, processResult.maskedValue());                                       // 原始字段：存储脱敏后的值
            row.put(metaData.getSensitiveCipherField(fieldName), processResult.cipherValue());     // 脱敏字段：存储密文
            row.put(metaData.getSensitiveEncryptedField(fieldName), processResult.encryptedValue()); // 加密字段：存储加密数据

            log.debug("敏感字段处理完成: {} -> {}", fieldName, processResult.maskedValue());
        } else {
            log.warn("敏感字段处理失败或结果无效: {}", fieldName);
        }
    }

    /**
     * 跨表模式处理 - 敏感字段存储在独立的加密表
     *
     * 核心处理流程：
     * 1. 参数验证和配置检查
     * 2. 判断场景类型（新增/更新）
     * 3. 构建或优化加密数据
     * 4. 返回处理结果包装器
     *
     * @param entityName 实体名称
     * @param row 数据行对象 - 包含待处理的敏感数据
     * @param crossTableFields 跨表字段映射 - 字段名到目标表的映射
     * @param metaData 元数据对象 - 包含敏感字段配置信息
     * @return 处理结果包装器，包含目标表、加密数据和关联字段名，无需处理时返回null
     */
    private SensitiveDataEnhancer.SensitiveDataResult processCrossTableMode(String entityName, JSONObject row, Map<String, String> crossTableFields, MetaData metaData) {

        log.debug("处理跨表模式: {}, 字段数={}", entityName, crossTableFields.size());

        // 1. 参数验证和配置检查，取第一个跨表字段的配置
        String targetTable = crossTableFields.keySet().stream()
                .findFirst()
                .map(metaData::getSensitiveTargetTable)
                .orElse(null);
        // Only the first key's configuration is read, so all cross-table fields are expected to
        // share one target table and relation field. Map iteration order decides which field is
        // first.
        String relationField = crossTableFields.keySet().stream()
                .findFirst()
                .map(metaData::getSensitiveRelationField)
                .orElse(null);

        // A missing target table or relation field yields no cross-table result, and the row's
        // cross-table fields stay unmasked.
        if (targetTable == null || relationField == null) {
            log.warn("跨表模式配置无效: targetTable={}, relationField={}", targetTable, relationField);
            return null;
        }

        // 2. 获取关联ID值
        Object relationIdValue = row.opt(relationField);

        // 3. 构建加密数据
        JSONObject cryptoData;
        // An absent relation value means a new row: the crypto record gets an empty
        // source_entity_id. Otherwise the value's text, for example 42 becoming "42", is used to
        // find the existing record.
        if (relationIdValue == null) {
            // 新增场景：关联ID为空字符串，使用新增处理逻辑
            cryptoData = buildNewCryptoData(crossTableFields, row, "", metaData);
        } else {
            // 更新场景：查询现有记录后按变化处理
            cryptoData = buildOptimizedCryptoData(targetTable, relationIdValue.toString(), crossTableFields, row, metaData);
        }

        // 4. 返回处理结果包装器
        return cryptoData.isEmpty() ? null : new SensitiveDataEnhancer.SensitiveDataResult(targetTable, cryptoData, relationField);
    }

    /**
     * 构建新的加密数据 - 使用统一的处理逻辑
     */
    private JSONObject buildNewCryptoData(Map<String, String> crossTableFields, JSONObject row, String relationId, MetaData metaData) {
        // The same raw-value filter as same-table mode is applied per field. Only the cipher and
        // encrypted columns go into the record, while the masked value replaces the field in row.
        JSONObject cryptoData = new JSONObject();
        boolean hasProcessedFields = false; // 标记是否有字段被处理过

        // 遍历所有跨表敏感字段
        for (String fieldName : crossTableFields.keySet()) {
            Object originalValue = row.opt(fieldName);

            // Fields missing from the row contribute nothing to the record.
            if (originalValue == null) continue;

            // 使用分类器判断，避免重复处理已脱敏的数据
            SensitiveDataClassifier.DataClassificationResult classification =
                classifier.classify(fieldName, originalValue);

            if (shouldProcessField(classification, fieldName, originalValue, "跨表新增")) {

                // 使用统一的敏感数据增强器处理
                SensitiveDataEnhancer.SensitiveProcessResult processResult =
                    SensitiveDataEnhancer.processSensitiveField(
                        fieldName,
                        originalValue.toString(),
                        metaData.getSensitiveMaskStrategy(fieldName)
                    );

                // An invalid result leaves the field's plaintext in row and adds nothing for it to
                // the record.
                if (processResult != null && processResult.isValid()) {
                    // 只添加密文和加密数据到加密表
                    cryptoData.put(metaData.getSensitiveCipherField(fieldName), processResult.cipherValue());
                    cryptoData.put(metaData.getSensitiveEncryptedField(fieldName), processResult.encryptedValue());

                    // 同时更新原表字段为脱敏值
                    row.put(fieldName, processResult.maskedValue());

                    hasProcessedFields = true;
                    log.debug("新增加密数据: {} -> {}", fieldName, processResult.maskedValue());
                } else {
                    log.warn("跨表新增字段处理失败: {}", fieldName);
                }
            }
        }

        // 添加元数据字段
        if (hasProcessedFields) {
            // The metadata columns are added only when at least one field was processed, so an
            // empty record tells the caller that nothing needs saving.
            cryptoData.put(SOURCE_ENTITY_ID_FIELD, relationId);
            cryptoData.put(STATE_FIELD, VALID_STATE);   // 初始为有效状态，表示数据有效
            // 每个敏感字段占两列，减去两个元数据字段
            log.debug("跨表加密数据构建完成，包含 {} 个敏感字段", (cryptoData.length() - 2) / 2);
        } else {
            log.debug("所有敏感字段都已脱敏，跳过加密表数据保存");
            // An empty object makes processCrossTableMode return null instead of a result.
            cryptoData = new JSONObject(); // 返回空对象表示无需保存
        }

        return cryptoData;
    }

    /**
     * 优化构建加密数据 - 字段值无变化时不生成新的加密记录
     */
    private JSONObject buildOptimizedCryptoData(String targetTable, String relationId, Map<String, String> crossTableFields, JSONObject row, MetaData metaData) {

        // 1. 查询现有加密数据
        JSONObject existingCrypto = queryExistingCryptoData(targetTable, relationId);

        // A missing record, or a failed query that returned null, falls back to building a
        // brand-new record for this relation id.
        if (existingCrypto == null) {
            // 没有现有数据，直接构造新数据
            log.debug("未找到现有加密数据，按新增处理: {}", targetTable);
            return buildNewCryptoData(crossTableFields, row, relationId, metaData);
        }

        // 2. 以现有记录为基础构建新记录
        JSONObject newCryptoData = new JSONObject(existingCrypto.toString());
        // newCryptoData is a deep copy made through JSON text, so the puts below leave
        // existingCrypto unchanged for each field's cipher comparison. hasChanges becomes true
        // only after a field is successfully re-encrypted.
        boolean hasChanges = false;

        // 3. 变化检测 - 结合分类器和字段值变化检测
        for (String fieldName : crossTableFields.keySet()) {
            Object newValue = row.opt(fieldName);

            if (newValue == null) continue;

            // 1. 使用分类器判断，避免重复处理已脱敏的数据
            SensitiveDataClassifier.DataClassificationResult classification =
                classifier.classify(fieldName, newValue);

            if (shouldProcessField(classification, fieldName, newValue, "跨表更新")) {

                // 2. 字段值变化检测
                String newStr = newValue.toString();
                // optString yields an empty string when the existing record lacks this cipher
                // column.
                String existingCipher = existingCrypto.optString(metaData.getSensitiveCipherField(fieldName));

                // 检查字段是否发生变化
                boolean hasSignificantChange = SubstitutionCipherUtil.hasCipherChanged(newStr, existingCipher);

                // Only when hasCipherChanged reports a change is the value re-encrypted; otherwise
                // the stored cipher and encrypted columns are kept as they are.
                if (hasSignificantChange) {
                    // 字段值发生变化，重新加密处理
                    SensitiveDataEnhancer.SensitiveProcessResult processResult =
                        SensitiveDataEnhancer.processSensitiveField(
                            fieldName,
                            newStr,
                            metaData.getSensitiveMaskStrategy(fieldName)
                        );

                    // An invalid result here changes neither the record nor the row, and logs no
                    // warning.
                    if (processResult != null && processResult.isValid()) {
                        // 更新加密表数据
                        newCryptoData.put(metaData.getSensitiveCipherField(fieldName), processResult.cipherValue());
                        newCryptoData.put(metaData.getSensitiveEncryptedField(fieldName), processResult.encryptedValue());

                        // 同时更新原表字段为脱敏值
                        row.put(fieldName, processResult.maskedValue());

                        hasChanges = true;
                        log.debug("字段值发生变化，更新加密数据: {} -> {}", fieldName, processResult.maskedValue());
                    }
                } else {
                    // 字段值未变化，无需重新加密，但仍需对row中的字段进行脱敏处理
                    String maskedValue = SensitiveDataEnhancer.applyMaskingStrategy(
                        fieldName,
                        newStr,
                        metaData.getSensitiveMaskStrategy(fieldName)
                    );
                    // The row is masked even when nothing changed, so plaintext is never saved
                    // next to the existing crypto record.
                    row.put(fieldName, maskedValue);
                    log.debug("字段值未变化，跳过加密处理: {}", fieldName);
                }
            }
        }

        // 生成加密表记录
        if (hasChanges) {
            // The new record carries all unchanged columns from the old one. With an existing id
            // of 7, it gets old_id 7 and no id, so it is saved as a new row linked to its
            // predecessor. get("id") throws if the old record has no id, and beforeSave's catch
            // then restores the row.
            newCryptoData.put(SOURCE_ENTITY_ID_FIELD, relationId);
            newCryptoData.put(OLD_ID_FIELD, newCryptoData.get("id"));       // 保存旧ID到old_id字段
            newCryptoData.put(STATE_FIELD, VALID_STATE); // 初始状态为有效
            newCryptoData.remove("id");                             // 移除原ID字段，让新记录获得新ID

            log.debug("跨表更新数据构建完成，有字段变化");
            return newCryptoData;
        } else {
            log.debug("跨表更新：无字段变化，不需要保存新的加密记录");
            // No re-encrypted field means no new record; any masking already applied to row still
            // stands.
            return new JSONObject(); // 返回空对象表示无需保存
        }
    }

    /**
     * 查询现有的加密数据记录
     *
     * 在跨表模式的更新场景中，查询目标表中是否存在对应的加密数据记录
     * 使用SqlService直接执行SQL查询
     *
     * 查询条件：
     * - source_entity_id: 源实体ID
     * - f_state = 'valid': 只查询有效状态的记录
     * - 只取第一条记录
     *
     * @param targetTable 目标表名
     * @param relationId 关联ID
     * @return 现有的加密数据，不存在或查询失败时返回null
     */
    private JSONObject queryExistingCryptoData(String targetTable, String relationId) {
        try {
            // 单引号转义，防止关联ID破坏SQL语句
            String escapedRelationId = relationId.replace("'", "''");
            // The relation id is quoted after doubling single quotes, so O'Brien becomes
            // 'O''Brien'. The table name comes from metadata and is concatenated as-is.
            String sql = "SELECT * FROM " + targetTable +
                        " WHERE " + SOURCE_ENTITY_ID_FIELD + " = '" + escapedRelationId + "'" +
                        " AND " + STATE_FIELD + " = '" + VALID_STATE + "'";

            // Page size 1 on page 1 asks for a single row.
            JSONObject queryParams = new JSONObject().put(PAGE_SIZE_PARAM, SINGLE_RESULT_SIZE).put(PAGE_NO_PARAM, SINGLE_RESULT_SIZE);

            JSONArray results = sqlService.querySQL(QUERY_EXISTING_CRYPTO_DESCRIPTION, sql, queryParams);

            // Only the first matching valid record is used.
            return results.isEmpty() ? null : results.getJSONObject(0);

        } catch (Exception e) {
            // 查询失败时返回null
            handleFieldError("查询现有加密数据", targetTable + "(ID:" + relationId + ")", e);
            // Every failure is logged as a field error and reported as "no record", so the caller
            // builds a fresh record instead of failing the save.
            return null;
        }
    }

}
