/*
 * Tests the sort-order dialog. The orderback string passed in is split into rows of display field,
 * key and direction. A field tree picker writes into the focused row, and clearing a field clears
 * its key. OK returns a display text and a back value rebuilt from the rows; cancel only closes.
 */
package kd.bd.mpdm.formplugin.pmroffset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class FieldSortWayFormPluginTest {
    /**
     * Two sort items: entry.qty descending, then billno ascending.
     */
    private final Runner r = Runner.open("{'form':'mpdm_fieldsortway','data':{'pom_sampleorder':[{'id':1,'billno':'MO1','entry':[{'id':11,'qty':2}]}]},"
        + "'params':{'entityNumber':'pom_sampleorder','orderback':'entry.qty desc,billno asc'}}");

    @Test
    void openShowsPassedOrder() {
        // Each comma-separated item becomes a row; for example "entry.qty desc" gives field qty,
        // key entry.qty and way desc.
        assertEquals(List.of("rows added: entryentity [0]", "value: sortfield[0] = qty", "value: sortfieldkey[0] = entry.qty",
            "value: sortway[0] = desc", "rows added: entryentity [1]", "value: sortfield[1] = billno", "value: sortfieldkey[1] = billno",
            "value: sortway[1] = asc"), r.seen());
    }

    @Test
    void pickedFieldIsWrittenToFocusedRow() {
        r.step("{'rowClick':'entryentity','row':1}");
        // The tree roots at the entity; header field billno hangs under it directly, and entry
        // fields sit under node entry with ids like entry.qty. The callback key is fieldSelect.
        assertEquals(List.of("show: mpdm_billfieldselect {treenodes={\"children\":[{\"id\":\"billno\",\"parentid\":\"pom_sampleorder\","
            + "\"text\":\"billno\"},{\"children\":[{\"id\":\"entry.qty\",\"parentid\":\"entry\",\"text\":\"qty\"}],\"id\":\"entry\","
            + "\"parentid\":\"pom_sampleorder\",\"text\":\"entry\"}],\"id\":\"pom_sampleorder\",\"parentid\":\"\",\"text\":\"pom_sampleorder\"}} "
            + "[fieldSelect]"), r.step("{'click':'sortfield'}"));
        // The pick lands on focused row 1, not row 0.
        assertEquals(List.of("value: sortfield[1] = qty", "value: sortfieldkey[1] = entry.qty"), r.step("{'close':'entry.qty'}"));
    }

    @Test
    void clearingFieldClearsKey() {
        r.seen();
        // An empty field also empties the key.
        assertEquals(List.of("value: sortfield[0] = ", "value: sortfieldkey[0] = "), r.step("{'set':'sortfield','value':'','row':0}"));
    }

    @Test
    void okReturnsOrderAndCancelCloses() {
        r.step("{'set':'sortway','value':'desc','row':1}");
        // Row 1 was set to desc, so both items read 倒序; display items are joined by a full-width
        // comma, and back items by a plain comma.
        assertEquals(List.of("return: {displayValue=qty 倒序，billno 倒序, backValue=entry.qty desc,billno desc}", "close"),
            r.step("{'click':'btnok'}"));
        assertEquals(List.of("close"), r.step("{'click':'btncancel'}"));
    }
}
