/*
 * Drives the material-moving bill, record 900 loaded from movematerials.json, through its edit
 * plugin. The tests cover the org, warehouse, location and lot pickers, and the header changes
 * that ask before clearing the moving entry. They also cover source rows, target rows picked
 * against a source's component, and the component grid shown on row click. Submit must settle
 * unmatched rows, and errordatadeal opens logs. opened holds the bind output and m the data model,
 * both taken once per fresh Runner. play runs several steps and joins their output, and qty
 * normalises BigDecimal scale for comparison.
 */
package kd.bd.mpdm.formplugin.metschwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.runner.Runner;
import kd.bos.runner.Store;

class MoveMaterialsFormPluginTest {
    /**
     * A fragment without braces, so callers can add a pk or a NEW status.
     */
    private static final String DATA = "'data':'src/test/resources/metschwork/movematerials.json','form':'pom_movematerials'";
    private final Runner r = Runner.open("{" + DATA + ",'pk':900}");
    private final List<String> opened = r.seen();
    private final IDataModel m = r.model();

    private List<String> play(String... steps) {
        List<String> seen = new ArrayList<>();
        for (String step : steps) {
            seen.addAll(r.step(step));
        }
        return seen;
    }

    private static BigDecimal qty(Object v) {
        // BigDecimal.equals compares scale, so 2.00 and 2 differ; stripping trailing zeros turns
        // 2.00 into 2 before comparing with valueOf.
        return ((BigDecimal) v).stripTrailingZeros();
    }

    @Test
    void deptPickerListsProductionDepartments() {
        // Only production department 2 is offered.
        assertEquals(List.of("picker: bos_org [id in [2]] rows [2]"), r.step("{'f7':'producedept'}"));
    }

    @Test
    void warehousePickerFollowsTransferOrg() {
        // With the transfer org set, only warehouse 11 is offered.
        assertEquals(List.of("picker: bd_warehouse [id in [11]] rows [11]"), r.step("{'f7':'transferwarehouse'}"));
        r.step("{'set':'invorg','value':null}");
        // Without the org, a tip shows and the picker is cancelled.
        assertEquals(List.of("tip: 请先选择中转库存组织。", "cancel: picker transferwarehouse"), r.step("{'f7':'transferwarehouse'}"));
    }

    @Test
    void locationPickerFollowsWarehouse() {
        // Without a warehouse, a tip shows, yet the picker still opens unfiltered with both
        // locations.
        assertEquals(List.of("tip: 请先录入“中转仓库”。", "picker: bd_location [] rows [21, 22]"), r.step("{'f7':'transferlocation'}"));
        r.step("{'set':'transferwarehouse','value':11}");
        // With warehouse 11 chosen, only location 21 is offered.
        assertEquals(List.of("picker: bd_location [id in [21]] rows [21]"), r.step("{'f7':'transferlocation'}"));
    }

    @Test
    void warehouseChangeClearsLocation() {
        // Choosing a warehouse enables location.
        assertTrue(play("{'set':'transferwarehouse','value':11}").contains("enable true: transferlocation"));
        r.step("{'set':'transferlocation','value':21}");
        // Switching to another warehouse disables location again and clears location 21.
        assertEquals(List.of("value: transferwarehouse = W2", "enable false: transferlocation", "value: transferlocation = null"),
            r.step("{'set':'transferwarehouse','value':12}"));
    }

    @Test
    void orgChangeAsksBeforeClearing() {
        // The org value changes first and the confirmation follows.
        assertEquals(List.of("value: org = P2", "confirm: 生产组织切换，将清除单据信息，是否确认切换？ [changeOrg]"), r.step("{'set':'org','value':3}"));
        r.step("{'confirm':'No'}");
        // No keeps all three moving rows.
        assertEquals(3, m.getEntryRowCount("moveentryentity"));
        play("{'set':'org','value':1}", "{'confirm':'Yes'}");
        // Yes after switching to org 1 clears the transfer org to 0 and removes every row.
        assertEquals(0L, m.getValue("invorg_id"));
        assertEquals(0, m.getEntryRowCount("moveentryentity"));
    }

