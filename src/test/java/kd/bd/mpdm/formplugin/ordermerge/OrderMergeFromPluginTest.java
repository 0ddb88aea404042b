/*
 * Tests the order merge form opened as a child of a manufacturing order whose page cache holds
 * ConvertOperationResult. The location, warehouse, inward org and production dept pickers are each
 * filtered by the field they depend on. A cleared prerequisite leads either to a tip or to an
 * empty list. Changing the warehouse clears the location. Closing deletes the converted bill
 * unless it was saved first.
 */
package kd.bd.mpdm.formplugin.ordermerge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;
import kd.bos.servicehelper.QueryServiceHelper;

class OrderMergeFromPluginTest {
    /**
     * The parent form and its cache key mark this bill as one produced by conversion; the close
     * test relies on it.
     */
    private final Runner r = Runner.open("{'data':'src/test/resources/ordermerge/merge.json','form':'pom_ordermerge','pk':950,"
        + "'parent':{'form':'pom_mftorder','cache':{'ConvertOperationResult':'x'}}}");

    @Test
    void locationPickerListsWarehouseLocations() {
        assertEquals(List.of("picker: bd_location [id in [51, 52]] rows [51, 52]"), r.step("{'f7':'locationmg'}"));
        r.step("{'set':'warehousemerge','value':null}");
        // With no warehouse the location filter becomes an empty id list rather than a tip.
        assertEquals(List.of("picker: bd_location [id in []] rows []"), r.step("{'f7':'locationmg'}"));
    }

    @Test
    void warehousePickerFollowsInwardOrg() {
        assertEquals(List.of("picker: bd_warehouse [id in [41, 42]] rows [41, 42]"), r.step("{'f7':'warehousemerge'}"));
        r.step("{'set':'inwardeptmerge','value':null}");
        // Without an inward org the warehouse picker is cancelled with a tip.
        assertEquals(List.of("tip: 请先录入“入库组织”。", "cancel: picker warehousemerge"), r.step("{'f7':'warehousemerge'}"));
    }

    @Test
    void inwardOrgPickerListsReleasedOrgs() {
        assertEquals(List.of("picker: bos_org [id in [110, 210]] rows [110, 210]"), r.step("{'f7':'inwardeptmerge'}"));
        r.step("{'set':'productmerge','value':null}");
        // Clearing the product blocks the inward org picker, which needs a material.
        assertEquals(List.of("tip: 请先录入物料。", "cancel: picker inwardeptmerge"), r.step("{'f7':'inwardeptmerge'}"));
    }

    @Test
    void productionDeptPickerListsOrgDepts() {
        // Only dept 120 belongs to the org and is offered.
        assertEquals(List.of("picker: bos_org [id in [120]] rows [120]"), r.step("{'f7':'proddeptmerge'}"));
    }

    @Test
    void warehouseChangeClearsLocation() {
        assertEquals(List.of("value: warehousemerge = W42", "value: locationmg = null"), r.step("{'set':'warehousemerge','value':42}"));
    }

    @Test
    void unsavedConvertedBillDeletedOnClose() {
        r.step("{'op':'close'}");
        // Closing without save removes record 950.
        assertEquals(false, QueryServiceHelper.exists("pom_ordermerge", 950L));
        // A second Runner with the same options; saving before close keeps record 950.
        Runner saved = Runner.open("{'data':'src/test/resources/ordermerge/merge.json','form':'pom_ordermerge','pk':950,"
            + "'parent':{'form':'pom_mftorder','cache':{'ConvertOperationResult':'x'}}}");
        saved.step("{'op':'save'}");
        saved.step("{'op':'close'}");
        assertEquals(true, QueryServiceHelper.exists("pom_ordermerge", 950L));
    }
}
