/*
 * Drives component-list bills, mainly record 1 of pom_mftstock from mftstock.json, through their
 * edit plugin. The tests cover the *field side panel that mirrors and edits the selected
 * stockentry row, and locks on pushed, downstream and audited rows. They also cover quantity and
 * use-ratio recalculation, pickers limited by org and warehouse, lot entry, delete and save
 * checks, and follow-up operations. Runs on om_componentlist, om_mftstockplan and pom_xmftstock
 * records cover the variant forms. steps returns only the last command's output, while has asserts
 * each line appears anywhere in an output.
 */
package kd.bd.mpdm.formplugin.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.FieldEdit;
import kd.bos.runner.Runner;

class ManufstockTplEditTest {
    private static final String DATA = "{'data':'src/test/resources/mftstock.json',";
    private final Runner r = Runner.open(DATA + "'form':'pom_mftstock','pk':1}");

    private List<String> steps(String... steps) {
        // Earlier steps only set up state; their output is dropped.
        for (int i = 0; i < steps.length - 1; i++) {
            r.step(steps[i]);
        }
        return r.step(steps[steps.length - 1]);
    }

    private static Runner open(String form, String pk) {
        // pk is a fragment that starts with a comma, or empty for a bill with no pk.
        return Runner.open(DATA + "'form':'" + form + "'" + pk + "}");
    }

    private static void has(List<String> seen, String... lines) {
        for (String line : lines) {
            // The failure message includes the whole output, to show what was emitted instead.
            assertTrue(seen.contains(line), line + " not in " + seen);
        }
    }

    @Test
    void panelFollowsSelectedRow() {
        // Selecting row 0 copies its seq and warehouse into the panel and enables location.
        has(steps("{'rowClick':'stockentry','row':0}"), "value: seqfield = 1", "value: warehousefield = W1", "enable true: locationfield");
        r.step("{'set':'childremarksfield','value':'note'}");
        // An edit in the panel is written back into the selected row.
        assertEquals("note", r.model().getValue("childremarks", 0));
        // Row 3's first line disables the BOM version field.
        assertTrue(steps("{'rowClick':'stockentry','row':3}").get(0).startsWith("enable false: bomversionfield"));
        // Deleting the selected row empties the panel.
        has(steps("{'rowClick':'stockentry','row':0}", "{'op':'deleteentry'}"), "rows deleted: stockentry [0]", "value: seqfield = null");
    }

    @Test
    void pushedRowLocksHeaderFields() {
        List<String> seen = r.step("{'rowClick':'stockentry','row':1}");
        // Takes the last line mentioning orderentryid; for pushed row 1, it must disable fields
        // while leaving childremarksfield out.
        String last = seen.stream().filter(l -> l.contains("orderentryid")).reduce((a, b) -> b).orElse("");
        assertTrue(last.startsWith("enable false: ") && !last.contains("childremarksfield"), last);
    }

    @Test
    void upstreamOrderStatusShown() {
        has(r.seen(), "value: orderstatus = 已审核");
        Runner list = open("om_componentlist", ",'pk':2");
        // The outsourcing list shows submitted status and also disables bar_modify.
        has(list.seen(), "value: orderstatus = 已提交", "enable false: bar_modify");
        has(open("om_mftstockplan", ",'pk':3").seen(), "value: orderstatus = 暂存");
    }

    @Test
    void bindLocksRows() {
        // At bind, row 3 is locked, row 0's require type is disabled, and row 1 has a long list of
        // fields disabled.
        has(r.seen(), "lock true: stockentry rows [3]", "enable false: entryrequiretype row 0", "enable true: bar_modify",
            "enable false: materialid,materialunitid,entryconfiguredcode,childbomversion,childauxpropertyid,qtytype,qtynumerator,"
                + "qtydenominator,useratio,fixscrap,scraprate,wastagerateformula,supplymode,supplierid,supplyorgid,warehouseid,"
                + "location,issuemode,isbackflush row 1");
    }

