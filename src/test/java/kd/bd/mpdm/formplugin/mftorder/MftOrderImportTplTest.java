/*
 * Imports manufacturing order bills into a new order form and checks the result. An accepted bill
 * is reported by bill number, and its rows get nonzero ids. A bill missing both org and material
 * is refused with both messages in one line. Imported rows get control flags, limits and
 * quantities.
 */
package kd.bd.mpdm.formplugin.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;

class MftOrderImportTplTest {
    /**
     * The form opens in NEW status from order.json through the shared helper, so opening messages
     * are already read.
     */
    private final Runner r = MftOrderPlanScopeEditTest.open("'status':'NEW'");
    /**
     * One bill, org 100, one product row whose quantity fields feed the totals checked below.
     */
    private static final String BILL = "{'billno':'MO-7','org':100,'isinitbill':true,'treeentryentity':[{'material':211,"
        + "'quainwaqty':5,'unquainwaqty':2,'scrinwaqty':1,'qualifiedqty':10,'workwasteqty':3,'mtlcostqty':1}]}";

    @Test
    void importGivesSourceRowsIds() {
        assertEquals(List.of("imported: MO-7"), r.step("{'import':[" + BILL + "]}"));
        // Source rows arrive without ids, and import must assign them.
        assertNotEquals(0L, r.model().getEntryRowEntity("treeentryentity", 0).getLong("id"));
    }

    @Test
    void billWithoutOrgIsRefused() {
        // An empty bill with one empty row fails two checks, and both texts are joined into a
        // single refusal.
        assertEquals(List.of("import refused: 生产组织不能为空。 第1行物料不能为空。"), r.step("{'import':[{'treeentryentity':[{}]}]}"));
    }

    @Test
    void importedRowsGetLimitsAndQuantities() {
        r.step("{'import':[" + BILL + "]}");
        DynamicObject row = r.model().getEntryRowEntity("treeentryentity", 0);
        // The expected totals agree with sums of the bill's row quantities: stockqty 8 = 5 + 2 +
        // 1, and reportqty 14 = 10 + 3 + 1.
        assertEquals(List.of(true, 5L, 8L, 3L, new BigDecimal(8), new BigDecimal(14), new BigDecimal(4)), List.of(row.getBoolean("iscontrolqty"),
            row.getLong("rcvinhighlimit"), row.getLong("repmaxrate"), row.getLong("repminrate"), row.get("stockqty"), row.get("reportqty"),
            row.get("scrapqty")));
    }
}
