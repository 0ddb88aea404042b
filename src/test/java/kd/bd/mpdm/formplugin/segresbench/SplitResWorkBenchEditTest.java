/*
 * Drives the workbench pages for restructuring, inventory restructuring and segmentation through a
 * Runner loaded from segres.json. Each test checks the exact lines a user step prints: values
 * written, rows deleted, enable changes, tips, confirms, pickers and forms shown. SegRes.open has
 * already read each page's opening lines, so a step's list holds only what that step caused. Ids
 * and numbers such as org 100 (M1), org 200 (M2) and material 32 come from the shared data file.
 */
package kd.bd.mpdm.formplugin.segresbench;

import static kd.bd.mpdm.formplugin.segresbench.SegRes.INVENT;
import static kd.bd.mpdm.formplugin.segresbench.SegRes.PRODUCT;
import static kd.bd.mpdm.formplugin.segresbench.SegRes.has;
import static kd.bd.mpdm.formplugin.segresbench.SegRes.open;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;

class SplitResWorkBenchEditTest {
    /**
     * JUnit's per-method instances give each test a fresh copy of product record 1.
     */
    private final Runner r = open(PRODUCT, 1);

    @Test
    void newPageTakesFirstPermittedOrg() {
        // With no pk the page is new, and its org defaults to the first permitted org, whose
        // number is M1.
        assertEquals("M1", ((DynamicObject) open(PRODUCT, null).model().getValue("org")).getString("number"));
    }

    @Test
    void orderPickerFillsRowAndRejectsUsedEntryOrMissingOrg() {
        // Makes before-row 0 the current row that the picker fills.
        r.step("{'rowClick':'beforesegmentrestruc','row':0}");
        // The filter keeps audited orders with entries in status A and product type C, leaves out
        // initial bills, and keeps the page's org 100. It also excludes entry 601, which the page
        // already uses.
        has(r.step("{'click':'srcbillno'}"), "show: bos_listf7 of pom_mftorder where [billstatus = 'C', treeentryentity.bizstatus = 'A', isinitbill = false, "
            + "treeentryentity.producttype = 'C', treeentryentity.id not in [601], org = 100] [srcbillno]");
        // The result is only the duplicate tip, so no field is written.
        assertEquals(List.of("tip: 生产工单“MO-1”当前所选分录已存在于第“1”行，请勿重复选取。"), r.step("{'close':[{'pk':60,'entry':601}]}"));
        // Appends a third before-row, index 2, which the next pick fills.
        r.step("{'op':'beforenewentry'}");
        r.step("{'click':'srcbillno'}");
        // Picking unused entry 602 copies the order's number, material, types and separable base
        // quantity 4 into row 2.
        has(r.step("{'close':[{'pk':60,'entry':602}]}"), "value: srcbillno[2] = MO-1", "value: mftorderentryid[2] = 602", "value: mftmaterial[2] = 32",
            "value: transactiontype[2] = 41", "value: biztype[2] = 51", "value: separablebaseqty[2] = 4");
        // Clearing the org goes through the same clear-workbench confirm as an org change,
        // answered Yes.
        r.step("{'set':'org','value':null}");
        r.step("{'confirm':'Yes'}");
        // With no org the picker does not open, and only a tip is printed.
        assertEquals(List.of("tip: 请先录入“生产组织”。"), r.step("{'click':'srcbillno'}"));
    }

    @Test
    void deletingBeforeRowDeletesItsAfterRows() {
        r.step("{'rowClick':'beforesegmentrestruc','row':0}");
        // The linked after-row is deleted before the before-row itself.
        assertEquals(List.of("rows deleted: endrestrucorder [0]", "rows deleted: beforesegmentrestruc [0]"), r.step("{'op':'beforedeleteentry'}"));
    }

    @Test
    void segmentationRefreshesQuantities() {
        // Segmentation on record 3 succeeds and then writes fresh totals and separable quantities.
        // In this data each quantity is one tenth of its base quantity, for example 9 to 0.9 and
        // 15 to 1.50.
        assertEquals(List.of("success: dosegmentation", "value: totalseparableqty[0] = 0.9", "value: totalseparablebaseqty[0] = 9",
            "value: separablebaseqty[0] = 15", "value: separableqty[0] = 1.50"), open(SegRes.SEGMENT, 3).step("{'op':'dosegmentation'}"));
    }

