/*
 * Checks how the work-centre picker is filtered by the page's creating org.
 */
package kd.bd.mpdm.formplugin.workstation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class WorkstationFormPluginTest {
    private final Runner r = Runner.open("{'form':'mpdm_workstation','data':{'bos_org':[{'id':1}],'mpdm_workcentre':"
        + "[{'id':5,'createorg':1},{'id':6,'createorg':2},{'id':7,'createorg':2,'useorg':1}]}}");

    @Test
    void pickerListsCentresOfCreatingOrg() {
        r.step("{'set':'createorg','value':1}");
        // Centre 5 was created by org 1 and centre 7 is used by it; centre 6 matches neither.
        assertEquals(List.of("picker: mpdm_workcentre [createorg = 1 OR (useorg = 1)] rows [5, 7]"), r.step("{'f7':'workcenter'}"));
    }

    @Test
    void noOrgListsNothing() {
        // With no org the filter is 1 = 2, which matches nothing.
        assertEquals(List.of("picker: mpdm_workcentre [1 = 2] rows []"), r.step("{'f7':'workcenter'}"));
    }
}
