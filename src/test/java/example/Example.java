/*
 * Starts the library as an application would and runs its sensitive-data flow against in-memory
 * databases. start puts a random Base64 key in a system property, creates two H2 databases with
 * the same schema, hands them to DynamicDataSource, then scans the library packages into a Spring
 * context and switches the sensitive feature on. main prints the metadata mapped for t_order, then
 * calls the interceptor's beforeSave on a t_customer row and on a new and a changed t_member row.
 * saveCrypto runs after the caller has stored the main record and inserts the returned crypto
 * columns, keyed by the source id, into the result's target table.
 */
package example;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.sensitive.SensitiveDataInterceptor;
import com.af.v4.system.common.jpa.sensitive.SensitiveDataProperties;
import com.af.v4.system.common.jpa.service.MetaDataService;
import com.af.v4.system.common.jpa.types.MetaData;
import com.af.v4.system.common.plugins.security.SensitiveDataEnhancer;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：按应用的方式启动本库
 * 应用只提供两个H2内存数据源、映射文件(hbm.xml、subclass.xml，在测试资源中)、敏感功能开关、加密密钥和映射用到的表
 */
public class Example {

    /** 映射用到的表 */
    private static final String SCHEMA = """
            CREATE TABLE t_order (id INT AUTO_INCREMENT PRIMARY KEY, f_version INT, f_no VARCHAR(64), f_type VARCHAR(16),
                f_amount DECIMAL(12, 2), f_time TIMESTAMP, f_customer_id BIGINT);
            CREATE TABLE t_order_item (id VARCHAR(36) PRIMARY KEY, f_name VARCHAR(64), f_order_id INT);
            CREATE SEQUENCE seq_customer;
            CREATE TABLE t_customer (id BIGINT PRIMARY KEY, f_name VARCHAR(64), f_name_cipher VARCHAR(64),
                f_name_encrypted VARCHAR(256), f_parent_id BIGINT);
            CREATE TABLE t_member (id INT PRIMARY KEY, f_phone VARCHAR(32));
            CREATE TABLE t_member_crypto (id INT AUTO_INCREMENT PRIMARY KEY, source_entity_id VARCHAR(64),
                f_state VARCHAR(16), old_id INT, f_phone_cipher VARCHAR(64), f_phone_encrypted VARCHAR(256));
            """;

    /**
     * 启动：准备数据源后创建Spring容器，扫描本库的组件
     */
    public static AnnotationConfigApplicationContext start() throws SQLException {
        // 加密密钥由应用保管，示例每次运行随机生成
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        // The property name comes from SensitiveDataEnhancer.KEY_PROPERTY; 16 random bytes encode
        // to a 24-character Base64 string, and a new key is made on every run.
        System.setProperty(SensitiveDataEnhancer.KEY_PROPERTY, Base64.getEncoder().encodeToString(key));

        // LinkedHashMap keeps ds1 ahead of ds2 in insertion order.
        Map<String, DataSource> dataSources = new LinkedHashMap<>();
        for (String name : List.of("ds1", "ds2")) {
            JdbcDataSource dataSource = new JdbcDataSource();
            // DB_CLOSE_DELAY=-1 keeps each in-memory database alive after this connection closes,
            // so the tables created here are still there for later connections; DATABASE_TO_LOWER
            // folds unquoted names to lower case.
            dataSource.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
            try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
                // The whole SCHEMA text runs in one execute call, so both databases get the same
                // tables and sequence.
                statement.execute(SCHEMA);
            }
            dataSources.put(name, dataSource);
        }
        DynamicDataSource.setDataSources("ds1", dataSources);

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4.system.common");
        // The flag is set on the properties bean after the context has started, before main
        // fetches the interceptor and calls beforeSave.
        context.getBean(SensitiveDataProperties.class).setEnabled(true);
        return context;
    }

    /**
     * 调用方保存主表记录后，把跨表结果按源记录id存入加密表
     */
    public static void saveCrypto(SensitiveDataEnhancer.SensitiveDataResult result, Object sourceId) throws SQLException {
        // put adds source_entity_id to the object returned by cryptoData() and returns that same
        // object; the id goes in as a string to match the VARCHAR column.
        JSONObject data = result.cryptoData().put("source_entity_id", sourceId.toString());
        // Column order is fixed once here so placeholders and parameter indexes line up, e.g. two
        // crypto columns plus source_entity_id give three question marks.
        List<String> columns = new ArrayList<>(data.keySet());
        // Table and column names are joined into the SQL text from the result; only the values go
        // through placeholders.
        String sql = "INSERT INTO " + result.targetTable() + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", columns.stream().map(column -> "?").toList()) + ")";
        // Takes the data source registered under the name DynamicDataSource.getDataSource()
        // returns at this moment.
        DataSource dataSource = DynamicDataSource.getDataSourceMap().get(DynamicDataSource.getDataSource());
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < columns.size(); i++) {
                // JDBC parameters are numbered from 1, hence i + 1.
                statement.setObject(i + 1, data.get(columns.get(i)));
            }
            statement.executeUpdate();
        }
    }

    public static void main(String[] args) throws SQLException {
        // try-with-resources closes the Spring context when main finishes.
        try (AnnotationConfigApplicationContext context = start()) {
            MetaDataService metaDataService = context.getBean(MetaDataService.class);
            SensitiveDataInterceptor interceptor = context.getBean(SensitiveDataInterceptor.class);

            MetaData order = metaDataService.getMetaMapItemByKey("t_order");
            System.out.println("== 实体 t_order 的元数据");
            System.out.println("表: " + order.getTableName());
            System.out.println("主键: " + order.getIdName() + " 列 " + order.getIdColName() + " 类型 " + order.getIdType()
                    + " 生成方式 " + order.getIdGenerator());
            System.out.println("乐观锁: " + order.getVerName() + " 列 " + order.getVerColName() + " 类型 " + order.getVerType());
            System.out.println("字段: " + order.getColumns());
            System.out.println("一对多: " + order.getLinks());
            System.out.println("多对一: " + order.getInverses() + " " + order.getInverseid());
            System.out.println("子类: " + order.getSubclasses());

            JSONObject customer = new JSONObject().put("f_name", "张三丰");
            System.out.println("== 同表模式 t_customer，输入: " + customer);
            // The row is printed again after beforeSave to show what would be saved; the return
            // value is not used in this mode.
            interceptor.beforeSave("t_customer", customer, metaDataService.getMetaMapItemByKey("t_customer"));
            System.out.println("保存前的行: " + customer);

            MetaData member = metaDataService.getMetaMapItemByKey("t_member");
            JSONObject newMember = new JSONObject().put("f_phone", "13812345678");
            System.out.println("== 跨表模式 t_member 新增，输入: " + newMember);
            // The cross-table result carries the target table and crypto data that saveCrypto
            // needs.
            SensitiveDataEnhancer.SensitiveDataResult created = interceptor.beforeSave("t_member", newMember, member);
            System.out.println("结果: " + created);
            System.out.println("保存前的行: " + newMember);

            // Source id 1 is the same id the following change uses.
            saveCrypto(created, 1);
            JSONObject changedMember = new JSONObject().put("id", 1).put("f_phone", "13900001111");
            System.out.println("== 加密记录已按源id 1 保存；跨表模式 t_member 修改，输入: " + changedMember);
            SensitiveDataEnhancer.SensitiveDataResult updated = interceptor.beforeSave("t_member", changedMember, member);
            // The update result is only printed here, not stored through saveCrypto.
            System.out.println("新的加密数据: " + updated.cryptoData());
            System.out.println("保存前的行: " + changedMember);
        }
    }
}
