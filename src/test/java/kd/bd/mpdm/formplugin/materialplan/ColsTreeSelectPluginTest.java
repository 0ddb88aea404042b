/*
 * Tests the column tree selection dialog, which gets a JSON field tree and a multi flag as form
 * parameters. It draws the tree, returns the checked or clicked nodes on ok, and closes on cancel.
 * Repeated searches step through matching nodes. bind passes raw parameters to check the tree
 * outcome at open, including empty and malformed trees. open builds the parameters through
 * SelectParams.toMap, adds multi, and reads off the opening output.
 */
package kd.bd.mpdm.formplugin.materialplan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.colsassist.SelectParams;
import kd.bos.runner.Runner;

class ColsTreeSelectPluginTest {
    /**
     * Root e holds billno and an entry branch with entry.qty and entry.qty2; both entry texts
     * contain the search word used below, which gives exactly two matches.
     */
    private static final String TREE = "{\"id\":\"e\",\"text\":\"工单\",\"children\":[{\"id\":\"billno\",\"text\":\"单号\"},"
        + "{\"id\":\"entry\",\"text\":\"分录\",\"children\":[{\"id\":\"entry.qty\",\"text\":\"数量\"},{\"id\":\"entry.qty2\",\"text\":\"数量2\"}]}]}";

    private static List<String> bind(String tree, boolean multi) {
        return Runner.open("{'form':'mpdm_colstreeselect','params':{'jsontree':'" + tree + "','multi':" + multi + "}}").seen();
    }

    private static Runner open(boolean multi) {
        SelectParams params = new SelectParams();
        params.setJsonTree(TREE);
        Map<String, Object> custom = params.toMap();
        custom.put("multi", multi);
        // The parameter map is serialized with fastjson, so the quotes inside TREE are escaped
        // rather than spliced in as bind does.
        Runner r = Runner.open(new JSONObject(Map.of("form", "mpdm_colstreeselect", "params", custom)).toJSONString());
        r.seen();
        return r;
    }

    @Test
    void bindShowsTreeAndFilterPanelInSingleMode() {
        assertEquals(List.of("tree: 工单 [单号, 分录 [数量, 数量2]]", "enable true: filterap", "visible true: filterap"),
            bind(TREE, false));
        // An empty tree gives the no-entity tip, and an unparsable one gives the parse-failure
        // tip.
        assertEquals("tree: 没有指定实体对象。", bind("", true).get(0));
        assertEquals("tree: 字段树解析失败。", bind("{bad", true).get(0));
    }

    @Test
    void okReturnsCheckedNodes() {
        // Ok with nothing chosen still returns an empty list and closes.
        assertEquals(List.of("return: []", "close"), open(false).step("{'click':'ok'}"));
        Runner r = open(true);
        // In multi mode, among the checked ids, 0 and gone are not returned; gone names no node in
        // the tree.
        r.step("{'check':'tree','ids':['0','entry.qty','gone']}");
        assertEquals(List.of("return: [{\"id\":\"entry.qty\",\"text\":\"数量\"}]", "close"), r.step("{'click':'ok'}"));
    }

    @Test
    void cancelCloses() {
        assertEquals(List.of("close"), open(false).step("{'click':'cancel'}"));
    }

    @Test
    void nodeClickIsCachedAndReturned() {
        Runner r = open(false);
        r.step("{'node':'tree','id':'billno'}");
        // A node click stores its id in the page cache under selectedNodeIds, and ok returns that
        // node.
        assertEquals("billno", r.view().getPageCache().get("selectedNodeIds"));
        assertEquals(List.of("return: [{\"id\":\"billno\",\"text\":\"单号\"}]", "close"), r.step("{'click':'ok'}"));
    }

    @Test
    void searchStepsThroughMatches() {
        Runner r = open(false);
        String enter = "{'search':'数量'}";
        // Each repeat of the same search moves focus to the next match; once both matches are
        // passed, a finished tip shows, and a word with no match gives the not-found tip.
        assertEquals(List.of("focus: 数量"), r.step(enter));
        assertEquals(List.of("focus: 数量2"), r.step(enter));
        assertEquals(List.of("tip: 已完成搜索。"), r.step(enter));
        assertEquals(List.of("tip: 已完成搜索,没有找到搜索项。"), r.step("{'search':'无'}"));
    }
}
