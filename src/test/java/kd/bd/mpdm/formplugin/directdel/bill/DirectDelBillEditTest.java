/*
 * Drives the direct-delivery bill form against the shared data file, mostly on saved bill 100. It
 * pins down header defaults, filtered pickers, confirm-then-clear header changes, quantity limits,
 * shelf-life date rules, propagation into allocation rows, operation guards and the summary tab.
 * JUnit creates a new instance per test, so each test gets its own runner from the field
 * initializer.
 */
package kd.bd.mpdm.formplugin.directdel.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class DirectDelBillEditTest {
    /**
     * Also read by AllocationBillEditPluginTest so both work on the same fixture.
     */
    static final String DATA = "'data':'src/test/resources/directdel/data.json'";
    private final Runner r = Runner.open("{" + DATA + ",'form':'pom_directdelbill','pk':100}");

    /**
     * No pk, so the form starts as a new bill and fills its defaults.
     */
    private static Runner newBill() {
        return Runner.open("{" + DATA + ",'form':'pom_directdelbill'}");
    }

    /**
     * Reads row 0 only and formats as yyyy-MM-dd; null means the cell is empty, which is how a
     * refused date is seen.
     */
    private String date(String field) {
        Date d = (Date) r.model().getValue(field, 0);
        return d == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    @Test
    void newBillTakesProducingOrgAndRule() {
        // Producing org O2 is also taken as the inventory org, and rule R1 is filled.
        assertEquals(List.of("value: org = O2", "value: inventorg = O2", "value: directdelrule = R1"), newBill().seen());
    }

    @Test
    void pickersAreFiltered() {
        // Each picker reports its filter and the ids it lists; the rule picker is matched only on
        // its row ids.
        assertEquals(List.of("picker: bos_org [id in [2, 3]] rows [2, 3]"), r.step("{'f7':'org'}"));
        assertEquals(List.of("picker: bos_org [id in [21]] rows [21]"), r.step("{'f7':'productdept'}"));
        assertTrue(r.step("{'f7':'directdelrule'}").get(0).endsWith("rows [61, 62, 63, 64, 65]"));
        assertEquals(List.of("picker: bd_location [id in [91, 92]] rows [91, 92]"), r.step("{'f7':'sou_location','row':0}"));
    }

    @Test
    void headerChangeAsksBeforeClearing() {
        // The new value is shown before the confirm, and answering No restores O2.
        assertEquals(List.of("value: inventorg = O3", "confirm: 修改库存组织将清空分录信息，是否确认？ [checkInventorg]"),
            r.step("{'set':'inventorg','value':3}"));
        assertEquals(List.of("value: inventorg = O2"), r.step("{'confirm':'No'}"));
        // Yes on the supplier confirm empties sou_entry but keeps both tar_entry rows.
        assertEquals(List.of("value: supplier = S2", "confirm: 修改供应商将清空送货方分录信息，是否确认？ [checkSupplier]"),
            r.step("{'set':'supplier','value':32}"));
        r.step("{'confirm':'Yes'}");
        assertEquals(List.of(0, 2), List.of(r.model().getEntryRowCount("sou_entry"), r.model().getEntryRowCount("tar_entry")));
        // A confirmed source-bill change clears source and allocation rows and the rule.
        r.step("{'set':'sourcebill','value':'pm_receiptnotice'}");
        r.step("{'confirm':'Yes'}");
        assertEquals(0, r.model().getEntryRowCount("sou_entry") + r.model().getEntryRowCount("allo_entry"));
        assertNull(r.model().getValue("directdelrule"));
    }

    @Test
    void quantityIsCheckedAndConverted() {
        // 6 exceeds the available quantity, so a tip shows and the value falls back to 2; 3 is
        // kept and converts to base quantity 36, a factor of 12 for this material.
        assertEquals(List.of("value: sou_dirdelqty[0] = 6", "tip: 本次直送数量不能大于可直送数量。", "value: sou_dirdelqty[0] = 2"),
            r.step("{'set':'sou_dirdelqty','value':6,'row':0}"));
        assertEquals(List.of("value: sou_dirdelqty[0] = 3", "value: sou_dirdelbaseqty[0] = 36"), r.step("{'set':'sou_dirdelqty','value':3,'row':0}"));
        // 40 exceeds the receivable base quantity, so the value becomes 20.
        assertTrue(r.step("{'set':'tar_usebaseqty','value':40,'row':0}").contains("tip: 本次接收基本数量不能大于可接收基本数量。"));
        assertEquals(new BigDecimal(20), r.model().getValue("tar_usebaseqty", 0));
    }

    @Test
    void shelfLifeDatesFollowEachOther() {
        // Dates follow each other: production 2099-01-31 gives expiry 2099-03-30, and expiry
        // 2099-06-30 gives production 2099-05-01.
        r.step("{'set':'sou_prodate','value':'2099-01-31','row':0}");
        assertEquals("2099-03-30", date("sou_expiredate"));
        r.step("{'set':'sou_expiredate','value':'2099-06-30','row':0}");
        assertEquals("2099-05-01", date("sou_prodate"));
        // new Date(120, 0, 10) is 2020-01-10 (year counted from 1900, month from 0); its expiry
        // 2020-03-09 is past, so MaterialLifeDate asks first, and Yes keeps the dates.
        assertEquals(List.of("value: sou_prodate[0] = " + new Date(120, 0, 10),
            "confirm: 第1行的物料“钢板”到期日期为“2020-03-09”,即将过期或者已经过期，是否允许录入？ [MaterialLifeDate]"),
            r.step("{'set':'sou_prodate','value':'2020-01-10','row':0}"));
        r.step("{'confirm':'Yes'}");
        assertEquals("2020-03-09", date("sou_expiredate"));
        r.step("{'set':'sou_prodate','value':'2020-01-11','row':0}");
        // Cancel on the same confirm leaves no production date.
        r.step("{'confirm':'Cancel'}");
        assertNull(date("sou_prodate"));
    }

    @Test
    void shelfLifeDatesOutOfOrderAreRefused() {
        // With inventory setting 72, production 2099-06-01 would put the computed expiry
        // 2099-05-14 before it, so the date is refused and left empty.
        r.step("{'set':'sou_materialinv','value':72,'row':0}");
        assertTrue(r.step("{'set':'sou_prodate','value':'2099-06-01','row':0}")
            .contains("error: 第1行物料“钢板”的到期日期“2099-05-14”小于生产日期“2099-06-01”，请修改到期日期或确认物料库存信息的“到期日计算方式”设置是否正确。"));
        assertNull(date("sou_prodate"));
        r.step("{'set':'sou_prodate','value':'2099-03-15','row':0}");
        // With setting 74 a too-early expiry is refused as the second message and the field
        // cleared.
        r.step("{'set':'sou_materialinv','value':74,'row':0}");
        assertTrue(r.step("{'set':'sou_expiredate','value':'2099-03-01','row':0}").get(1).startsWith("error: 第1行物料“钢板”的到期日期“2099-03-01”小于"));
        assertNull(date("sou_expiredate"));
        r.step("{'set':'sou_expiredate','value':'2099-05-14','row':0}");
        // With setting 73 the wording differs and the earlier expiry 2099-05-14 is kept rather
        // than cleared.
        r.step("{'set':'sou_materialinv','value':73,'row':0}");
        assertTrue(r.step("{'set':'sou_expiredate','value':'2099-03-01','row':0}").get(1).startsWith("error: 第1行的物料“钢板”的到期日期“2099-03-01”小于生产日期“2099-03-15”"));
        assertEquals("2099-05-14", date("sou_expiredate"));
    }

    @Test
    void warehouseAndLocationReachAllocations() {
        // A warehouse change clears the row location and pushes both values into each allocation
        // row of source row 0.
        assertEquals(List.of("value: sou_warehouse[0] = W2", "value: sou_location[0] = null", "value: allo_location[0] = null",
            "value: allo_location[1] = null", "value: allo_warehouse[0] = W2", "value: allo_warehouse[1] = W2"),
            r.step("{'set':'sou_warehouse','value':82,'row':0}"));
        // A source-row location is copied to both allocation rows.
        assertEquals(List.of("value: sou_location[0] = L3", "value: allo_location[0] = L3", "value: allo_location[1] = L3"),
            r.step("{'set':'sou_location','value':93,'row':0}"));
    }

    @Test
    void billNoPickersNeedHeader() {
        // Bill 100 has its header filled, so the click yields no messages.
        assertEquals(List.of(), r.step("{'click':'sou_billno'}"));
        Runner n = newBill();
        // Clearing org and the confirmed source bill makes each bill-number picker report what is
        // missing; tar_billno also needs a source bill number.
        n.step("{'set':'org','value':null}");
        n.step("{'set':'sourcebill','value':null}");
        n.step("{'confirm':'Yes'}");
        assertEquals(List.of("tip: 请填写“生产组织”。", "tip: 请填写“送货方单据”。"), n.step("{'click':'sou_billno'}"));
        assertEquals(List.of("tip: 请填写“生产组织”。", "tip: 请先填写“送货方单据编号”。"), n.step("{'click':'tar_billno'}"));
    }

    @Test
    void billNumbersOpenTheirBills() {
        // A source row opens its purchase order and a target row its receipt notice, by pk.
        assertEquals(List.of("show: pm_purorderbill pk=7001"), r.step("{'link':'sou_billno','row':0}"));
        assertEquals(List.of("show: pm_receiptnotice pk=8002"), r.step("{'link':'tar_entryseq','row':1}"));
    }

    @Test
    void autoMatchChecksFirst() {
        // Guards run in order and each cancels automatch: existing allocations ask to continue,
        // then a missing location on a location-managed warehouse, then source base quantities
        // exceeding the target totals.
        assertEquals(List.of("confirm: 继续自动匹配将清空现有分配明细，是否确认？ [checkContinue]", "cancel: automatch"), r.step("{'op':'automatch'}"));
        r.step("{'set':'sou_location','value':null,'row':0}");
        assertEquals(List.of("tip: 送货方单据分录第1行仓库已启用仓位管理，请填写“仓位”。", "cancel: automatch"), r.step("{'op':'automatch'}"));
        r.step("{'set':'sou_dirdelqty','value':3,'row':0}");
        assertEquals(List.of("tip: 本次直送基本数量汇总超过对应收货方单据本次接收基本数量汇总。", "cancel: automatch"), r.step("{'op':'automatch'}"));
        // On a new bill an empty source entry is reported first, then a missing match rule once
        // the source-bill change has cleared it.
        Runner n = newBill();
        n.seen();
        assertEquals(List.of("tip: 请填写“送货方单据分录”。", "cancel: automatch"), n.step("{'op':'automatch'}"));
        n.step("{'set':'sourcebill','value':'pm_receiptnotice'}");
        n.step("{'confirm':'Yes'}");
        assertEquals(List.of("tip: 请填写“自动匹配规则”。", "cancel: automatch"), n.step("{'op':'automatch'}"));
    }

    @Test
    void deletingLinkedRowClearsAllocations() {
        // Deleting selected target row 1 clears the allocated totals on both sides and leaves no
        // allocation rows.
        r.step("{'rowClick':'tar_entry','row':1}");
        assertEquals(List.of("rows deleted: tar_entry [1]", "value: sou_allobaseqty[0] = null", "value: tar_confirmbaseqty[0] = null"),
            r.step("{'op':'deletetarentry'}"));
        assertEquals(0, r.model().getEntryRowCount("allo_entry"));
    }

    @Test
    void allocationOpensDialogWithRows() {
        // Allocation rows go to the dialog as maps under data, the shape
        // AllocationBillEditPluginTest feeds in.
        assertEquals(List.of("show: mpdm_directdelallocate {data=[{allo_sourceid=201, allo_targetid=301, allo_warehouse=81, allo_location=91, "
            + "id=401, allo_baseqty=20, seq=1}, {allo_sourceid=201, allo_targetid=302, allo_warehouse=81, allo_location=91, id=402, allo_baseqty=4, seq=2}]}"),
            r.step("{'op':'allocation'}"));
    }

    @Test
    void summaryTabSumsPerMaterial() {
        // One material gives one summary row; sum_allobaseqty 24 equals the two allocation rows 20
        // + 4.
        assertEquals(List.of("rows added: sum_entry [0]", "value: sum_material[0] = M1", "value: sum_dirdelbaseqty[0] = 24",
            "value: sum_allobaseqty[0] = 24", "value: sum_usebaseqty[0] = 30"), r.step("{'tab':'tabap','page':'sumpage'}"));
    }
}
