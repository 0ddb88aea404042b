/*
 * Tests the workbench permission page: the item pickers, clearing on a workbench change and
 * protection of preset rows.
 */
package kd.bd.mpdm.formplugin.workstation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class WorkBenchPermissionEditPluginTest {
    private final Runner r = Runner.open("{'form':'mpdm_wbpermission','pk':1,'data':'src/test/resources/permissions/wb.json'}");

    @Test
    void itemPickersListItemsOfPageAndWorkbench() {
        // Source items are limited to the page's items.
        assertEquals(List.of("picker: perm_permitem [id in [47150e89000000ac, 4715a0df000000ac]] rows [47150e89000000ac, 4715a0df000000ac]"),
            r.step("{'f7':'spermisionkey','row':0}"));
        // Target items are limited to the workbench's items, here including wbview.
        assertEquals(List.of("picker: perm_permitem [id in [47150e89000000ac, wbview]] rows [47150e89000000ac, wbview]"),
            r.step("{'f7':'tpermisionkey','row':0}"));
    }

    @Test
    void newWorkbenchClearsItsItem() {
        r.step("{'rowClick':'permisionmapentry','row':0}");
        r.step("{'set':'workbench','value':'mpdm_wbpage'}");
        assertEquals(null, r.model().getValue("tpermisionkey", 0));
        // A new workbench clears row 0's target item, but the source item stays.
        assertEquals("4715a0df000000ac", r.model().getEntryRowEntity("permisionmapentry", 0).getString("spermisionkey"));
    }

    @Test
    void presetRowsCannotBeDeleted() {
        r.step("{'rowClick':'permisionmapentry','row':0}");
        // Row 0 is preset, so the delete is cancelled with a tip.
        assertEquals(List.of("tip: 当前选择分录第“1”行为预置数据，不允许删除。", "cancel: deleteentry"), r.step("{'op':'deleteentry'}"));
        r.step("{'rowClick':'permisionmapentry','row':1}");
        // Row 1 is not preset and is deleted.
        assertEquals(List.of("rows deleted: permisionmapentry [1]"), r.step("{'op':'deleteentry'}"));
    }
}