    @Test
    void orgChangeAsksThenClearsOrRestores() {
        // The confirm payload carries the field, old value 100, new value 200 and callback id
        // orgChange, so either answer can be applied afterwards.
        has(r.step("{'set':'org','value':200}"), "confirm: 切换生产组织将会清空当前工作台所有数据，是否切换？ [{\"oldVal\":100,\"field\":\"org\",\"callBackId\":\"orgChange\",\"newVal\":200}]");
        // Answering No puts back old org 100, printed as its number M1.
        assertEquals(List.of("value: org = M1"), r.step("{'confirm':'No'}"));
        r.step("{'set':'org','value':200}");
        // Answering Yes empties both entries: before-rows first, then after-rows.
        assertEquals(List.of("rows deleted: beforesegmentrestruc all", "rows deleted: endrestrucorder all"), r.step("{'confirm':'Yes'}"));
    }

    @Test
    void typedBillNumberRevertsOrClearsOldAfterRows() {
        // The typed text X is written, then replaced by the row's stored number MO-1, and a tip
        // asks the user to pick an order.
        assertEquals(List.of("value: srcbillno[0] = X", "value: srcbillno[0] = MO-1", "tip: 请选择生产工单。"), r.step("{'set':'srcbillno','value':'X','row':0}"));
        // For row 1 the typed MO-2 clears the totals and deletes after-row 0, and then the bill
        // number itself ends as null.
        assertEquals(List.of("value: srcbillno[1] = MO-2", "value: totalseparableqty[1] = null", "value: totalseparablebaseqty[1] = null",
            "rows deleted: endrestrucorder [0]", "value: srcbillno[1] = null"), r.step("{'set':'srcbillno','value':'MO-2','row':1}"));
    }

    @Test
    void inventMaterialMustBeNewAndFillsRow() {
        // The inventory page, record 2, already uses material 32.
        Runner inv = open(INVENT, 2);
        // A material already on the page is written, set back to null and reported with a tip.
        assertEquals(List.of("value: mftmaterial[0] = 32", "value: mftmaterial[0] = null", "tip: 当前所选物料已存在。"),
            inv.step("{'set':'mftmaterial','value':32,'row':0}"));
        // A new material 33 fills in material B and both units.
        has(inv.step("{'set':'mftmaterial','value':33,'row':1}"), "value: material[1] = B", "value: unit[1] = 1", "value: baseunit[1] = 1");
        // Filling a material adds no after-row; the entry still has one row.
        assertEquals(1, inv.model().getEntryRowCount("endrestrucorder"));
        // On a fresh page, clearing row 1's material also deletes after-row 1.
        assertEquals(List.of("value: mftmaterial[1] = null", "rows deleted: endrestrucorder [1]"),
            open(INVENT, 2).step("{'set':'mftmaterial','value':null,'row':1}"));
    }

    @Test
    void transactionTypeRecomputesSeparableQty() {
        // Transaction type 42 recomputes base quantity 15 and quantity 1.50.
        assertEquals(List.of("value: transactiontype[0] = 42", "value: separablebaseqty[0] = 15", "value: separableqty[0] = 1.50"),
            r.step("{'set':'transactiontype','value':42,'row':0}"));
    }

    @Test
    void requireTypeRederivesRouteAndBom() {
        // The requirement type re-derives the route (R1) and then the BOM (BOM1).
        assertEquals(List.of("value: splitrequiretype[0] = 97", "value: splitprocessroute[0] = R1", "value: splitbomid[0] = BOM1"),
            r.step("{'set':'splitrequiretype','value':97,'row':0}"));
    }

    @Test
    void returnMaterialSetsInventoryInfoAndUnit() {
        // Material 32 fills in inventory info 81, master 22 and unit 1, and the aux property cell
        // is disabled.
        assertEquals(List.of("value: retmftmaterial[0] = 32", "value: retmaterielinv[0] = 81", "value: retmftmaster[0] = 22", "value: retmaterialunitid[0] = 1",
            "enable false: retauxpropertyid row 0"), r.step("{'set':'retmftmaterial','value':32,'row':0}"));
        // Clearing the material clears the master and unit it had filled in.
        has(r.step("{'set':'retmftmaterial','value':null,'row':0}"), "value: retmftmaster[0] = null", "value: retmaterialunitid[0] = null");
    }

    @Test
    void wbsSetsProjectAndOtherProjectClearsWbs() {
        // Choosing WBS 95 fills in its project, P1.
        assertEquals(List.of("value: retwbs[0] = 95", "value: retbdproject[0] = P1"), r.step("{'set':'retwbs','value':95,'row':0}"));
        // Project 92 (P2) clears the WBS, which belongs to another project.
        assertEquals(List.of("value: retbdproject[0] = P2", "value: retwbs[0] = null"), r.step("{'set':'retbdproject','value':92,'row':0}"));
    }

