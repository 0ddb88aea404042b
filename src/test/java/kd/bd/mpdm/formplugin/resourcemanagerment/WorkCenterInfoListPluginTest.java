/*
 * Opens the work-centre info list over two records, where B's parent is A. It checks that the tree
 * nodes take their masterid names and that btnok sends the selected ids only when the list was
 * opened by filtercontainerap.
 */
package kd.bd.mpdm.formplugin.resourcemanagerment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class WorkCenterInfoListPluginTest {
    private static final String OPEN = "{'form':'mpdm_workcentreinfo_list','data':{'mpdm_workcentreinfo':["
        + "{'id':1,'number':'A','name':'a','masterid':{'id':11,'name':'主A'}},"
        + "{'id':2,'number':'B','name':'b','parent':1,'masterid':{'id':12,'name':'主B'}}]}";
    /**
     * OPEN has no closing brace, so tests can append keys such as openedBy.
     */
    private final Runner r = Runner.open(OPEN + "}");

    @Test
    void openHidesTreeButtonsListsAllAndNamesNodesByMasterData() {
        assertEquals(List.of("visible false: btnnew,btnedit,btndel", "list: [] rows [1, 2]", "tree: 全部 [主A [主B]]"), r.seen());
    }

    @Test
    void okFromFilterContainerSendsIdsAsValues() {
        Runner f = Runner.open(OPEN + ",'openedBy':'filtercontainerap'}");
        f.step("{'select':[2]}");
        // Each selected id is sent as both id and value. The plain list sends nothing.
        assertEquals(List.of("send: {a=sendDynamicFormAction, p=[{pageId=null, actions=[{p=[[{id=2, value=2}]]}]}]}"), f.step("{'click':'btnok'}"));
        r.step("{'select':[2]}");
        assertEquals(List.of(), r.step("{'click':'btnok'}"));
    }
}
