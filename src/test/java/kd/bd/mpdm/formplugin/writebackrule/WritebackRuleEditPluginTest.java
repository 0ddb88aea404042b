/*
 * Tests the writeback rule page on rule 1 and on a blank new rule. It covers the field and entry
 * tree pickers and their callbacks, the checks that a source, target or mode is chosen first, the
 * target-field duplicate check, the condition and formula editors, and field-map sync. It also
 * covers how changing a header or row field clears the rows or cells that depend on it.
 */
package kd.bd.mpdm.formplugin.writebackrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class WritebackRuleEditPluginTest {
    private final Runner r = Runner.open("{'data':'src/test/resources/writeback-data.json','form':'mpdm_writebackrule','pk':1}");
    /**
     * A new rule with no entities or mode chosen, used for the precondition tips.
     */
    private final Runner blank = Runner.open("{'data':'src/test/resources/writeback-data.json','form':'mpdm_writebackrule'}");

    /**
     * Requires the step to print exactly one line and returns that line.
     */
    private String shown(String step) {
        List<String> seen = r.step(step);
        assertEquals(1, seen.size());
        return seen.get(0);
    }

    @Test
    void matchFieldsComeFromBillTrees() {
        // The match picker shows the source bill's field tree, and its callback is
        // matchsrccallback.
        assertTrue(shown("{'click':'srcfield'}").matches("show: mpdm_billfieldselect .*\"id\":\"billentry.note\".* \\[matchsrccallback]"));
        // The chosen key is written to both the field and its name.
        assertEquals(List.of("value: srcfield[0] = billentry.note", "value: srcfldname[0] = billentry.note"), r.step("{'close':'billentry.note'}"));
        assertEquals(List.of("tip: 请先选择源实体。"), blank.step("{'click':'srcfield'}"));
        assertEquals(List.of("tip: 请先选择目标实体。"), blank.step("{'click':'destfield'}"));
    }

    @Test
    void targetFieldOnceOnly() {
        // The target tree lists target-entry fields such as orderentry.qty.
        assertTrue(shown("{'click':'destflag'}").contains("treenodes={\"children\":[{\"children\":[{\"id\":\"orderentry.qty\""));
        r.step("{'rowClick':'mappingentry','row':1}");
        r.step("{'click':'destflag'}");
        // Picking a target field that another mapping row already uses raises an error.
        assertEquals(List.of("error: 字段映射中已存在该目标字段，不允许重复配置。"), r.step("{'close':'orderentry.qty'}"));
        // The target picker needs the writeback mode first.
        assertEquals(List.of("tip: 请先选择反写模式。"), blank.step("{'click':'destflag'}"));
    }

    @Test
    void sourceFieldsMatchTargetType() {
        // Only source fields that match the target's type are offered, such as billentry.applyqty
        // here.
        assertTrue(shown("{'click':'srcflag'}").contains("{\"children\":[{\"id\":\"billentry.applyqty\",\"parentid\":\"billentry\",\"text\":\"billentry.applyqty\"}]"));
        assertEquals(List.of("value: srcflag[0] = billentry.note", "value: srcname[0] = billentry.note"), r.step("{'close':'billentry.note'}"));
        r.step("{'rowClick':'mappingentry','row':1}");
        // Row 1 is not of the source-field type, so the source picker does not open.
        assertEquals(List.of("tip: 只有映射类型为源单字段时才能选择源字段。"), r.step("{'click':'srcflag'}"));
        r.step("{'set':'cvttype','value':'other','row':1}");
        // The type other is also refused.
        assertEquals(List.of("tip: 只有映射类型为源单字段时才能选择源字段。"), r.step("{'click':'srcflag'}"));
    }

    @Test
    void entryKeysComeFromEntryTrees() {
        // Entries with no fields, such as emptyentry, are still listed.
        assertTrue(shown("{'click':'destentry'}").contains("{\"children\":[],\"id\":\"emptyentry\""));
        // The entry key is a header value, so no row index is printed.
        assertEquals(List.of("value: destentry = emptyentry"), r.step("{'close':'emptyentry'}"));
        assertEquals(List.of("tip: 请先选择源实体。"), blank.step("{'click':'srcentry'}"));
    }

    @Test
    void fullSyncRangeKeepsConditionAndScript() {
        // The range condition opens on target bill pur_order, with head fields not limited.
        assertTrue(shown("{'click':'fullsyncrangedesc'}").startsWith("show: botp_condition {entitynumber=pur_order, formula=, onlyheadfield=false"));
        // Each filter row becomes field, operator and quoted value: qty, > and 1 give
        // orderentry.qty > '1'. The tag and the description are written first.
        assertEquals(List.of("value: fullsyncrangeformul_tag = {\"exprDesc\":\"数量 > 1\",\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"orderentry.qty\",\"compareType\":\">\",\"value\":\"1\"}]}}",
            "value: fullsyncrangedesc = 数量 > 1", "value: fullsyncrangeformul = orderentry.qty > '1'"),
            r.step("{'close':'{\"exprDesc\":\"数量 > 1\",\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"orderentry.qty\",\"compareType\":\">\",\"value\":\"1\"}]}}'}"));
        // The range needs both the target entity and its entry key.
        assertEquals(List.of("tip: 请先选择目标实体和目标实体分录标识。"), blank.step("{'click':'fullsyncrangedesc'}"));
    }

    @Test
    void formulaEditorOnFormulaRows() {
        // Formulas cannot be edited on a source-field row.
        assertEquals(List.of("tip: 映射类型为源单字段时，不支持编辑计算公式，请通过源字段标识选择字段。"), r.step("{'click':'calculatetext'}"));
        r.step("{'rowClick':'mappingentry','row':1}");
        // Row 1's editor opens on source pur_apply with a function list beginning with ROUND.
        assertTrue(shown("{'click':'calculatetext'}").matches("show: botp_formula \\{entitynumber=pur_apply, formula=\\{}, functiontypes=<FunctionTypes><FunctionType Id=\"ROUND\"/>.*\\[formulacallback]"));
        // The returned JSON fills the tag, expression and text of row 1.
        assertEquals(List.of("value: calculateexc_tag[1] = {\"expression\":\"qty*2\",\"exprDesc\":\"数量*2\"}", "value: calculateexc[1] = qty*2",
            "value: calculatetext[1] = 数量*2"), r.step("{'close':'{\"expression\":\"qty*2\",\"exprDesc\":\"数量*2\"}'}"));
    }

    @Test
    void syncRebuildsMappingFromTargetFields() {
        // Rebuilds the mapping from the target entry's physical fields, qty and memo, each as a
        // source-field row. It reports a count of 2 and still ends with a cancel.
        assertEquals(List.of("rows deleted: mappingentry all", "rows added: mappingentry [0, 1]", "value: destflag[0] = orderentry.qty",
            "value: destname[0] = orderentry.qty", "value: cvttype[0] = source_field", "value: destflag[1] = orderentry.memo",
            "value: destname[1] = orderentry.memo", "value: cvttype[1] = source_field", "success: 字段映射同步成功，共同步 2 个字段。",
            "cancel: syncfieldmap"), r.step("{'op':'syncfieldmap'}"));
        r.step("{'set':'destentry','value':'emptyentry'}");
        // An entry with no physical fields yields a tip and a cancel.
        assertEquals(List.of("tip: 未找到可同步的物理字段。", "cancel: syncfieldmap"), r.step("{'op':'syncfieldmap'}"));
    }

    @Test
    void changesClearDependentRows() {
        // Switching to formula clears the source field.
        assertEquals(List.of("value: cvttype[0] = formula", "value: srcflag[0] = null"), r.step("{'set':'cvttype','value':'formula','row':0}"));
        // A new source bill clears the match rows and row 1's formula.
        assertEquals(List.of("value: srcbill = pur_order", "rows deleted: matchentry all", "value: calculatetext[1] = null",
            "value: calculateexc[1] = null", "value: calculateexc_tag[1] = null"), r.step("{'set':'srcbill','value':'pur_order'}"));
        // A new writeback type empties the mapping.
        assertEquals(List.of("value: writebacktype = head_wb_head", "rows deleted: mappingentry all"), r.step("{'set':'writebacktype','value':'head_wb_head'}"));
    }
}
