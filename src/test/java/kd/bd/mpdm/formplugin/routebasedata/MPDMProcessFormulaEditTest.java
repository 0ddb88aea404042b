/*
 * Tests the process formula form. The alias button opens the formula designer with both
 * bos_entityobject entities as variables, and the designer's close payload fills both the alias
 * formula and the stored formula. The run button evaluates the formula against the chosen process
 * activity, and save requires a trailing semicolon.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class MPDMProcessFormulaEditTest {
    private final Runner r = Runner.open("{'form':'mpdm_processformula','data':{'bos_entityobject':["
        + "{'id':'mpdm_processactivity','number':'mpdm_processactivity','name':'工序活动'},{'id':'sfc_manftech','number':'sfc_manftech','name':'工序计划'}],"
        + "'mpdm_processactivity':[{'id':110,'baseqty':1.5}]}}");

    @Test
    void designerOpensWithEntitiesAndFunctionsAndFillsFormula() {
        assertEquals(List.of("show: bos_formuladesigner {designer=formula=, runMode=0, editable=true, entities=[mpdm_processactivity, sfc_manftech], "
            + "vars=[mpdm_processactivity:工序活动, sfc_manftech:工序计划], functions=[+-*/<>=, MPDMCustFormulaFuntions]} [formulaform]"),
            r.step("{'click':'formulaalias'}"));
        // The alias uses entity names, while the stored formula uses entity numbers.
        assertEquals(List.of("value: formulaalias = 工序活动.baseqty*2;", "value: formula = mpdm_processactivity.baseqty*2;"),
            r.step("{'close':\"{'formulaAliasStr':'工序活动.baseqty*2;','formulaStr':'mpdm_processactivity.baseqty*2;'}\"}"));
    }

    @Test
    void idFieldPicksAnAuditedBill() {
        // Process plans are limited to billstatus 'C', and activities to enabled ones with status
        // 'C'.
        assertEquals(List.of("show: bos_listf7 of sfc_manftech where [billstatus = 'C'] [processplan]"), r.step("{'click':'processplan'}"));
        assertEquals(List.of("show: bos_listf7 of mpdm_processactivity where [enable = true, status = 'C'] [processactivity]"),
            r.step("{'click':'processactivity'}"));
        assertEquals(List.of("value: processactivity = 110"), r.step("{'close':[110]}"));
    }

    @Test
    void runComputesOverTheChosenBill() {
        // The formula is checked before the activity id, so a missing formula hides a missing id.
        assertEquals(List.of("tip: 请先设置计算公式。"), r.step("{'click':'btn_runformula'}"));
        r.step("{'set':'formula','value':'mpdm_processactivity.baseqty*2;'}");
        assertEquals(List.of("tip: 请填写工序活动内码。"), r.step("{'click':'btn_runformula'}"));
        r.step("{'set':'processactivity','value':'110'}");
        // Activity 110 has baseqty 1.5, so baseqty*2 gives 3.0.
        assertEquals(List.of("value: result = 3.0"), r.step("{'op':'btn_runformula'}"));
        r.step("{'set':'formula','value':'mpdm_processactivity.baseqty*;'}");
        // A dangling operator makes evaluation fail, which is reported as an untagged confirm.
        assertEquals(List.of("confirm: 公式执行失败,请检查公式语法是否正确。 []"), r.step("{'click':'btn_runformula'}"));
    }

    @Test
    void saveNeedsFormulaEndingWithSemicolon() {
        // The new form's empty formula breaks the semicolon rule, so save is cancelled.
        assertEquals(List.of("confirm: 公式应以“;”结尾。 []", "cancel: save"), r.step("{'op':'save'}"));
    }
}
