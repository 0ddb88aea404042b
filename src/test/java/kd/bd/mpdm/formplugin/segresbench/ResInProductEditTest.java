/*
 * Tests the restructure forms: r is open(PRODUCT, 1) and inv is open(INVENT, 2). It checks the
 * locks applied on open, restructure validation, route import and re-import, stock and
 * BOM-difference imports into return rows, total recomputation on delete, route row numbering and
 * the fields derived on route rows.
 */
package kd.bd.mpdm.formplugin.segresbench;

import static kd.bd.mpdm.formplugin.segresbench.SegRes.INVENT;
import static kd.bd.mpdm.formplugin.segresbench.SegRes.PRODUCT;
import static kd.bd.mpdm.formplugin.segresbench.SegRes.has;
import static kd.bd.mpdm.formplugin.segresbench.SegRes.open;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class ResInProductEditTest {
    private final Runner r = open(PRODUCT, 1);
    private final Runner inv = open(INVENT, 2);

    @Test
    void bindLocksRouteFieldsOrButtons() {
        // Opened directly, the product form locks route row fields, while the invent form locks
        // the route buttons.
        Runner p = Runner.open("{'data':'src/test/resources/segres.json','form':'pom_restructure_product','pk':1}");
        has(p.seen(), "enable false: tooprno", "enable false: tooprworkcenter", "enable false: toinspectiontype");
        Runner i = Runner.open("{'data':'src/test/resources/segres.json','form':'pom_restructure_invent','pk':2}");
        assertEquals(List.of("enable false: routenewentry", "enable false: routedeleteentry", "enable false: routecompareimport"), i.seen());
    }

    @Test
    void restructureChecksAfterRows() {
        // Restructure is cancelled without an after material. Once the cost warehouse is filled,
        // it stops at the next missing cost field on row 1.
        has(r.step("{'op':'dorestruc'}"), "tip: 请录入分割后或改制后的物料编码。", "cancel: dorestruc");
        r.step("{'set':'splitcostwarehouse','value':11,'row':0}");
        has(r.step("{'op':'dorestruc'}"), "tip: 改制后工单信息第1行需录入“成本结转仓位”。");
    }

    @Test
    void routeIsImportedAndReimportedKeepingHandAddedRows() {
        r.step("{'rowClick':'endrestrucorder','row':1}");
        // Order row 1 has no route, so import errors. After both order rows are deleted, import
        // first asks for a selected row.
        assertEquals(List.of("error: 工艺路线为空。", "cancel: routecompareimport"), r.step("{'op':'routecompareimport'}"));
        r.step("{'deleteRow':'endrestrucorder','row':0}");
        r.step("{'deleteRow':'endrestrucorder','row':0}");
        assertEquals(List.of("tip: 请先选中一行生产工单信息。", "cancel: routecompareimport"), r.step("{'op':'routecompareimport'}"));
        inv.step("{'set':'splittransactiontype','value':41,'row':0}");
        inv.step("{'set':'splitprocessroute','value':301,'row':0}");
        inv.step("{'op':'routenewentry'}");
        // Because a hand-added route row exists, import asks before replacing. Yes deletes all
        // route rows, imports route 301 as 10 and 20, and renumbers the hand row, which keeps
        // source B, to 30.
        assertEquals(List.of("confirm: 改制后工艺已存在数据，是否重新引入？ [routecompareimport]"), inv.step("{'op':'routecompareimport'}"));
        assertEquals(List.of("rows deleted: endrestrucroute all"), inv.step("{'confirm':'Yes'}"));
        assertEquals(List.of("10A", "20A", "30B"), inv.model().getEntryEntity("endrestrucroute").stream()
            .map(d -> d.getString("tooprno") + d.getString("toroutesourcetype")).collect(Collectors.toList()));
    }

    @Test
    void clearingSourceOperationImportsWholeRoute() {
        inv.step("{'set':'splitoprno','value':{'id':8,'oprno':'30'},'row':0}");
        inv.step("{'set':'splitprocessroute','value':301,'row':0}");
        // Clearing the source operation imports the whole of route 301, two rows.
        assertEquals(List.of("value: splitoprno[0] = null"), inv.step("{'set':'splitoprno','value':null,'row':0}"));
        assertEquals(2, inv.model().getEntryEntity("endrestrucroute").size());
    }

    @Test
    void stockImportAddsReturnRows() {
        r.step("{'rowClick':'endrestrucorder','row':1}");
        // Row 1 has no usable order entry, so stock import errors. Row 0 opens stock lines for
        // order entry 601, and the chosen line adds return row 2 with source B.
        assertEquals(List.of("error: 请先选中一行改制后的生产工单信息。", "cancel: diffstockimport"), r.step("{'op':'diffstockimport'}"));
        r.step("{'rowClick':'endrestrucorder','row':0}");
        assertEquals(List.of("show: bos_listf7 of pom_mftstock where [orderentryid = 601] [diffstockimport]"), r.step("{'op':'diffstockimport'}"));
        has(r.step("{'close':[{'pk':70,'entry':701}]}"), "rows added: endrestrucreturn [2]", "value: retmftmaterial[2] = 32", "value: retsendqty[2] = 9",
            "value: retplanreturnbaseqty[2] = 9", "value: sourcetype[2] = B");
    }

    @Test
    void bomCompareNeedsBothBomsAndImportsDifferences() {
        // BOM compare needs an after BOM. With 401 it compares 401 with itself for material 31,
        // and the close map adds a return row with planned base qty 3.
        assertEquals(List.of("error: 请录入改制后的BOM。", "cancel: diffbomimport"), r.step("{'op':'diffbomimport'}"));
        r.step("{'set':'splitbomid','value':401,'row':0}");
        assertEquals(List.of("show: mpdm_bomcompare {bomexpandconfig=null, pabom=401, pamftmaterial=31, pbbom=401, pbmftmaterial=31, picksqty={\"32\":10}, qty=0.5} "
            + "[diffbomimport]"), r.step("{'op':'diffbomimport'}"));
        has(r.step("{'close':{'1':{'entrymaterial':{'id':32},'entrymaterialid':{'id':22},'baseunit':{'id':1},'planrejectedqty':3}}}"),
            "rows added: endrestrucreturn [2]", "value: retmaterielinv[2] = 81", "value: retsendqty[2] = 9", "value: retplanreturnbaseqty[2] = 3");
    }

    @Test
    void deletingOrderRowRecomputesTotals() {
        r.step("{'rowClick':'endrestrucorder','row':1}");
        // Deleting order row 1 writes a total of 0 at index 1.
        assertEquals(List.of("rows deleted: endrestrucorder [1]", "value: totalseparableqty[1] = 0"), r.step("{'op':'orderdeleteentry'}"));
    }

    @Test
    void newRouteRowsAreNumbered() {
        // A new route row gets parent 1, sequence type A, org M1 and source B, numbered 10. The
        // next row gets 20.
        assertEquals(List.of("rows added: endrestrucroute [0]", "value: tooprparent[0] = 1", "value: toprocessseqtype[0] = A", "value: tooprno[0] = 10",
            "value: toprocessorg[0] = M1", "value: toroutesourcetype[0] = B"), inv.step("{'op':'routenewentry'}"));
        has(inv.step("{'op':'routenewentry'}"), "value: tooprno[1] = 20");
    }

    @Test
    void processTypeUnlocksRouteOtherwiseClearsIt() {
        has(inv.step("{'set':'splittransactiontype','value':41,'row':0}"), "enable true: tabpageap1", "enable true: routenewentry");
        inv.step("{'op':'routenewentry'}");
        // Type 41 enables the route tab and button, while type 42 disables the tab and deletes all
        // route rows.
        has(inv.step("{'set':'splittransactiontype','value':42,'row':0}"), "enable false: tabpageap1", "rows deleted: endrestrucroute all");
    }

    @Test
    void workCentrePickerNeedsOrg() {
        r.step("{'set':'org','value':null}");
        // After the org is cleared and Yes confirmed, the work-centre picker is cancelled with a
        // tip.
        r.step("{'confirm':'Yes'}");
        assertEquals(List.of("tip: 请先录入“生产组织”。", "cancel: picker tooprworkcenter"), r.step("{'f7':'tooprworkcenter'}"));
    }

    @Test
    void routeRowFieldsDeriveOthersAndNumbersAscend() {
        inv.step("{'op':'routenewentry'}");
        inv.step("{'op':'routenewentry'}");
        // A number of 5 on row 1, below row 0's 10, is echoed, reset to 20 and followed by an
        // ordering tip.
        assertEquals(List.of("value: tooprno[1] = 5", "value: tooprno[1] = 20", "tip: 请根据当前已有工序号填写正确顺序排列的工序号。"),
            inv.step("{'set':'tooprno','value':'5','row':1}"));
        // The work centre supplies the workshop and strategy, and the strategy's promode and
        // checkmethod fill the machining and inspection types.
        assertEquals(List.of("value: tooprworkcenter[0] = 5", "value: tooprworkshop[0] = 6", "value: tooprctrlstrategy[0] = 7", "value: tomachiningtype[0] = A",
            "value: toinspectiontype[0] = B"), inv.step("{'set':'tooprworkcenter','value':{'id':5,'workshop':{'id':6},'processstrategy':{'id':7,'promode':'A','checkmethod':'B'}},'row':0}"));
        // The operation's name fills both the sequence name and the description.
        assertEquals(List.of("value: tooproperation[0] = 8", "value: toprocessseqname[0] = cut", "value: tooprdescription[0] = cut"),
            inv.step("{'set':'tooproperation','value':{'id':8,'name':'cut'},'row':0}"));
    }
}
