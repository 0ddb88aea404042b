/*
 * Drives the production transaction-type list form for the Make group through a Runner. The tests
 * check the type tree and the toolbar buttons hidden at open. They check how clicking a tree node
 * filters the list, and how the fault operation marks one selected row as its creating org's
 * default. The field initializer gives every test a fresh Runner, because JUnit builds a new
 * instance per test method, so steps only build on each other inside one test.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;
import kd.bos.runner.Store;

class TransactionOutPluginTest {
    /**
     * Tree root node id: clicking it filters the list by id <> 0, which shows all four rows, while
     * a type node such as 11 filters by transactiontype = 11.
     */
    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private final Runner r = PropTransactProductListPluginTest.open("mpdm_transactout_list");

    @Test
    void treeListsOutsourcingOrderTypes() {
        r.step("{'op':'refresh'}");
        assertEquals(List.of("tree: 全部 [Make]"), r.step("{'tree':'treeview'}"));
    }

    @Test
    void treeToolbarButtonsHidden() {
        assertEquals(List.of("visible false: btnnew", "visible false: btnedit", "visible false: btndel", "visible false: searchap"),
            r.seen().subList(0, 4));
    }

    @Test
    void nodeFiltersList() {
        // Reads the lines the list emitted while opening before the node clicks are stepped.
        r.seen();
        assertEquals(List.of("list: [transactiontype = 11] rows [1, 2, 3, 4]", "list: [transactiontype = 11] rows [1, 2, 3, 4]"), r.step("{'node':'treeview','id':'11'}"));
        assertEquals(List.of("list: [id <> 0] rows [1, 2, 3, 4]", "list: [id <> 0] rows [1, 2, 3, 4]"), r.step("{'node':'treeview','id':'" + ROOT + "'}"));
    }

    @Test
    void faultMakesRowTheDefault() {
        // Row 4 is set first, with no confirmation, which gives a list refresh and a success tip.
        r.step("{'select':[4]}");
        assertEquals(List.of("list: [] rows [1, 2, 3, 4]", "success: 设置成功。"), r.step("{'op':'fault'}"));
        r.step("{'select':[2]}");
        // Row 2 belongs to an org that already has a Make default, so fault asks for confirmation
        // instead of saving straight away.
        assertEquals(List.of("confirm: 创建组织（Plant）已设置默认的Make事务类型，是否需要重新设置？ [confirm]"), r.step("{'op':'fault'}"));
        r.step("{'confirm':'Yes'}");
        // After Yes, the stored rows show row 1 without the flag and row 2 with it.
        assertEquals(List.of(false, true), List.of(Store.find("mpdm_transactout", 1).getBoolean("isfault"), Store.find("mpdm_transactout", 2).getBoolean("isfault")));
    }

    @Test
    void faultRefusals() {
        r.seen();
        // With nothing selected, and with two rows selected, fault gives the same single-row
        // error, so the row count must be exactly one.
        assertEquals(List.of("error: 设置默认只能单行操作。"), r.step("{'op':'fault'}"));
        r.step("{'select':[1,2]}");
        assertEquals(List.of("error: 设置默认只能单行操作。"), r.step("{'op':'fault'}"));
        r.step("{'select':[3]}");
        // Row 3 is disabled, and row 1 is already the default; each is refused with its own error.
        assertEquals(List.of("error: 禁用状态的事务类型不能设置默认。"), r.step("{'op':'fault'}"));
        r.step("{'select':[1]}");
        assertEquals(List.of("error: 委外事务类型T1，已设置为默认，请勿重复操作。"), r.step("{'op':'fault'}"));
    }
}
