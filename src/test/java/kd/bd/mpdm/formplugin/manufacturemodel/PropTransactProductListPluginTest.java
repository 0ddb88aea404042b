/*
 * Checks the property transaction list: its tree holds only the type Flow under 全部, and stored
 * codes in two columns are shown as text.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class PropTransactProductListPluginTest {
    /**
     * Opens the given form with the shared tp.json data.
     */
    static Runner open(String form) {
        return Runner.open("{'form':'" + form + "','data':'src/test/resources/manufacturemodel/tp.json'}");
    }

    @Test
    void treeListsEnabledDomain9Types() {
        Runner r = open("mpdm_proptransact_list");
        // After a refresh the tree still holds only Flow.
        r.step("{'op':'refresh'}");
        assertEquals(List.of("tree: 全部 [Flow]"), r.step("{'tree':'treeview'}"));
    }

    @Test
    void codesShownAsText() {
        assertEquals(List.of("list: [] rows [1, 2]", "cell: stockmaterials[0] = 不展开BOM或配方", "cell: materialsource[0] = BOM或配方",
            "tree: 全部 [Flow]"),
            open("mpdm_proptransact_list").seen());
    }
}