    @Test
    void typeChangeAsksThenSwitchesTransferTypes() {
        assertTrue(r.step("{'set':'movematerialstype','value':'B'}").contains("confirm: 切换挪料类型会清空挪料分录行，是否确认切换？ [movematerialstype]"));
        // No puts the type back to A.
        assertEquals(List.of("value: movematerialstype = A"), r.step("{'confirm':'No'}"));
        // Clearing the type is refused outright.
        assertEquals(List.of("error: 挪料类型不能清空。", "cancel: set movematerialstype"), r.step("{'set':'movematerialstype','value':null}"));
        r.step("{'set':'movematerialstype','value':'B'}");
        // OK swaps which transfer type is editable, clears the out type, sets the in type to A and
        // deletes all rows.
        assertEquals(List.of("enable false: transferouttype", "enable true: transferintype", "value: transferouttype = null", "value: transferintype = A",
            "rows deleted: moveentryentity all"), r.step("{'confirm':'OK'}"));
        // The cleared out type reads back from the model as an empty string, not null.
        assertEquals("", m.getValue("transferouttype"));
        assertEquals(0, m.getEntryRowCount("moveentryentity"));
    }

    @Test
    void transferTypeChangeAsksAndShowsPairsForC() {
        r.step("{'set':'transferouttype','value':'C'}");
        assertEquals(List.of("value: transferouttype = A"), r.step("{'confirm':'No'}"));
        // An empty string and null are both refused for the out type.
        assertEquals(List.of("error: 转出类型不能清空。", "cancel: set transferouttype"), r.step("{'set':'transferouttype','value':''}"));
        assertEquals(List.of("error: 转出类型不能清空。", "cancel: set transferouttype"), r.step("{'set':'transferouttype','value':null}"));
        r.step("{'set':'transferouttype','value':'C'}");
        // Out type C shows and enables the pairs field.
        assertEquals(List.of("visible true: movematerialspairs", "enable true: movematerialspairs", "rows deleted: moveentryentity all"),
            r.step("{'confirm':'OK'}"));
    }

    @Test
    void pairsLockOnceSet() {
        // Once a pairs count is set, the field locks.
        assertEquals(List.of("value: movematerialspairs = 2", "enable false: movematerialspairs"), r.step("{'set':'movematerialspairs','value':2}"));
    }

    @Test
    void newBillDefaults() {
        Runner n = Runner.open("{" + DATA + ",'status':'NEW'}");
        List<String> seen = n.seen();
        // A new bill fills its defaults at open, including the transfer org P1.
        assertTrue(seen.containsAll(List.of("value: transferouttype = A", "enable false: transferintype", "visible false: movematerialspairs",
            "value: invorg = P1")));
        // Filling defaults on a new bill raises none of the change confirmations.
        assertTrue(seen.stream().noneMatch(l -> l.startsWith("confirm")));
    }

    @Test
    void bindStripesAndLocksRows() {
        // At bind, isjx is true on rows 0 and 1, orderbillno is locked on row 0 only, and batchno
        // is locked on row 1 only.
        assertTrue(opened.containsAll(List.of("value: isjx[0] = true", "value: isjx[1] = true", "enable false: orderbillno row 0",
            "enable true: orderbillno row 1", "enable true: batchno row 0", "enable false: batchno row 1", "enable true: childauxpropertyid row 0",
            "enable false: transferintype", "visible false: movematerialspairs")));
        // Row 2 has isjx false.
        assertEquals(false, m.getValue("isjx", 2));
        assertEquals(List.of("close"), r.step("{'op':'close'}"));
    }

    @Test
    void newEntryTakesBillType() {
        // A new row, index 3, takes the bill's type A as its line type.
        assertTrue(r.step("{'op':'newentry'}").contains("value: linetype[3] = A"));
        r.step("{'set':'invorg','value':null}");
        // A new row is refused without a transfer org.
        assertEquals(List.of("error: 请填写中转库存组织。", "cancel: newentry"), r.step("{'op':'newentry'}"));
        play("{'set':'invorg','value':1}", "{'set':'transferouttype','value':'C'}", "{'confirm':'Yes'}");
        // A new row is refused under out type C until a pairs count is entered.
        assertEquals(List.of("error: 请先输入挪料套数。", "cancel: newentry"), r.step("{'op':'newentry'}"));
    }

