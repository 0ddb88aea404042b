/*
 * Tests the state scheme edit page over state-data.json. It covers the rule picker filter, the
 * condition editor round trip, the bill-change confirm, emptying the entry when the strategy
 * changes, the preset description and submit. Submit handles the strategy ids listed in the option
 * new_strategy_ids. Store.find reads a strategy's status back after a step, and Store.load adds
 * form metadata before a step.
 */
package kd.bd.mpdm.formplugin.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;
import kd.bos.runner.Store;

class StateSchemeEditTest {
    /**
     * Has no braces, so open can append extra keys such as ",'pk':1" before closing the object.
     */
    static final String DATA = "'data':'src/test/resources/state-data.json','form':'mpdm_statescheme'";
    private final Runner r = open(",'pk':1");

    static Runner open(String more) {
        Runner r = Runner.open("{" + DATA + more + "}");
        r.seen();
        return r;
    }

    @Test
    void rulePickerFollowsBillOrStrategy() {
        // Scheme 1's bill, pur_apply, limits the rules to 601.
        assertEquals(List.of("picker: mpdm_staterule [bill.number = 'pur_apply'] rows [601]"), r.step("{'f7':'staterule','row':0}"));
        Runner byStrategy = open(",'pk':2");
        byStrategy.step("{'addRow':'entryentity'}");
        // Scheme 2 filters by its strategy's bill, pur_order, which gives rule 602.
        assertEquals(List.of("picker: mpdm_staterule [bill.number = 'pur_order'] rows [602]"), byStrategy.step("{'f7':'staterule'}"));
        Runner none = open("");
        none.step("{'addRow':'entryentity'}");
        // A new scheme with neither bill nor strategy gets the never-true filter 1 = 0.
        assertEquals(List.of("picker: mpdm_staterule [1 = 0] rows []"), none.step("{'f7':'staterule'}"));
    }

    @Test
    void conditionEditorStoresCondition() {
        // The editor opens on bill pur_apply with an empty formula and a field tree that includes
        // billentry.price; its callback is conditiondesc.
        assertTrue(r.step("{'click':'conditiondesc'}").get(0).matches("show: botp_condition \\{entitynumber=pur_apply, formula=\\{}, treenodes=.*\"id\":\"billentry.price\".*\\[conditiondesc]"));
        // The returned JSON gives exprDesc to the description and is stored whole in
        // condition_tag.
        assertEquals(List.of("value: conditiondesc = qty > 2", "value: condition_tag = {\"exprDesc\":\"qty > 2\"}"),
            r.step("{'close':'{\"exprDesc\":\"qty > 2\"}'}"));
        // Clearing the description clears the stored tag as well.
        assertEquals(List.of("value: conditiondesc = null", "value: condition_tag = null"), r.step("{'set':'conditiondesc','value':null}"));
        assertEquals(List.of("tip: 方案对象不能为空，请先选择实体。"), open("").step("{'click':'conditiondesc'}"));
    }

    @Test
    void billChangeAsksBeforeClearingCondition() {
        // The new bill is written first, and then the confirm asks with callback
        // confirm_bill_change.
        assertEquals(List.of("value: bill = pur_order", "confirm: 方案对象已变更，相关过滤条件将被清除，是否继续？ [confirm_bill_change]"),
            r.step("{'set':'bill','value':'pur_order'}"));
        // Answering No puts back pur_apply.
        assertEquals(List.of("value: bill = pur_apply"), r.step("{'confirm':'No'}"));
        r.step("{'set':'bill','value':'pur_order'}");
        assertEquals(List.of("value: condition_tag = null", "value: conditiondesc = null"), r.step("{'confirm':'Yes'}"));
    }

    @Test
    void strategyChangeEmptiesEntry() {
        // A strategy change empties the entry without asking.
        assertEquals(List.of("value: statestrategy = ST1", "rows deleted: entryentity all"), r.step("{'set':'statestrategy','value':501}"));
    }

    @Test
    void presetSchemeShowsStandardDescription() {
        // Preset scheme 1 gets the standard description on open, while scheme 2 prints nothing.
        assertEquals(List.of("value: desc = 标准项目状态方案"), Runner.open("{" + DATA + ",'pk':1}").seen());
        assertEquals(List.of(), Runner.open("{" + DATA + ",'pk':2}").seen());
    }

    @Test
    void submitSubmitsAndAuditsNewStrategy() {
        assertEquals(List.of("success: submit"), r.step("{'op':'submit','option':{'new_strategy_ids':'501'}}"));
        // After submit, strategy 501 is at status C.
        assertEquals("C", Store.find("mpdm_statestrategy", 501).getString("billstatus"));
    }

    @Test
    void extensionFieldsAskFirst() {
        // Gives the strategy's form two extension fields.
        Store.load("{'bos_formmeta':[{'id':'m1','parentid':'mpdm_statestrategy','items':[{'key':'extremark'},{'key':'extlevel'}]}]}");
        assertEquals(List.of("success: submit", "confirm: 基础资料项目状态策略存在扩展字段【extremark、extlevel】，请确认是否维护？ [confirm_ext_field]"),
            r.step("{'op':'submit','option':{'new_strategy_ids':'501'}}"));
        assertEquals(List.of("show: mpdm_statestrategy pk=501"), r.step("{'confirm':'Yes'}"));
        // With extension fields the confirm leads to opening strategy 501, and its status is A,
        // not C.
        assertEquals("A", Store.find("mpdm_statestrategy", 501).getString("billstatus"));
    }
}