    @Test
    void parentSeqShown() {
        // Child row 3 shows parent seq 1.
        has(r.seen(), "value: parentseq[3] = 1");
        assertEquals(List.of("close"), r.step("{'op':'close'}"));
    }

    @Test
    void loadMarksLossAndNegativeRows() {
        // Row 1's demandqty is red, and row 0's actissueqty is black.
        has(r.seen(), "style: [demandqty row 1 #ff0000]", "style: [actissueqty row 0 #000000]");
        assertTrue(((FieldEdit) r.view().getControl("wastagerateformula")).isMustInput());
    }

    @Test
    void requireTypeCarriesTrackNumber() {
        r.step("{'set':'entryrequiretype','value':'B','row':0}");
        // Require type B copies track number TN1 into row 0.
        assertEquals("TN1", String.valueOf(r.model().getValue("entrytracknumber", 0)));
    }

    @Test
    void materialFillsRowDefaults() {
        // Material 51 fills unit, issue and inventory defaults on new row 4, plus the panel's org
        // and warehouse.
        has(steps("{'op':'newentry'}", "{'set':'materialid','value':51,'row':4}"), "value: materialunitid[4] = PCS",
            "value: overissuecontrl[4] = B", "value: wastagerateformula[4] = A", "value: issuemode[4] = A",
            "value: materielinv[4] = INV1", "value: supplyorgfield = P1", "value: warehousefield = W1");
        Runner change = open("pom_xmftstock", "");
        change.step("{'addRow':'stockentry'}");
        change.step("{'rowClick':'stockentry','row':0}");
        // In a change bill without a component-list number, the material is echoed, a tip is shown
        // and the material is cleared again.
        assertEquals(List.of("value: materialid[0] = M1", "tip: 请先录入组件清单编号。", "value: materialid[0] = null"),
            change.step("{'set':'materialid','value':51,'row':0}"));
    }

    @Test
    void quantitiesRecalculated() {
        // Numerator 3 on row 0 gives standqty 30, demandqty 34, unissueqty 34 and both
        // extraratioqty and cansendqty 37.4.
        has(steps("{'set':'qtynumerator','value':3,'row':0}"), "value: standqty[0] = 30.0000", "value: demandqty[0] = 34.0000",
            "value: extraratioqty[0] = 37.4000", "value: unissueqty[0] = 34.0000", "value: cansendqty[0] = 37.4000");
        // A zero denominator is replaced by 1.
        has(steps("{'set':'qtydenominator','value':0,'row':0}"), "value: qtydenominator[0] = 1");
        // Setting scraprate on a row without a component gives a tip.
        has(steps("{'op':'newentry'}", "{'set':'scraprate','value':5,'row':4}"), "tip: 请先录入组件。");
        has(steps("{'set':'materialid','value':51,'row':4}", "{'set':'qtytype','value':'A','row':4}", "{'set':'qtynumerator','value':2,'row':4}"),
            "value: standqty[4] = 20.0000");
    }

    @Test
    void useratioLinksReplacementGroup() {
        // Use ratio 30 on row 2 sets its linked row 1 to 70, and row 1's demandqty to 7.
        has(steps("{'set':'useratio','value':30,'row':2}"), "value: useratio[1] = 70", "value: demandqty[1] = 7.0000");
        // New rows have useratio disabled.
        has(steps("{'op':'newentry'}"), "enable false: useratio row 4");
        // A ratio of 120 is refused.
        has(steps("{'set':'useratio','value':120,'row':2}"), "error: 子组件使用比例不能超过父项物料的使用比例。");
        // Later quantity edits still work after the refusal.
        has(steps("{'set':'qtynumerator','value':3,'row':0}"), "value: standqty[0] = 30.0000");
    }

