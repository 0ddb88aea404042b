/*
 * Exercises plan scope handling on the manufacturing order form with order.json. The plan scope
 * picker is filtered by org and material. The scope's inward dept, warehouse and location flow
 * into rows and into header mirrors. Switching entrust org and picking a warehouse of another
 * scope both ask for confirmation first. After save, row fields are locked. The static open helper
 * is also used by MftOrderImportTplTest.
 */
package kd.bd.mpdm.formplugin.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class MftOrderPlanScopeEditTest {
    /**
     * Extra option keys from the caller are appended inside the base JSON object.
     */
    static Runner open(String more) {
        Runner r = Runner.open("{'data':'src/test/resources/mftorder/order.json','form':'pom_mftorder'," + more + "}");
        // Reads the opening messages at once, so tests built on this helper compare only what
        // later steps return.
        r.seen();
        return r;
    }

    private final Runner r = open("'pk':900");

    @Test
    void pickerListsScopesOfOrgAndMaterial() {
        // The scope filter is two id lists joined by OR, and it yields scopes 801 and 802 for row
        // 0.
        assertEquals(List.of("picker: msplan_planscope [id in [801] OR (id in [802])] rows [801, 802]"), r.step("{'f7':'planscope','row':0}"));
        r.step("{'addRow':'treeentryentity'}");
        // The added row 2 has no material yet, so the picker is cancelled with a tip instead of
        // opening.
        assertEquals(List.of("tip: 请先录入物料。", "cancel: picker planscope"), r.step("{'f7':'planscope','row':2}"));
    }

    @Test
    void newBillTakesDefaultScopeInwardInfo() {
        // Opened directly rather than through open, so seen still holds the opening messages where
        // the new-bill defaults appear.
        Runner n = Runner.open("{'data':'src/test/resources/mftorder/order.json','form':'pom_mftorder','pk':900,'status':'NEW'}");
        assertTrue(n.seen().containsAll(List.of("value: inwardept[0] = M1", "value: warehouse[0] = W41", "value: location[0] = L51")));
    }

    @Test
    void entrustOrgSwitchClearsRowsOnYes() {
        // The new org is written first, then a confirm with callback key orgChange asks whether to
        // clear the product rows.
        assertEquals(List.of("value: entrustdept = E2", "confirm: 委托组织切换，将清除产品明细信息，是否确认切换？ [orgChange]"),
            r.step("{'set':'entrustdept','value':200}"));
        // On OK every product row is deleted and entryseq drops to -1.
        assertTrue(r.step("{'confirm':'OK'}").containsAll(List.of("rows deleted: treeentryentity all", "value: entryseq = -1")));
    }

    @Test
    void entrustOrgKeptOnNo() {
        Runner n = open("'pk':910");
        n.step("{'op':'newentry'}");
        n.step("{'set':'entrustdept','value':100}");
        // Answering No writes E2 back over the org just set.
        assertEquals(List.of("value: entrustdept = E2"), n.step("{'confirm':'No'}"));
    }

    @Test
    void materialChangeRederivesScope() {
        // Material 211 has plan data in the org, so scope PS1 and its inward dept, warehouse and
        // location fill row 1.
        assertEquals(List.of("value: material[1] = C11", "value: planscope[1] = PS1", "value: inwardept[1] = M1",
            "value: warehouse[1] = W41", "value: location[1] = L51"), r.step("{'set':'material','value':211,'row':1}"));
        // Material 212 has no plan data in the org: the scope is cleared, a tip names material and
        // org, and the material is reset to null.
        assertEquals(List.of("value: material[0] = C12", "value: planscope[0] = null", "tip: 物料“C12”在组织“总装厂”没有计划信息。",
            "value: material[0] = null"), r.step("{'set':'material','value':212,'row':0}"));
    }

    @Test
    void scopeChangeFillsInwardInfo() {
        r.step("{'rowClick':'treeentryentity','row':0}");
        // After row 0 is focused, picking scope 802 fills the row and also the header mirrors
        // entryinwardept and entrywarehouse.
        assertTrue(r.step("{'set':'planscope','value':802,'row':0}").containsAll(List.of("value: warehouse[0] = W43",
            "value: entryinwardept = M1", "value: entrywarehouse = W43")));
    }

    @Test
    void warehouseOfOtherScopeAsksFirst() {
        r.step("{'rowClick':'treeentryentity','row':0}");
        // Warehouse 43 belongs to another scope, so a confirm (callback key warehosecollback) is
        // raised and the mirror is cleared until it is answered.
        assertEquals(List.of("value: entrywarehouse = W43",
            "confirm: 入库仓库（半成品库）属于计划范围（半成品），如修改入库仓库，计划范围也会修改，是否修改入库仓库？ [warehosecollback]",
            "value: entrywarehouse = null"), r.step("{'set':'entrywarehouse','value':43}"));
        // Yes writes warehouse, dept and scope PS2 to row 0, refreshes the mirrors and disables
        // entrylocation.
        assertEquals(List.of("value: warehouse[0] = W43", "value: inwardept[0] = M1", "value: planscope[0] = PS2",
            "value: entrywarehouse = W43", "value: entryinwardept = M1", "enable false: entrylocation"), r.step("{'confirm':'Yes'}"));
    }

    @Test
    void rowStatesFollowScopeUse() {
        // After save, planscope becomes required and visible, and supplyrule and planscope are
        // locked on both rows.
        assertTrue(r.step("{'op':'save'}").containsAll(List.of("mustinput true: planscope", "visible true: planscope",
            "enable false: supplyrule row 0", "enable false: supplyrule row 1", "enable false: planscope row 0", "enable false: planscope row 1")));
    }

    @Test
    void newRowUnderEntrustOrgIsEntrusted() {
        // Record 910 has an entrust org, so its new row gets supply rule C.
        assertTrue(open("'pk':910").step("{'op':'newentry'}").contains("value: supplyrule[0] = C"));
    }
}
