/*
 * Checks the formula editor of the transaction log config form: it needs a business object, builds
 * a field tree from that object, and writes the returned formula to the current row.
 */
package kd.bd.mpdm.formplugin.kdtxlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class MftTraceTxLogCfgEditPluginTest {
    /**
     * Inline data with one entity object and one bill supplies the id and billno fields of the
     * tree.
     */
    private final Runner r = Runner.open("{'form':'mpdm_txlogcfg','data':{'bos_entityobject':[{'id':'pom_sampleorder','number':'pom_sampleorder'}],"
        + "'pom_sampleorder':[{'id':1,'billno':'MO1'}]}}");

    @Test
    void formulaEditorOpensForBusinessObject() {
        assertEquals(List.of("tip: 业务对象为空，请先选择业务对象。"), r.step("{'click':'formuladesc'}"));
        r.step("{'set':'bizentity','value':'pom_sampleorder'}");
        assertEquals(List.of("show: botp_formula {entitynumber=pom_sampleorder, formula=null, treenodes={\"children\":[{\"id\":\"id\","
            + "\"parentid\":\"pom_sampleorder\",\"text\":\"id\"},{\"id\":\"billno\",\"parentid\":\"pom_sampleorder\",\"text\":\"billno\"}],"
            + "\"id\":\"pom_sampleorder\",\"parentid\":\"\",\"text\":\"pom_sampleorder\"}} [formulaCB]"), r.step("{'click':'formuladesc'}"));
    }

    @Test
    void editedFormulaIsWrittenToCurrentRow() {
        r.step("{'addRow':'entry'}");
        r.step("{'addRow':'entry'}");
        r.step("{'set':'bizentity','value':'pom_sampleorder'}");
        // Row 1 is current, so the result goes to index 1, not row 0.
        r.step("{'rowClick':'entry','row':1}");
        r.step("{'click':'formuladesc'}");
        // 260 repeats of a two-character word give 520 characters; formula_tag keeps the full JSON
        // while formuladesc is cut to the first 500.
        String desc = "数量".repeat(260);
        assertEquals(List.of("value: formula_tag[1] = {\"expression\":\"qty\",\"exprDesc\":\"" + desc + "\"}",
            "value: formuladesc[1] = " + desc.substring(0, 500)), r.step("{'close':{'expression':'qty','exprDesc':'" + desc + "'}}"));
    }
}
