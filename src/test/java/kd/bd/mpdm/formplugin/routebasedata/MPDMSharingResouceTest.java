/*
 * Opens the sharing-resource dialog for centre 10000000001 and resource 10000000060. It lists only
 * the other centres using that resource: WC2 shares it, WC1 is the calling centre and WC3 has no
 * resource rows, so exactly one row is added.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class MPDMSharingResouceTest {
    @Test
    void listsOtherCentresUsingTheResource() {
        Runner r = Runner.open("{'form':'mpdm_sharingresouce','params':{'workcentid':10000000001,'resouce':10000000060,'entryIndex':0},"
            + "'data':{'mpdm_workcentre':[{'id':10000000001,'number':'WC1','entryresouce':[{'resource':10000000060}]},"
            + "{'id':10000000002,'number':'WC2','entryresouce':[{'resource':10000000060}]},{'id':10000000003,'number':'WC3'}],'mpdm_resources':[{'id':10000000060}]}}");
        assertEquals(List.of("rows added: entryentity [0]", "value: workcentnumber[0] = WC2"), r.seen());
    }
}
