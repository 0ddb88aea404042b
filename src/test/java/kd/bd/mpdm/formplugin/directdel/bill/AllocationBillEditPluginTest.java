/*
 * Exercises the allocation dialog three ways: opened with row data, opened with no params, and
 * opened from a direct-delivery bill through the allocation operation.
 */
package kd.bd.mpdm.formplugin.directdel.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class AllocationBillEditPluginTest {
    @Test
    void dialogTakesOpenersRows() {
        // Only the three allo_ fields of the passed row are reported; id, seq and other give no
        // value message, and warehouse id 81 is shown as W1.
        Runner r = Runner.open("{" + DirectDelBillEditTest.DATA + ",'form':'mpdm_directdelallocate','params':{'data':"
            + "[{'id':401,'seq':1,'allo_sourceid':201,'allo_warehouse':81,'allo_baseqty':20,'other':1}]}}");
        assertEquals(List.of("value: allo_sourceid[0] = 201", "value: allo_warehouse[0] = W1", "value: allo_baseqty[0] = 20"), r.seen());
        // With no params the allocation entry stays empty.
        assertEquals(0, Runner.open("{'form':'mpdm_directdelallocate'}").model().getEntryRowCount("allo_entry"));
        Runner bill = Runner.open("{" + DirectDelBillEditTest.DATA + ",'form':'pom_directdelbill','pk':100}");
        bill.step("{'op':'allocation'}");
        // Rows shown come from bill 100, including a second row with base quantity 4.
        assertTrue(bill.step("{'openShown':true}").containsAll(List.of("value: allo_warehouse[0] = W1", "value: allo_baseqty[1] = 4")));
    }
}