    @Test
    void useratioRelinksChildrenOnEveryEdit() {
        Runner tree = open("pom_mftstock", ",'pk':4");
        // In bill 4, every parent edit on row 1 is copied to child row 2: first 50, then 40.
        has(tree.step("{'set':'useratio','value':50,'row':1}"), "value: useratio[2] = 50");
        has(tree.step("{'set':'useratio','value':40,'row':1}"), "value: useratio[2] = 40");
        // Row 3 stays at 100.
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) tree.model().getValue("useratio", 3)));
        // Child row 2 cannot rise to 50 once its parent is 40.
        has(tree.step("{'set':'useratio','value':50,'row':2}"), "error: 子组件使用比例不能超过父项物料的使用比例。");
    }

    @Test
    void qtyTypeResetsQuantities() {
        // Quantity type B zeroes the numerator and every derived quantity.
        has(steps("{'set':'qtytype','value':'B','row':0}"), "value: qtynumerator[0] = 0", "value: standqty[0] = 0",
            "value: demandqty[0] = 0", "value: unissueqty[0] = 0");
    }

    @Test
    void overIssueLimits() {
        // An over-issue high limit of 50 sets extraratioqty and cansendqty to 34.5.
        has(steps("{'rowClick':'stockentry','row':0}", "{'set':'issinhighlimitfield','value':50}"),
            "value: extraratioqty[0] = 34.5000", "value: cansendqty[0] = 34.5000");
        // Allowing negative stock forces issuemode C and backflush A, and locks issue mode.
        has(steps("{'set':'iscannegative','value':true,'row':0}"), "value: issuemode[0] = C", "value: isbackflush[0] = A",
            "enable false: issuemodefield", "value: actissueqty[0] = 23", "style: [demandqty row 0 #ff0000]");
    }

    @Test
    void ownerFollowsSupplyOrg() {
        // Supply org 2 sets row 0's owner to P1.
        has(steps("{'rowClick':'stockentry','row':0}", "{'set':'supplyorgfield','value':2}"), "value: supplierid[0] = P1");
        // The owner picker offers only org 1.
        has(steps("{'f7':'supplierfield'}"), "picker: bos_org [id in [1]] rows [1]");
        // Clearing the owner type is refused, and it stays bos_org.
        has(steps("{'set':'supplymodefield','value':null}"), "tip: 货主类型不允许清空。", "value: supplymode[0] = bos_org");
    }

    @Test
    void warehouseAndAllotmentFields() {
        // A new warehouse clears the location and disables the location field.
        has(steps("{'rowClick':'stockentry','row':0}", "{'set':'warehousefield','value':12}"), "value: warehouseid[0] = W2",
            "value: location[0] = null", "enable false: locationfield");
        // Stock allotment enables the out-org field.
        has(steps("{'set':'isstockallotfield','value':true}"), "value: isstockallot[0] = true", "enable true: outorgunitfield");
        // The out warehouse W1 enables the out location.
        has(steps("{'set':'outorgunitfield','value':1}", "{'set':'outwarehousefield','value':11}"), "value: outwarehouseid[0] = W1",
            "enable true: outlocationfield");
    }

    @Test
    void pickersLimitedToOrgAndWarehouse() {
        has(steps("{'rowClick':'stockentry','row':0}", "{'f7':'warehousefield'}"), "picker: bd_warehouse [id in [11]] rows [11]");
        has(steps("{'f7':'locationfield'}"), "picker: bd_location [id in [31]] rows [31]");
        has(steps("{'f7':'supplyorgfield'}"), "picker: bos_org [id in [1, 2]] rows [1, 2]");
        has(steps("{'f7':'bomreversion'}"), "picker: pdm_mftbom [material.id = 501] rows []");
        // Without an out org, the out warehouse picker is cancelled with a tip.
        assertEquals(List.of("tip: 请先录入“调出组织”。", "cancel: picker outwarehousefield"), r.step("{'f7':'outwarehousefield'}"));
    }

    @Test
    void batchNumberFromLotPicker() {
        has(steps("{'click':'batchno'}"), "show: bos_listf7 {lotidfield=lot} of bd_lot where [material = 501] [mpdm_selectlot]");
        // Lot 77 fills batchno and lot with LOT7.
        has(steps("{'close':[77]}"), "value: batchno[0] = LOT7", "value: lot[0] = LOT7");
        // A typed batch number is trimmed of both ASCII and full-width U+3000 spaces, and the lot
        // link is cleared.
        has(steps("{'set':'batchno','value':' B1\u3000','row':0}"), "value: batchno[0] = B1", "value: lot[0] = null");
    }

    @Test
    void backflushSetOnSelectedRow() {
        // Backflush A clears backflushtime and disables its field.
        has(steps("{'rowClick':'stockentry','row':0}", "{'set':'backflushfield','value':'A'}"), "value: isbackflush[0] = A",
            "value: backflushtime[0] = null", "enable false: backflushtimefield");
    }

    @Test
    void onlyManualRowsWithoutDownstreamDeleted() {
        // Row 3 is not manually added, so it cannot be deleted.
        assertEquals(List.of("tip: 第3行分录不是手工新增。", "cancel: deleteentry"), steps("{'rowClick':'stockentry','row':2}", "{'op':'deleteentry'}"));
        Runner list = open("om_componentlist", ",'pk':2");
        list.step("{'rowClick':'stockentry','row':0}");
        // Row 1 of the outsourcing list has downstream bills and cannot be deleted.
        assertEquals(List.of("tip: 第1行分录存在下游单据。", "cancel: deleteentry"), list.step("{'op':'deleteentry'}"));
    }

    @Test
    void saveChecksRowsAndAsksAboutDates() {
        r.seen();
        // Row 2's demand date is off the work calendar, so save asks first and cancels.
        assertEquals(List.of("confirm: 第2行分录需求日期不在工作日内，是否继续？ [save]", "cancel: save"), steps("{'op':'save'}"));
        has(steps("{'confirm':'Yes'}"), "success: save");
        // With updatesave, answering No rewrites row 2's demand date.
        assertTrue(steps("{'op':'updatesave'}", "{'confirm':'No'}").get(0).startsWith("value: demanddate[1] = Mon Dec 07"));
        // An empty loss formula on row 3 blocks save.
        has(steps("{'set':'wastagerateformula','value':'','row':2}", "{'op':'save'}"), "tip: 第3行分录损耗计算公式必填。", "cancel: save");
        Runner change = open("pom_xmftstock", ",'pk':5");
        change.step("{'op':'save'}");
        // The change bill rewrites its row 0 date the same way when the answer is No.
        assertTrue(change.step("{'confirm':'No'}").get(0).startsWith("value: demanddate[0] = Mon Dec 07"));
    }

    @Test
    void changeNeedsAuditedBillAndStockChange() {
        r.seen();
        // change is refused on an unaudited bill.
        assertEquals(List.of("tip: 单据未审核。", "cancel: change"), steps("{'op':'change'}"));
        // After audit, change emits nothing.
        assertEquals(List.of(), steps("{'op':'audit'}", "{'op':'change'}"));
        Runner list = open("om_componentlist", ",'pk':2");
        // The outsourcing list reports both the disabled change setting and the unaudited status
        // in one tip.
        has(list.step("{'op':'omchange'}"), "tip: 事务类型未启用委外组件清单变更。单据未审核。");
    }

    @Test
    void followUpsAfterOperations() {
        // trackorder opens manufacturing order 81.
        has(steps("{'op':'trackorder'}"), "show: pom_mftorder pk=81");
        // The third line of a new row sets its demand date.
        assertTrue(steps("{'op':'newentry'}").get(2).startsWith("value: demanddate[4] = Mon Dec 07"));
        // updatestock marks row 1's demandqty red again.
        has(steps("{'op':'updatestock'}"), "style: [demandqty row 1 #ff0000]");
    }

    @Test
    void auditedBillNotMarkedChanged() {
        steps("{'op':'audit'}", "{'set':'childremarks','value':'x','row':0}");
        // An edit after audit leaves the model unchanged.
        assertFalse(r.model().getDataChanged());
    }
}
