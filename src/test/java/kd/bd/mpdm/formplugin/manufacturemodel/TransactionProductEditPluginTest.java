/*
 * Exercises the production transaction-type edit form. A new record takes its business type from
 * the list's tree node, and fields show, hide, enable or fill as transactiontype, bomexpandconfig,
 * isprocedure and isinnerprocess change. The tests also cover the F7 pickers, filtered by
 * createorg and purbillmakemethod, and the save-time confirmation that replaces an org's earlier
 * default. newFromList is also used by the outsourcing edit test.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;
import kd.bos.runner.Store;

class TransactionProductEditPluginTest {
    private final Runner r = PropTransactProductListPluginTest.open("mpdm_transactproduct");
    {
        // Reads the opening output in the instance initializer, so each test's assertions look
        // only at what its own steps return.
        r.seen();
    }

    /** Opens a new record from the list with the tree node of the business type chosen. */
    static List<String> newFromList(String list, String bizType) {
        Runner l = PropTransactProductListPluginTest.open(list);
        l.step("{'node':'treeview','id':'" + bizType + "'}");
        l.step("{'op':'new'}");
        return l.step("{'openShown':true}");
    }

    @Test
    void newRecordTakesTreeBizType() {
        List<String> seen = newFromList("mpdm_transactproduct_list", "14");
        // Node 14 leads to transactiontype showing 404 as the first line.
        assertEquals("value: transactiontype = 404", seen.get(0));
        assertEquals(List.of("visible false: tabpageap5", "value: backflushtime = B", "value: stockmaterials = C"), seen.subList(5, 8));
    }

    @Test
    void fieldsShownByDomain() {
        // Setting id 13 shows stockmaterials and materialsource, hides backflushtime and sets
        // producttype to C.
        assertEquals(List.of("value: transactiontype = 403", "visible true: stockmaterials,materialsource", "visible false: backflushtime",
            "value: producttype = C"), r.step("{'set':'transactiontype','value':13}"));
    }

    @Test
    void productTypeFromTypeNumber() {
        // The third output line carries the product type: type 11 gives A and type 12 gives B,
        // while type 13 above gives C.
        assertEquals("value: producttype = A", r.step("{'set':'transactiontype','value':11}").get(2));
        assertEquals("value: producttype = B", r.step("{'set':'transactiontype','value':12}").get(2));
    }

    @Test
    void bomTypesFromExpandScheme() {
        // Scheme 1 fills bomtypes with [1, 2], and scheme 2 clears bomtypes to null.
        assertEquals(List.of("value: bomexpandconfig = 1", "value: bomtypes = [1, 2]"), r.step("{'set':'bomexpandconfig','value':1}"));
        assertEquals(List.of("value: bomexpandconfig = 2", "value: bomtypes = null"), r.step("{'set':'bomexpandconfig','value':2}"));
    }

    @Test
    void bundledProcessSwitchesProcessFields() {
        // Turning isprocedure on enables the process fields, defaults executionmode to A, makes it
        // required and sets isgentechnis true.
        assertEquals(List.of("value: isprocedure = true", "enable true: isgentechnis", "enable true: isprecedingprocess,executionmode,conversionrule,isgentechnis",
            "value: executionmode = A", "mustinput true: executionmode", "value: isgentechnis = true"), r.step("{'set':'isprocedure','value':true}"));
        // Turning it off disables a wider field set, including automaketime, isautomake and
        // purbillmakemethod, then clears executionmode, drops its requirement and sets
        // isgentechnis false.
        assertEquals(List.of("value: isprocedure = false", "enable false: isgentechnis",
            "enable false: conversionrule,automaketime,isautomake,executionmode,proctransmaketime,purbillmakemethod,isprecedingprocess",
            "value: executionmode = null", "mustinput false: executionmode", "enable false: isgentechnis", "value: isgentechnis = false"),
            r.step("{'set':'isprocedure','value':false}"));
    }

    @Test
    void innerProcessNeedsType() {
        assertEquals(List.of("value: isinnerprocess = true", "mustinput true: innerpstype"), r.step("{'set':'isinnerprocess','value':true}"));
    }

    @Test
    void deptPickerListsOrgProductionDepts() {
        r.step("{'set':'createorg','value':1}");
        // With createorg 1, the department picker is restricted to org 21.
        assertEquals(List.of("picker: bos_org [id in [21]] rows [21]"), r.step("{'f7':'producedept'}"));
    }

    @Test
    void rulePickerFollowsPushedBill() {
        r.step("{'set':'purbillmakemethod','value':'pm_purapplybill'}");
        // The conversion-rule picker filters on sourceentitynumber equal to the bill chosen in
        // purbillmakemethod.
        assertEquals(List.of("picker: botp_convertrule [sourceentitynumber = 'pm_purapplybill'] rows [1]"), r.step("{'f7':'conversionrule'}"));
    }

    @Test
    void secondDefaultAsksAndReplaces() {
        // Puts a new Flow default on org 1, where record 1 already holds a Flow default.
        r.step("{'set':'createorg','value':1}");
        r.step("{'set':'transactiontype','value':13}");
        r.step("{'set':'number','value':'P3'}");
        r.step("{'set':'isfault','value':true}");
        assertEquals("confirm: 创建组织（Plant）已设置默认的Flow事务类型，是否需要重新设置？ [save]", r.step("{'op':'save'}").get(0));
        // The success line is third after Yes, and record 1 then loses its isfault flag.
        assertEquals("success: save", r.step("{'confirm':'Yes'}").get(2));
        assertEquals(false, Store.find("mpdm_transactproduct", 1).getBoolean("isfault"));
    }
}
