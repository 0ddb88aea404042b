/*
 * Tests hyperlinks on the offset log list. The bill number opens the business bill named by
 * bizform and bizbillid. The offset bill number opens the requisition of the entry row whose pk
 * matches. An unmatched entry pk leaves the default open of the log record itself.
 */
package kd.bd.mpdm.formplugin.pmroffset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class PmrOffSetLogListPluginTest {
    private final Runner r = Runner.open("{'form':'pmts_pmroffsetlog_list','data':{'pmts_pmroffsetlog':[{'id':7,'bizform':'pom_sampleorder',"
        + "'bizbillid':1,'bizbillno':'MO1','offsetentry':[{'id':71,'offsetbillid':3,'offsetbillno':'R1'}]}]}}");

    @Test
    void linksOpenBusinessBillAndRequisition() {
        assertEquals(List.of("list: [] rows [7]"), r.seen());
        assertEquals(List.of("show: pom_sampleorder pk=1"), r.step("{'link':'bizbillno','row':0}"));
        // Entry pk 71 matches the offset row whose offsetbillid is 3.
        assertEquals(List.of("show: pmts_materialreqlist pk=3"), r.step("{'link':'offsetbillno','row':0,'entryPk':71}"));
        // The last shown form opens in a main new tab in view status.
        assertEquals("MainNewTabPage VIEW", r.view().lastShown().getOpenStyle().getShowType() + " " + r.view().lastShown().getStatus());
    }

    @Test
    void unknownEntryLeavesDefaultOpen() {
        r.seen();
        // Entry pk 99 matches no offset row, so the link opens log record 7.
        assertEquals(List.of("show: pmts_pmroffsetlog pk=7"), r.step("{'link':'offsetbillno','row':0,'entryPk':99}"));
    }
}
