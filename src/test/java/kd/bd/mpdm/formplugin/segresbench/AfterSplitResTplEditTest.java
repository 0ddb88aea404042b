/*
 * Tests the after-split and after-restructure rows of the bench forms, mostly on r opened as
 * open(PRODUCT, 1), with SEGMENT and INVENT forms opened where needed. It covers lot picking, what
 * new rows need first, picker filters, field cascades, quantity conversion and totals, and the
 * restructure check for orders with downstream bills.
 */
package kd.bd.mpdm.formplugin.segresbench;

import static kd.bd.mpdm.formplugin.segresbench.SegRes.INVENT;
import static kd.bd.mpdm.formplugin.segresbench.SegRes.PRODUCT;
import static kd.bd.mpdm.formplugin.segresbench.SegRes.SEGMENT;
import static kd.bd.mpdm.formplugin.segresbench.SegRes.has;
import static kd.bd.mpdm.formplugin.segresbench.SegRes.open;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class AfterSplitResTplEditTest {
    private final Runner r = open(PRODUCT, 1);

    @Test
    void batchNumberOpensLotPickerOfRowMaterialAndTakesChosenLot() {
        // The lot picker is filtered by row 0's material 21 and carries the target field and row,
        // so closing with lot 5 writes L1.
        assertEquals(List.of("show: bos_listf7 {lotnumberfield=splitbatchno, row=0} of bd_lot where [material = 21]"), r.step("{'click':'splitbatchno'}"));
        assertEquals(List.of("value: splitbatchno[0] = L1"), r.step("{'close':[5]}"));
    }

    @Test
    void newRowsNeedTheirPrerequisites() {
        // ordernewentry first needs a selected before row and then before-order data.
        // beforenewentry itself needs an org.
        assertEquals(List.of("tip: 请先选择一行分割前或改制前的生产工单分录，再新增分割后或改制后的工单信息。", "cancel: ordernewentry"), r.step("{'op':'ordernewentry'}"));
        r.step("{'op':'beforenewentry'}");
        assertEquals(List.of("tip: 请录入分割或改制前的生产工单信息。", "cancel: ordernewentry"), r.step("{'op':'ordernewentry'}"));
        r.step("{'set':'org','value':null}");
        // Clearing org is followed by a Yes answer before the org check below.
        r.step("{'confirm':'Yes'}");
        assertEquals(List.of("tip: 请先录入“生产组织”。", "cancel: beforenewentry"), r.step("{'op':'beforenewentry'}"));
    }

    @Test
    void deletingAfterRowRecomputesTotals() {
        Runner seg = open(SEGMENT, 3);
        seg.step("{'rowClick':'endsegment','row':0}");
        // Deleting segment row 0 leaves totals of 0.2 and 2 on before row 0.
        assertEquals(List.of("rows deleted: endsegment [0]", "value: totalseparableqty[0] = 0.2", "value: totalseparablebaseqty[0] = 2"),
            seg.step("{'op':'enddeleteentry'}"));
    }

    @Test
    void pickersAreFilteredOrNeedPrerequisite() {
        // Row 1 has no cost org, so its cost warehouse picker is cancelled.
        assertEquals(List.of("tip: 请先录入“成本结转组织”。", "cancel: picker splitcostwarehouse"), r.step("{'f7':'splitcostwarehouse','row':1}"));
        // Materials are limited to those created by or used in org 100.
        assertEquals(List.of("picker: bd_materialmftinfo [createorg = 100 OR (useorg = 100)] rows [31]"), r.step("{'f7':'splitmaterial','row':0}"));
        assertEquals(List.of("picker: bos_org [id in [100, 200]] rows [100, 200]"), r.step("{'f7':'splitinwardept','row':0}"));
        Runner seg = open(SEGMENT, 3);
        assertEquals(List.of("tip: 请先录入采购组织。", "cancel: picker splitomsupplier"), seg.step("{'f7':'splitomsupplier','row':0}"));
        seg.step("{'set':'splitpurchaseorg','value':100,'row':0}");
        // With purchase org 100, suppliers are also limited to purchasehold = false.
        assertEquals(List.of("picker: bd_supplier [createorg = 100 OR (useorg = 100) AND (purchasehold = false)] rows [7]"),
            seg.step("{'f7':'splitomsupplier','row':0}"));
        // The INVENT operation picker gets an empty id list and shows no rows.
        assertEquals(List.of("picker: sfc_manftechopr [id in []] rows []"), open(INVENT, 2).step("{'f7':'splitoprno','row':0}"));
    }

    @Test
    void fieldChangesKeepRowConsistent() {
        // Material 32 fills master, units and inventory material, and disables the aux property
        // field on row 1.
        assertEquals(List.of("value: splitmaterial[1] = 32", "value: splitmftmaster[1] = B", "value: splitunit[1] = 1", "value: splitbaseunit[1] = 1",
            "value: splitmaterielinv[1] = 81", "enable false: splitauxproperty row 1"), r.step("{'set':'splitmaterial','value':32,'row':1}"));
        has(r.step("{'set':'splittransactiontype','value':41,'row':1}"), "value: splitbiztype[1] = 51");
        r.step("{'set':'splitwarehouse','value':11,'row':1}");
        // A new in-ward department clears the warehouse chosen under the old one. A new cost org
        // clears the cost warehouse the same way.
        assertEquals(List.of("value: splitinwardept[1] = M2", "value: splitwarehouse[1] = null"), r.step("{'set':'splitinwardept','value':200,'row':1}"));
        r.step("{'set':'splitcostwarehouse','value':11,'row':1}");
        assertEquals(List.of("value: splitcostorg[1] = M2", "value: splitcostwarehouse[1] = null"), r.step("{'set':'splitcostorg','value':200,'row':1}"));
    }

    @Test
    void splitQtyIsCheckedConvertedAndTotalled() {
        // Entering 2 is echoed and then set to 0.5 with base 5. Totals update and a tip reports
        // the quantity out of range. Entering 0.8 gives base 8, so here base qty is ten times qty.
        assertEquals(List.of("value: splitqty[0] = 2", "value: splitqty[0] = 0.5", "value: splitbaseqty[0] = 5", "value: totalseparablebaseqty[0] = 5",
            "tip: 可分割改制数量超出或不足，请修改。"), r.step("{'set':'splitqty','value':2,'row':0}"));
        assertEquals(List.of("value: splitqty[0] = 0.8", "value: splitbaseqty[0] = 8", "value: totalseparableqty[0] = 0.8", "value: totalseparablebaseqty[0] = 8"),
            r.step("{'set':'splitqty','value':0.8,'row':0}"));
        // With no material, the INVENT quantity resets to 0 with a tip.
        has(open(INVENT, 2).step("{'set':'splitqty','value':1,'row':0}"), "value: splitqty[0] = 0", "tip: 请先录入物料。");
    }

    @Test
    void newAfterRowTakesDefaultsFromBeforeRow() {
        r.step("{'rowClick':'beforesegmentrestruc','row':0}");
        // The new after row copies org, material, units, BOM and order data from selected before
        // row 0, takes qty 0.5 and base 5, and updates the totals.
        assertEquals(List.of("rows added: endrestrucorder [2]", "value: splitcostorg[2] = M1", "value: splitmaterial[2] = 31", "value: splitmftmaster[2] = A",
            "value: splitunit[2] = 2", "value: splitbaseunit[2] = 1", "value: splitbomid[2] = BOM1", "enable true: splitauxproperty row 2",
            "value: splitorderno[2] = MO-1", "value: splitorderentryno[2] = 1", "value: splitorderseq[2] = 601", "value: splitmftorderentryid[2] = 601",
            "value: splitinwardept[2] = M1", "value: splitqty[2] = 0.5", "value: splitbaseqty[2] = 5", "value: totalseparableqty[0] = 1.0",
            "value: totalseparablebaseqty[0] = 5"), r.step("{'op':'ordernewentry'}"));
    }

    @Test
    void restructureNamesOrdersWithDownstreamBillsWhenCostFieldsMiss() {
        // Order MO-1 has downstream bills, so restructuring without the cost-carryover fields is
        // cancelled.
        has(r.step("{'op':'dorestruc'}"), "tip: 改制前生产工单“MO-1”分录行存在下游单据，请录入成本结转业务相关的字段。", "cancel: dorestruc");
    }
}
