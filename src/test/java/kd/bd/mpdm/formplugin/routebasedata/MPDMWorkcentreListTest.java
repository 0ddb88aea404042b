/*
 * Opens the work-centre list on workcentre.json with createOrg 1. It checks the group and centre
 * tree, the default product_type = 'A' list filter, and how node clicks, the filter step, search
 * and expansion change what is shown. A caller can replace the default filter with a serialized
 * QFilter.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.runner.Runner;

class MPDMWorkcentreListTest {
    private static final String OPEN = "{" + MPDMWorkcentreEditTest.DATA + ",'form':'mpdm_workcentre_list','params':{'createOrg':1";
    private final Runner r = Runner.open(OPEN + "}}");

    @Test
    void listShowsProductTypeAOrTheCallersFilter() throws IOException {
        // The list query is the sixth open event, after the tree, the focus and three hide events.
        assertEquals("list: [product_type = 'A'] rows [100, 101]", r.seen().get(5));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The caller's QFilter is Java-serialized and Base64-encoded into cusWorkCenterFilter, and
        // it replaces product_type = 'A' rather than adding to it.
        new ObjectOutputStream(bytes).writeObject(new QFilter("number", "=", "WC2"));
        Runner c = Runner.open(OPEN + ",'cusWorkCenterFilter':'" + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "'}}");
        assertEquals("list: [number = 'WC2'] rows [101]", c.seen().get(5));
    }

    @Test
    void openShowsGroupAndCentreTree() {
        assertEquals(List.of("tree: 全部 [G20 [C100, C101]]", "focus: 全部", "visible false: btnnew", "visible false: btnedit",
            "visible false: btndel"), r.seen().subList(0, 5));
    }

    @Test
    void nodeClickNarrowsList() {
        r.seen();
        // Node ids ending in workcent filter by centre id, and plain numeric ids filter by
        // groupid.
        assertEquals(List.of("list: [product_type = 'A', id = 101] rows [101]"), r.step("{'node':'treeview','id':'101workcent'}"));
        assertEquals(List.of("list: [product_type = 'A', groupid = 20] rows [100, 101]"), r.step("{'node':'treeview','id':'20'}"));
    }

    @Test
    void searchResetsNodeAndRebuildsTreeForNewOrg() {
        r.step("{'node':'treeview','id':'101workcent'}");
        // A changed createOrg in the page cache makes the filter step rebuild the tree (empty for
        // org 2), refocus the root and drop the node condition.
        r.view().getPageCache().put("createOrg", "2");
        assertEquals(List.of("tree: 全部", "focus: 全部", "list: [product_type = 'A'] rows [100, 101]"), r.step("{'filter':true}"));
    }

    @Test
    void treeBuildsWithoutOrgParameterOrCachedLastOrg() {
        // The tree also builds when no createOrg parameter is passed.
        assertEquals("tree: 全部 [G20 [C100, C101]]", Runner.open("{" + MPDMWorkcentreEditTest.DATA + ",'form':'mpdm_workcentre_list'}").seen().get(0));
        r.seen();
        // Removing lastorg forces a rebuild even though createOrg has not changed.
        r.view().getPageCache().remove("lastorg");
        assertEquals(List.of("tree: 全部 [G20 [C100, C101]]", "focus: 全部", "list: [product_type = 'A'] rows [100, 101]"), r.step("{'filter':true}"));
    }

    @Test
    void searchStepsThroughMatches() {
        r.seen();
        // Repeating the search for C1 moves through its matches, C100 and then C101. A third
        // search reports that the search is done, and a term with no match gets its own tip.
        assertEquals(List.of("list: [product_type = 'A', id = 100] rows [100]", "focus: C100"), r.step("{'search':'C1'}"));
        assertEquals(List.of("list: [product_type = 'A', id = 101] rows [101]", "focus: C101"), r.step("{'search':'C1'}"));
        assertEquals(List.of("tip: 已完成搜索。"), r.step("{'search':'C1'}"));
        assertEquals(List.of("tip: 已完成搜索，没有找到搜索项。"), r.step("{'search':'zz'}"));
    }

    @Test
    void expandingNodeGivesCachedChildren() {
        r.seen();
        assertEquals(List.of("children: [C100, C101]"), r.step("{'expand':'20'}"));
    }
}
