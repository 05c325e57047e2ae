/*
 * Exercises SensitiveDataInterceptor.beforeSave against the shared test context in both storage
 * modes. For t_customer, the masked value, cipher and ciphertext go into the row itself and the
 * call returns null. For t_member, a SensitiveDataResult carries crypto data for t_member_crypto,
 * linked by id. The tests also cover already-masked input, the enabled switch, updates that keep
 * or change the value, and a failure while building the crypto data.
 */
package com.af.v4.system.common.jpa.sensitive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.TestApplication;
import com.af.v4.system.common.jpa.service.MetaDataService;
import com.af.v4.system.common.jpa.types.MetaData;
import com.af.v4.system.common.plugins.security.SensitiveDataEnhancer.SensitiveDataResult;

import example.Example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SensitiveDataInterceptorTest {
    /**
     * Beans come from the single shared context, so state such as the enabled flag is shared with
     * other tests.
     */
    private final SensitiveDataInterceptor interceptor = TestApplication.bean(SensitiveDataInterceptor.class);
    private final MetaDataService metaDataService = TestApplication.bean(MetaDataService.class);
    private final SensitiveDataClassifier classifier = new SensitiveDataClassifier();

    @Test
    void sameTableMasksCiphersAndEncryptsIntoTheRow() {
        MetaData customer = metaDataService.getMetaMapItemByKey("t_customer");
        JSONObject row = new JSONObject().put("f_name", "张三丰");
        // Same-table mode returns null and rewrites the row in place: "张三丰" becomes "张**" by the
        // NAME rule, and the _cipher and _encrypted columns are added.
        assertNull(interceptor.beforeSave("t_customer", row, customer));
        assertEquals("张**", row.get("f_name"));
        assertNotEquals("张三丰", row.get("f_name_cipher"));
        assertInstanceOf(SensitiveDataClassifier.DataClassificationResult.AlreadyEncrypted.class,
                classifier.classify("f_name_encrypted", row.get("f_name_encrypted")));

        JSONObject masked = new JSONObject().put("f_name", "张**");
        interceptor.beforeSave("t_customer", masked, customer);
        // An already-masked input leaves the row exactly as it was; no cipher or encrypted columns
        // are added.
        assertEquals("{\"f_name\":\"张**\"}", masked.toString());

        SensitiveDataProperties properties = TestApplication.bean(SensitiveDataProperties.class);
        // The finally block switches the flag back on because it lives in a shared bean.
        properties.setEnabled(false);
        try {
            JSONObject untouched = new JSONObject().put("f_name", "张三丰");
            assertNull(interceptor.beforeSave("t_customer", untouched, customer));
            assertEquals("{\"f_name\":\"张三丰\"}", untouched.toString());
        } finally {
            properties.setEnabled(true);
        }
    }

    @Test
    void crossTableNewRowGivesCryptoData() {
        JSONObject row = new JSONObject().put("f_phone", "13812345678");
        SensitiveDataResult result = interceptor.beforeSave("t_member", row, metaDataService.getMetaMapItemByKey("t_member"));
        assertEquals("t_member_crypto", result.targetTable());
        assertEquals("id", result.relationField());
        JSONObject crypto = result.cryptoData();
        assertNotEquals("13812345678", crypto.getString("f_phone_cipher"));
        assertInstanceOf(SensitiveDataClassifier.DataClassificationResult.AlreadyEncrypted.class,
                classifier.classify("f_phone_encrypted", crypto.get("f_phone_encrypted")));
        // A new row has no id, so the source id is empty, and f_state marks the crypto record as
        // valid.
        assertEquals("", crypto.get("source_entity_id"));
        assertEquals("valid", crypto.get("f_state"));
        assertEquals("138****5678", row.get("f_phone"));
    }

    @Test
    void crossTableUpdateWritesNewCryptoOnlyWhenValueChanges() throws SQLException {
        MetaData member = metaDataService.getMetaMapItemByKey("t_member");
        // Seeds t_member_crypto with crypto data for member id 7 via Example.saveCrypto, so the
        // updates below find an existing record.
        Example.saveCrypto(interceptor.beforeSave("t_member", new JSONObject().put("f_phone", "13812345678"), member), 7);

        JSONObject same = new JSONObject().put("id", 7).put("f_phone", "13812345678");
        // When the phone matches the stored one, no new crypto data is produced (the result is
        // null), but the row is still masked.
        assertNull(interceptor.beforeSave("t_member", same, member));
        assertEquals("138****5678", same.get("f_phone"));

        JSONObject changed = new JSONObject().put("id", 7).put("f_phone", "13900001111");
        JSONObject crypto = interceptor.beforeSave("t_member", changed, member).cryptoData();
        // A changed value yields a new crypto record that points to the existing one through
        // old_id and carries no id of its own.
        assertEquals(cryptoRecordId("7"), crypto.get("old_id"));
        assertFalse(crypto.has("id"));
        assertEquals("7", crypto.get("source_entity_id"));
        assertEquals("139****1111", changed.get("f_phone"));
    }

    @Test
    void crossTableFailureLeavesRowUnmasked() throws SQLException {
        // 现有加密记录没有id列，构建新记录时失败
        try (Connection connection = DynamicDataSource.getDataSourceMap().get(DynamicDataSource.getDataSource()).getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE t_member_legacy (source_entity_id VARCHAR(64), f_state VARCHAR(16), f_phone_cipher VARCHAR(64));"
                    + "INSERT INTO t_member_legacy VALUES ('8', 'valid', 'old')");
        }
        // Copies t_member's f_phone attributes into a mutable map and redirects only the target
        // table, so the rest of the configuration matches t_member.
        Map<String, String> phone = new HashMap<>(metaDataService.getMetaMapItemByKey("t_member").getMetaAttributes().get("f_phone"));
        phone.put("sensitive-target-table", "t_member_legacy");
        MetaData legacy = new MetaData();
        // This MetaData carries nothing except these attributes.
        legacy.setMetaAttributes(Map.of("f_phone", phone));

        JSONObject row = new JSONObject().put("id", 8).put("f_phone", "13900001111");
        // On that failure, beforeSave returns null and leaves the raw value in the row.
        assertNull(interceptor.beforeSave("t_member", row, legacy));
        assertEquals("13900001111", row.get("f_phone"));
    }

    /**
     * Reads the id of the first t_member_crypto row for the given source id; it expects such a row
     * to exist.
     */
    private static Object cryptoRecordId(String sourceId) throws SQLException {
        try (Connection connection = DynamicDataSource.getDataSourceMap().get(DynamicDataSource.getDataSource()).getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT id FROM t_member_crypto WHERE source_entity_id = ?")) {
            statement.setString(1, sourceId);
            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getObject(1);
            }
        }
    }
}