    @Test
    void orderNumberPicksSourceComponents() {
        r.step("{'op':'newentry'}");
        // The order F7 excludes stock entries 6011, 6012 and 6021, already on the bill, plus 0,
        // and requires a positive WIP quantity from supply org 1.
        assertEquals(List.of("show: bos_listf7 of pom_mftstock where [org.id = 1, orderentryid.planstatus = 'C', orderentryid.bizstatus = 'A', "
            + "billstatus = 'C', stockentry.id not in [0, 6011, 6012, 6021], stockentry.issuemode = 'A', stockentry.isbackflush = 'A', "
            + "stockentry.iscannegative = '0', stockentry.materielinv.enableserial = '0', stockentry.supplyorgid = 1, stockentry.wipqty > 0] [orderbillno]"),
            r.step("{'click':'orderbillno'}"));
        // Returning entry 6013 of bill 601 fills row 3.
        r.step("{'close':[{'pk':601,'entry':6013}]}");
        assertEquals(6013L, m.getValue("stockentryid", 3));
        assertEquals("MO-1", m.getValue("orderbillno", 3));
        // Both canmoveqty and moveqty come out as 2.
        assertEquals(BigDecimal.valueOf(2), qty(m.getValue("canmoveqty", 3)));
        assertEquals(BigDecimal.valueOf(2), qty(m.getValue("moveqty", 3)));
    }

    @Test
    void newMoveMaterialsAddsTargetsOfSelectedRow() {
        // newmovematerials needs a selected row.
        assertEquals(List.of("error: 请先选中一行挪料明细。", "cancel: newmovematerials"), r.step("{'op':'newmovematerials'}"));
        r.step("{'rowClick':'moveentryentity','row':1}");
        // Row 1 is refused because its line type does not match the moving type.
        assertEquals(List.of("error: 选中的行类型和挪料类型不一致。", "cancel: newmovematerials"), r.step("{'op':'newmovematerials'}"));
        play("{'op':'newentry'}", "{'rowClick':'moveentryentity','row':3}");
        // The fresh row 3 is refused because it has no component.
        assertEquals(List.of("error: 挪料行组件清单的信息为空，不能新增挪料。", "cancel: newmovematerials"), r.step("{'op':'newmovematerials'}"));
        r.step("{'rowClick':'moveentryentity','row':0}");
        // Source row 0 filters the F7 by its material 71, inventory 41 and a positive cansendqty.
        assertTrue(r.step("{'op':'newmovematerials'}").get(0)
            .endsWith("stockentry.materialid = 71, stockentry.materielinv = 41, stockentry.cansendqty > 0] [orderbillno]"));
        // The picked entry 6022 lands as row 1 directly under its source.
        r.step("{'close':[{'pk':602,'entry':6022}]}");
        assertEquals(6022L, m.getValue("stockentryid", 1));
        // The new row keeps source entry 6011 in srcstockentryid.
        assertEquals(6011L, m.getValue("srcstockentryid", 1));
        assertEquals(BigDecimal.valueOf(3), qty(m.getValue("moveqty", 1)));
        // Rows 1 and 2 both end with moveqty 3.
        assertEquals(BigDecimal.valueOf(3), qty(m.getValue("moveqty", 2)));
    }

    @Test
    void repickedTargetKeepsItsSource() {
        r.step("{'rowClick':'moveentryentity','row':1}");
        // Clicking orderbillno on target row 1 uses the same material filter as its source.
        assertTrue(r.step("{'click':'orderbillno'}").get(0).endsWith("stockentry.materialid = 71, stockentry.materielinv = 41, stockentry.cansendqty > 0] [orderbillno]"));
        r.step("{'close':[{'pk':602,'entry':6023}]}");
        // Repicking entry 6023 keeps the row's source entry 6011.
        assertEquals(6011L, m.getValue("srcstockentryid", 1));
        // After the repick, rows 0 to 2 hold quantities 6, 2 and 5.
        assertEquals(List.of(6, 2, 5), List.of(0, 1, 2).stream().map(i -> qty(m.getValue("moveqty", i)).intValue()).toList());
    }