    @Test
    void supplyOrgClearsWarehouseAndLocationFollowsWarehouse() {
        // Warehouse 11 enables the location cell.
        assertEquals(List.of("value: bewarehouse[0] = 11", "enable true: belocation row 0"), r.step("{'set':'bewarehouse','value':11,'row':0}"));
        // Changing the supply org clears the warehouse and disables the location again.
        assertEquals(List.of("value: besupplyorg[0] = M2", "value: bewarehouse[0] = null", "enable false: belocation row 0"),
            r.step("{'set':'besupplyorg','value':200,'row':0}"));
        r.step("{'set':'retwarehouse','value':12,'row':0}");
        // The return side follows the same rule: a new supply org clears the return warehouse.
        has(r.step("{'set':'retsupplyorgid','value':200,'row':0}"), "value: retwarehouse[0] = null");
    }

    @Test
    void operationNumbersMustAscend() {
        // 5 breaks the ascending order, so row 1 goes back to 10 and a tip is shown.
        has(r.step("{'set':'retoprno','value':'5','row':1}"), "value: retoprno[1] = 10", "tip: 请根据当前已有工序号填写正确顺序排列的工序号。");
        // The parent operation number does not keep x and ends as an empty string, not null.
        assertEquals(List.of("value: retoprparent[0] = x", "value: retoprparent[0] = "), r.step("{'set':'retoprparent','value':'x','row':0}"));
    }

    @Test
    void plannedReturnQtyNeedsMaterialElseShowsNothing() {
        // With no material the quantity stays at 3, and only a tip is added.
        assertEquals(List.of("value: retplanreturnbaseqty[0] = 3", "tip: 请先录入物料。"), r.step("{'set':'retplanreturnbaseqty','value':3,'row':0}"));
        r.step("{'set':'retmftmaterial','value':32,'row':0}");
        // Once a material is set, the quantity is accepted with no tip.
        assertEquals(List.of("value: retplanreturnbaseqty[0] = 4"), r.step("{'set':'retplanreturnbaseqty','value':4,'row':0}"));
    }

    @Test
    void pickersAreFilteredOrNeedPrerequisite() {
        // The warehouse picker is cancelled until a supply org is entered.
        assertEquals(List.of("tip: 请先录入“供货库存组织”。", "cancel: picker retwarehouse"), r.step("{'f7':'retwarehouse','row':0}"));
        r.step("{'set':'retsupplyorgid','value':200,'row':0}");
        // Only warehouse 11 qualifies for org 200.
        assertEquals(List.of("picker: bd_warehouse [id in [11]] rows [11]"), r.step("{'f7':'retwarehouse','row':0}"));
        // The filter names operations 1101 and 1102, but no stored row matches, so the list is
        // empty.
        assertEquals(List.of("picker: sfc_manftechopr [id in [1101, 1102]] rows []"), r.step("{'f7':'retmanftech','row':0}"));
        r.step("{'set':'besupplyorg','value':200,'row':0}");
        assertEquals(List.of("picker: bd_warehouse [id in [11]] rows [11]"), r.step("{'f7':'bewarehouse','row':0}"));
        // BOMs are filtered by the row's material master 21 and by id 401.
        assertEquals(List.of("picker: pdm_mftbom [materialid = 21, id in [401]] rows [401]"), r.step("{'f7':'bomid','row':0}"));
        // The WBS picker needs a component first, then a project.
        assertEquals(List.of("tip: 请先录入组件编码。", "cancel: picker retwbs"), r.step("{'f7':'retwbs','row':0}"));
        r.step("{'set':'retmftmaterial','value':32,'row':0}");
        r.step("{'set':'retbdproject','value':91,'row':0}");
        // Project 91 limits the WBS picker to 95.
        assertEquals(List.of("picker: bd_wbs [id in [95]] rows [95]"), r.step("{'f7':'retwbs','row':0}"));
        Runner inv = open(INVENT, 2);
        inv.step("{'rowClick':'endrestrucorder','row':0}");
        inv.step("{'addRow':'endrestrucreturn'}");
        // A new return row has no operations to offer, so the filter is id in 0 and the list is
        // empty.
        assertEquals(List.of("picker: sfc_manftechopr [id in 0] rows []"), inv.step("{'f7':'retmanftech','row':0}"));
    }

    @Test
    void batchNumberOpensLotPickerAndTakesChosenLot() {
        // The lot list opens with the target field and row as custom parameters.
        assertEquals(List.of("show: bos_listf7 {lotnumberfield=retbatchno, row=0} of bd_lot"), r.step("{'click':'retbatchno'}"));
        // Closing with lot 5 writes its number, L1, into row 0.
        assertEquals(List.of("value: retbatchno[0] = L1"), r.step("{'close':[5]}"));
    }
}
