/*
 * Edits work centres from workcentre.json, with r as saved centre 100 and n as a new centre. The
 * instance initializer drains both open event lists, so each test sees only the events of its own
 * steps. The tests cover F7 picker filters, group-driven fields, product and capacity entries with
 * formula results, filling from an activity standard, save checks, the sharing link and copy.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;
import kd.bos.runner.Store;

class MPDMWorkcentreEditTest {
    /**
     * The list test reuses this fragment to open the same data.
     */
    static final String DATA = "'data':'src/test/resources/routebasedata/workcentre.json'";
    private final Runner r = Runner.open("{" + DATA + ",'form':'mpdm_workcentre','pk':100}");
    private final Runner n = Runner.open("{" + DATA + ",'form':'mpdm_workcentre'}");

    {
        r.seen();
        // A new centre opens with activestandard mandatory, and choosing a group can lift that.
        assertEquals(List.of("mustinput true: activestandard"), n.seen());
    }

    @Test
    void resourcePickerLeavesOutUsedSharedResources() {
        // The excluded id list can repeat an id: 60 appears three times, and 61 and 62 remain.
        assertEquals(List.of("picker: mpdm_resources [id not in [60, 60, 60]] rows [61, 62]"), r.step("{'f7':'resource','row':0}"));
    }

    @Test
    void warehousePickerFollowsRelatedInventoryOrgs() {
        assertEquals(List.of("picker: bd_warehouse [id in [40]] rows [40]"), r.step("{'f7':'warehouse'}"));
        r.step("{'set':'createorg','value':0}");
        // createorg 0 makes the warehouse picker fail with a parameter error instead of opening.
        assertEquals(List.of("error: 未指定协作组织类型或受托组织，参数异常。"), r.step("{'f7':'warehouse'}"));
    }

    @Test
    void locationPickerNeedsWarehouse() {
        assertEquals(List.of("tip: 请先录入仓库。", "cancel: picker location"), r.step("{'f7':'location'}"));
        r.step("{'set':'warehouse','value':40}");
        // Warehouse 40 limits locations to 50.
        assertEquals(List.of("picker: bd_location [id in [50]] rows [50]"), r.step("{'f7':'location'}"));
    }

    @Test
    void processPickerListsEntryProcesses() {
        assertEquals(List.of("picker: mpdm_processactivity [id in [110]] rows [110]"), r.step("{'f7':'processactive'}"));
    }

    @Test
    void formulaPickerFollowsRowProcessStage() {
        assertEquals(List.of("picker: mpdm_processformula [processstage = 'S1'] rows [130]"), r.step("{'f7':'activeformula','row':0}"));
        // Row index 1 is shown as row 2 in the tip. It has no process code, so its report formula
        // picker is cancelled.
        assertEquals(List.of("tip: 请填写工序活动分录第2行工序编码。", "cancel: picker reportformula"), r.step("{'f7':'reportformula','row':1}"));
    }

    @Test
    void newCentreTakesGroupAndParentFromListNode() {
        Runner c = Runner.open("{" + DATA + ",'form':'mpdm_workcentre','parent':{'form':'mpdm_workcentre_list','params':{'createOrg':1},"
            + "'steps':[{'node':'treeview','id':'100workcent'}]}}");
        // Opened from the list after clicking node 100workcent, the new centre takes group-driven
        // values first and then parent WC1. activestandard loses mustinput after each of those
        // changes.
        assertEquals(List.of("value: groupid = manual", "value: abilitytype = B", "mustinput false: activestandard", "value: parentcenter = WC1",
            "mustinput false: activestandard"), c.seen());
    }

    @Test
    void groupSetsAbilityTypeAndMandatoryStandard() {
        assertEquals(List.of("value: groupid = manual", "value: abilitytype = B", "mustinput false: activestandard"),
            n.step("{'set':'groupid','value':20}"));
    }

    @Test
    void duplicateProductDimensionIsUndone() {
        r.step("{'addRow':'entryproduct'}");
        r.step("{'set':'producttype','value':'A','row':1}");
        r.step("{'set':'capagroupnum','value':90,'row':1}");
        // The material is set and then reset to null with a tip, because product type, material
        // and capability group now repeat an existing combination.
        assertEquals(List.of("value: materielf7[1] = 70", "tip: 产品维度+物料+能力项组重复，请重新选择。", "value: materielf7[1] = null"),
            r.step("{'set':'materielf7','value':70,'row':1}"));
    }

    @Test
    void capabilityGroupBuildsCapacitiesAndFormulaComputes() {
        n.step("{'addRow':'entryproduct'}");
        n.step("{'set':'capagroupnum','value':90,'row':0}");
        // Capability group 90 expands into two fixed capacity rows, and the first has
        // createrfield1 9.
        assertEquals(2, n.model().getEntryEntity("subentryentityfix").size());
        assertEquals(9L, n.model().getEntryEntity("subentryentityfix").get(0).getLong("createrfield1"));
        n.step("{'set':'capacityqty','value':4,'row':0}");
        // Capacities 4 and 6 give a result of 8.00 at the default precision. Precision 1 gives
        // 8.0, which is the fourth event of that step.
        assertEquals(List.of("value: capacityqty[1] = 6", "value: completeresult[0] = 8.00"), n.step("{'set':'capacityqty','value':6,'row':1}"));
        assertEquals("value: completeresult[0] = 8.0", n.step("{'set':'precision','value':1,'row':0}").get(3));
    }

    @Test
    void formulaWithoutMatchingFixedCapacityStaysEmpty() {
        n.step("{'addRow':'entryproduct'}");
        n.step("{'set':'capagroupnum','value':91,'row':0}");
        // Group 91 yields no result write, so only the quantity is echoed.
        assertEquals(List.of("value: capacityqty[0] = 4"), n.step("{'set':'capacityqty','value':4,'row':0}"));
    }

    @Test
    void activityStandardFillsProcesses() {
        // Standard 140 clears the process table and then adds one row from activity 110 with
        // quantity 1.5 and active formula 130.
        assertEquals(List.of("value: activestandard = 140", "rows deleted: processactivetable all", "rows added: processactivetable [0]",
            "value: processnumber[0] = 110", "value: processqty[0] = 1.5", "value: processunit[0] = 0", "value: activeformula[0] = 130",
            "value: reportformula[0] = 0"), r.step("{'set':'activestandard','value':140}"));
    }

    @Test
    void saveRefusesNumberInUseAndLinksProducts() {
        n.step("{'set':'number','value':'WC1'}");
        // Save resets backflushflag first and is then cancelled, because WC1 is already used in
        // that org.
        assertEquals(List.of("value: backflushflag = 0", "tip: 使用组织下存在编码为WC1的数据，请检查。", "cancel: save"), n.step("{'op':'save'}"));
        n.step("{'set':'number','value':'WC9'}");
        n.step("{'addRow':'entryproduct'}");
        assertEquals(List.of("success: save"), n.step("{'op':'save'}"));
        Object id = n.model().getDataEntity().getPkValue();
        // After saving, the product row's workcentf7 points to the new centre's own pk.
        assertEquals(id, Store.find("mpdm_workcentre", id).getDynamicObjectCollection("entryproduct").get(0).getDynamicObject("workcentf7").getPkValue());
    }

    @Test
    void savedCentreKeepsItsOwnNumber() {
        // Centre 100 already holds WC1, and saving it does not count its own number as a clash.
        assertEquals(List.of("value: backflushflag = 0", "success: save"), r.step("{'op':'save'}"));
    }

    @Test
    void resourceLinkOpensSharingDialog() {
        // The link passes entryIndex, resouce and workcentid and tags the show reload. openShown
        // runs the dialog, which lists WC2.
        assertEquals(List.of("show: mpdm_sharingresouce {entryIndex=0, resouce=60, workcentid=100} [reload]"), r.step("{'link':'resource','row':0}"));
        assertEquals(List.of("rows added: entryentity [0]", "value: workcentnumber[0] = WC2"), r.step("{'openShown':true}"));
    }

    @Test
    void copyDropsResources() {
        assertEquals(List.of("copy: 100"), r.step("{'op':'copy'}"));
        // The copy has an empty entryresouce entry.
        assertEquals(0, r.model().getEntryEntity("entryresouce").size());
    }
}
