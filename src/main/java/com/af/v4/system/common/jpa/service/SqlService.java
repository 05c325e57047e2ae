/*
 * Runs a raw SQL query on the calling thread's current data source, resolved through
 * DynamicDataSource, and turns every returned row into a JSONObject keyed by column label. Paging
 * is done client-side by capping the row count and skipping the leading rows. Any SQLException
 * surfaces as a ServiceException with code 500, prefixed with the query's name.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * SQL服务
 * 在当前数据源上执行SQL查询
 */
@Service
public class SqlService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlService.class);

    /**
     * 执行查询
     *
     * @param name 查询描述，用于日志
     * @param sql SQL语句
     * @param params 分页参数：pageNo(从1开始)、pageSize，不给时不分页
     * @return 每行一个JSONObject，按列标签取值
     */
    public JSONArray querySQL(String name, String sql, JSONObject params) {
        int pageSize = params.optInt("pageSize", 0);
        // Paging example: pageNo 3 and pageSize 10 give skip 20. When pageSize is missing or 0,
        // skip stays 0 and every row is read.
        int skip = pageSize > 0 ? (params.optInt("pageNo", 1) - 1) * pageSize : 0;
        LOGGER.debug("{}: {}", name, sql);
        JSONArray result = new JSONArray();
        // The current data source name must be a key in the map given to
        // DynamicDataSource.setDataSources.
        try (Connection connection = DynamicDataSource.getDataSourceMap().get(DynamicDataSource.getDataSource()).getConnection();
             Statement statement = connection.createStatement()) {
            if (pageSize > 0) {
                // Limits the driver to skip + pageSize rows, 30 in the example, so later pages
                // still fetch and discard the earlier rows.
                statement.setMaxRows(skip + pageSize);
            }
            try (ResultSet rs = statement.executeQuery(sql)) {
                ResultSetMetaData rsMeta = rs.getMetaData();
                for (int rowNo = 0; rs.next(); rowNo++) {
                    if (rowNo < skip) {
                        continue;
                    }
                    JSONObject row = new JSONObject();
                    for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
                        // org.json removes a key whose value is null, so a SQL NULL column is
                        // absent from the row rather than present as null.
                        row.put(rsMeta.getColumnLabel(i), rs.getObject(i));
                    }
                    result.put(row);
                }
            }
        } catch (SQLException e) {
            throw new ServiceException("%s执行失败：%s".formatted(name, e.getMessage()), 500);
        }
        return result;
    }
}
