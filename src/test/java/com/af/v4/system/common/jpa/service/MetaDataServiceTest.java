/*
 * Verifies MetaDataService on the example hbm mappings. It covers ids, generators, version
 * columns, column types, one-to-many and many-to-one links seen from both sides, and subclasses
 * read from subclass.xml. It also checks the ServiceException for an unknown entity, rejection of
 * a second cross-table target on one entity, loading per data source, and filling a
 * caller-supplied MetaData via enchanceMetaData.
 */
package com.af.v4.system.common.jpa.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.config.DynamicDataSourceConfig;
import com.af.v4.system.common.jpa.TestApplication;
import com.af.v4.system.common.jpa.enums.ColumnTypeEnum;
import com.af.v4.system.common.jpa.enums.IDTypeEnum;
import com.af.v4.system.common.jpa.session.SessionPool;
import com.af.v4.system.common.jpa.types.MetaData;
import com.af.v4.system.common.jpa.types.Pair;
import com.af.v4.system.common.jpa.types.SubClasses;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class MetaDataServiceTest {
    /**
     * These are the entities every data source is expected to hold after loadAllMetaData.
     */
    private static final List<String> ENTITIES = List.of("t_order", "t_order_item", "t_customer", "t_member");

    private final MetaDataService service = TestApplication.bean(MetaDataService.class);

    @Test
    void buildsEntityMetadataFromMapping() {
        MetaData order = service.getMetaMapItemByKey("t_order");
        assertEquals("t_order", order.getTableName());
        assertEquals("id", order.getIdColName());
        assertEquals(ColumnTypeEnum.INTEGER, order.getIdType());
        assertEquals(IDTypeEnum.ID_AUTO, order.getIdGenerator());
        assertEquals("f_version", order.getVerColName());
        assertEquals(ColumnTypeEnum.INTEGER, order.getVerType());
        // Pair is a record, so equality compares both the column name and the ColumnTypeEnum.
        assertEquals(new Pair("f_amount", ColumnTypeEnum.BIG_DECIMAL), order.getColumns().get("f_amount"));
        assertEquals(new Pair("f_time", ColumnTypeEnum.TIMESTAMP), order.getColumns().get("f_time"));
        // 一对多：本实体记录关联实体及外键，关联实体记录本实体的外键及主键类型
        assertEquals(new Pair("t_order_item", "f_order_id"), order.getLinks().get("items"));
        assertEquals(new Pair("f_order_id", ColumnTypeEnum.INTEGER),
                service.getMetaMapItemByKey("t_order_item").getAssociations().get("t_order"));
        // 多对一：关联实体及其主键类型
        assertEquals("t_customer", order.getInverses().get("customer"));
        assertEquals(ColumnTypeEnum.LONG, order.getInverseid().get("customer").value());
        // 双向关联与指向本实体的多对一
        assertEquals(ColumnTypeEnum.INTEGER, service.getMetaMapItemByKey("t_order_item").getInverseid().get("order").value());
        assertEquals(ColumnTypeEnum.LONG, service.getMetaMapItemByKey("t_customer").getInverseid().get("parent").value());
        // 其他主键生成方式
        assertEquals(IDTypeEnum.ID_GUID, service.getMetaMapItemByKey("t_order_item").getIdGenerator());
        MetaData customer = service.getMetaMapItemByKey("t_customer");
        assertEquals(IDTypeEnum.ID_SEQ, customer.getIdGenerator());
        assertEquals("seq_customer", customer.getSequence());
        assertEquals(IDTypeEnum.ID_ASSIGNED, service.getMetaMapItemByKey("t_member").getIdGenerator());

        // An unknown entity fails with code 500 rather than returning null.
        ServiceException unknown = assertThrows(ServiceException.class, () -> service.getMetaMapItemByKey("t_unknown"));
        assertEquals(500, unknown.getCode());
    }

    @Test
    void refusesTwoCrossTableTargetsOnOneEntity() {
        // A separate service with its own SessionPool and mapping directory keeps the conflicting
        // mapping out of the shared context.
        MetaDataService conflicting = new MetaDataService(new DynamicDataSourceConfig(),
                new SessionPool("file:src/test/conflict/*.hbm.xml"));
        assertThrows(IllegalArgumentException.class, () -> conflicting.getMetaMapItemByKey("t_conflict"));
    }

    @Test
    void subclassXmlFillsParentSubclasses() {
        assertEquals(new SubClasses("f_type", "vip"),
                service.getMetaMapItemByKey("t_order").getSubclasses().get("t_vip_order"));
        // The static lookup resolves a subclass entity to its parent entity.
        assertEquals("t_order", MetaDataService.getEntityLiftValueByKey("t_vip_order"));
    }

    @Test
    void loadAllMetaDataFillsEachDataSource() {
        service.loadAllMetaData();
        for (String dataSource : List.of("ds1", "ds2")) {
            // withDataSource switches the thread's data source, so getMetaMap returns that data
            // source's own map; the data source name serves as the assertion message.
            DynamicDataSource.withDataSource(dataSource,
                    () -> assertTrue(MetaDataService.getMetaMap().keySet().containsAll(ENTITIES), dataSource));
        }
    }

    @Test
    void enchanceMetaDataSetsSubclassesAndInverseIdsOnTarget() {
        MetaData target = new MetaData();
        // Links and inverses are preset as mutable maps, and the test then expects links to have
        // gained the items entry.
        target.setLinks(new HashMap<>());
        target.setInverses(new HashMap<>());
        service.enchanceMetaData(target, "t_order");
        assertEquals(new SubClasses("f_type", "vip"), target.getSubclasses().get("t_vip_order"));
        assertEquals(ColumnTypeEnum.LONG, target.getInverseid().get("customer").value());
        assertEquals("t_order_item", target.getLinks().get("items").name());
    }
}
