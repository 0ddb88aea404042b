/*
 * Drives the manufacturing stock bill (record 600, opened through ReplaceStockEditTest.open) and
 * checks the messages each step returns. Clicking a stock row copies that row's process data into
 * seven mirror header fields and enables or disables them. A new row starts at operation 10,
 * sequence 1. Edits to a mirror field reach the focused row only when a row is focused.
 */
package kd.bd.mpdm.formplugin.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class ManuftechStockEditTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts from a freshly opened
     * record 600 with no state shared between tests.
     */
    private final Runner r = ReplaceStockEditTest.open("'pk':600");
    /**
     * The seven mirrors are enabled or disabled together, and the enable messages name them in
     * exactly this comma-joined order; reordering the string breaks the matches.
     */
    private static final String MIRRORS = "workprocedurefield,workstationfield,oprnofield,processseqfield,oprworkcenterfield,outsupplyfield,machiningtypefield";

    @Test
    void rowClickShowsProcessOfRow() {
        assertTrue(r.step("{'rowClick':'stockentry','row':0}").containsAll(List.of("enable true: " + MIRRORS,
            "value: oprnofield = 10", "value: processseqfield = 1")));
        // Row 1 has no process, so the mirrors are disabled and the operation number shows empty.
        assertTrue(r.step("{'rowClick':'stockentry','row':1}").containsAll(List.of("enable false: " + MIRRORS,
            "value: oprnofield = ")));
    }

    @Test
    void newRowStartsAtFirstOperation() {
        List<String> seen = r.step("{'op':'newentry'}");
        // Only the last three messages are compared, because newentry emits other messages before
        // the mirrors are refreshed for the new row.
        assertEquals(List.of("enable true: " + MIRRORS, "value: oprnofield = 10", "value: processseqfield = 1"),
            seen.subList(seen.size() - 3, seen.size()));
    }

    @Test
    void mirrorEditGoesToRow() {
        r.seen();
        // With no row focused, the typed value is shown and then reset to null, and the mirrors
        // are disabled, so the edit is dropped.
        assertTrue(r.step("{'set':'operationdescfield','value':'x'}").containsAll(List.of("value: operationdescfield = x",
            "value: operationdescfield = null", "enable false: " + MIRRORS)));
        r.step("{'rowClick':'stockentry','row':0}");
        // Once row 0 is focused, the same edit is copied into operationdesc of row 0.
        assertEquals(List.of("value: operationdescfield = y", "value: operationdesc[0] = y"), r.step("{'set':'operationdescfield','value':'y'}"));
    }

    @Test
    void operationNumberMustBeInteger() {
        r.step("{'rowClick':'stockentry','row':0}");
        // A non-integer operation number reaches the mirror and row 0 first, then both are set
        // back to the previous value 10.
        assertEquals(List.of("value: oprnofield = abc", "value: oprno[0] = abc", "value: oprnofield = 10", "value: oprno[0] = 10"),
            r.step("{'set':'oprnofield','value':'abc'}"));
    }

    @Test
    void newSequenceClearsProcess() {
        r.step("{'rowClick':'stockentry','row':0}");
        r.step("{'set':'operationdescfield','value':'y'}");
        // Changing the sequence from 1 to 2 clears the operation description set to y just before,
        // in both the mirror and row 0.
        assertEquals(List.of("value: processseqfield = 2", "value: processseq[0] = 2", "value: operationdescfield = null",
            "value: operationdesc[0] = null"), r.step("{'set':'processseqfield','value':'2'}"));
    }
}
