/*
 * Opens the outsourcing type list and runs fault with nothing selected, then checks that the tree
 * still shows its root with the Out group.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class TransactionProductOMListPluginTest {
    @Test
    void treeListsEnabledDomain5Types() {
        Runner r = PropTransactProductListPluginTest.open("mpdm_transactom_list");
        r.step("{'op':'fault'}");
        assertEquals(List.of("tree: 全部 [Out]"), r.step("{'tree':'treeview'}"));
    }
}
