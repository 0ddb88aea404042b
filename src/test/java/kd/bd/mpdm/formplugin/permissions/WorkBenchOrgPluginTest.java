/*
 * Opening the org list with workbench params and isolation limits it to orgs 1 and 2, and a user
 * filter on id 3 does not widen or change that.
 */
package kd.bd.mpdm.formplugin.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class WorkBenchOrgPluginTest {
    @Test
    void orgListShowsWorkbenchOrgs() {
        // isolation is added inside the params object that DATA leaves open.
        Runner r = Runner.open("{'form':'bos_orglist'," + PermissionChildTplPluginTest.DATA + ",'isolation':true}}");
        assertEquals(List.of("list: [id in [1, 2]] rows [1, 2]"), r.seen());
        assertEquals(List.of("list: [id in [1, 2]] rows [1, 2]"), r.step("{'filter':{'id':3}}"));
    }
}