    @Test
    void deleteTakesTargetsAlong() {
        // Delete needs at least one selected row.
        assertEquals(List.of("error: 请先选中至少一行挪料明细。", "cancel: deleteentrydonothing"), r.step("{'op':'deleteentrydonothing'}"));
        r.step("{'rowClick':'moveentryentity','row':0}");
        // Deleting source row 0 also deletes its target row 1.
        assertTrue(r.step("{'op':'deleteentrydonothing'}").contains("rows deleted: moveentryentity [0, 1]"));
        assertEquals(6012L, m.getValue("stockentryid", 0));
        // The first remaining row is entry 6012, with component seq 2.
        assertEquals(2, m.getValue("estockseq", 0));
    }

    @Test
    void numAdjustLowersSourceToTargets() {
        // numadjust lowers source row 0's moveqty to 4 before the success tip.
        assertEquals(List.of("value: moveqty[0] = 4", "success: 调整成功。"), play("{'op':'numadjust'}").subList(0, 2));
    }

    @Test
    void rowClickShowsLinkedComponents() {
        r.step("{'rowClick':'moveentryentity','row':0}");
        // A row click fills the component grid from bill ST-1, id 601.
        assertEquals("ST-1", m.getValue("estockbillno", 0));
        assertEquals(601L, m.getValue("estockid", 0));
        play("{'op':'newentry'}", "{'rowClick':'moveentryentity','row':3}");
        // A row without a component leaves the grid empty.
        assertEquals(0, m.getEntryRowCount("stockentry"));
    }

    @Test
    void componentBillOpensReadOnly() {
        r.step("{'rowClick':'moveentryentity','row':0}");
        assertEquals(List.of("show: pom_mftstock pk=601"), r.step("{'link':'estockbillno','row':0}"));
        // The component bill opens in VIEW status.
        assertEquals(OperationStatus.VIEW, ((BillShowParameter) r.view().lastShown()).getStatus());
    }

    @Test
    void lotPickerFillsRow() {
        // The lot picker is filtered by row 0's material 31.
        assertEquals(List.of("show: bos_listf7 {lotidfield=lot} of bd_lot where [material = 31] [mpdm_selectlot]"), r.step("{'click':'batchno'}"));
        // The returned map fills both batchno and lot on row 0.
        assertEquals(List.of("value: batchno[0] = LOT-1", "value: lot[0] = LOT-1"), r.step("{'close':{'lotnumber':'LOT-1','lotid':81}}"));
    }

    @Test
    void submitAsksAboutUnmatchedRows() {
        // Submit finds no matching row for the third row and cancels while asking.
        assertEquals(List.of("confirm: 第3行没有对应的挪料行，是否自动删除？ [deletenomatchrel]", "cancel: submit"), r.step("{'op':'submit'}"));
        assertTrue(r.step("{'confirm':'Yes'}").contains("success: submit"));
        // Yes deletes that row and submits, leaving the stored status at B.
        assertEquals("B", Store.find("pom_movematerials", 900).getString("billstatus"));
        // A second submit is cancelled.
        assertTrue(r.step("{'op':'submit'}").contains("cancel: submit"));
    }

    @Test
    void errorDataDealOpensLogs() {
        // Without hasmovematerials, a list of logs 950 and 952 opens; log 951 is not in the store.
        assertEquals(List.of("show: bos_list {isshowtoolbarap=yes} of pom_movematerials_log where [id in [950, 952]]"), r.step("{'op':'errordatadeal'}"));
        assertEquals(null, Store.find("pom_movematerials_log", 951));
        r.step("{'set':'hasmovematerials','value':true}");
        // With hasmovematerials true, log 953 opens on its own.
        assertEquals(List.of("show: pom_movematerials_log pk=953"), r.step("{'op':'errordatadeal'}"));
    }

    @Test
    void operationsRestripeAndRelock() {
        List<String> seen = r.step("{'op':'save'}");
        // Save locks orderbillno on row 0 again.
        assertTrue(seen.containsAll(List.of("success: save", "enable false: orderbillno row 0")));
        // Refresh emits no orderbillno lines at all.
        assertTrue(r.step("{'op':'refresh'}").stream().noneMatch(l -> l.contains("orderbillno")));
    }
}
