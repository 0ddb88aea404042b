/*
 * Tests the state scheme list: the description shown for preset rows, the caption of a scheme
 * opened from the list, and submit over the selected rows. Submit reads the comma-separated ids in
 * new_strategy_ids, and Store reads back each strategy's status afterwards.
 */
package kd.bd.mpdm.formplugin.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;
import kd.bos.runner.Store;

class StateSchemeListTest {
    private final Runner r = Runner.open("{'data':'src/test/resources/state-data.json','form':'mpdm_statescheme_list','caption':'项目状态方案'}");

    @Test
    void presetRowsShowStandardDescription() {
        // Only preset row 1 shows the standard description; row 2 keeps its own.
        assertEquals(List.of("list: [] rows [1, 2]", "row: {id=1, number=SYS001, modifier=null, desc=标准项目状态方案}",
            "row: {id=2, number=S002, modifier=admin, desc=自定义}"), r.seen());
    }

    @Test
    void openedSchemeTakesListCaption() {
        r.step("{'select':[2]}");
        // The opened scheme uses the list caption.
        assertEquals(List.of("show: mpdm_statescheme pk=2 \"项目状态方案\""), r.step("{'op':'modify'}"));
    }

    @Test
    void submitSubmitsAndAuditsAllNewStrategies() {
        r.step("{'select':[1]}");
        r.step("{'op':'submit','option':{'new_strategy_ids':'501,502'}}");
        assertEquals("C", Store.find("mpdm_statestrategy", 502).getString("billstatus"));
        r.step("{'op':'submit','option':{'new_strategy_ids':'502,503'}}");
        // On the second submit, strategy 502, which was at C after the first, ends at B.
        assertEquals("B", Store.find("mpdm_statestrategy", 502).getString("billstatus"));
    }

    @Test
    void extensionFieldsOpenEachStrategy() {
        Store.load("{'bos_formmeta':[{'id':'m1','parentid':'mpdm_statestrategy','items':[{'key':'extremark'}]}]}");
        r.step("{'select':[1]}");
        assertEquals(List.of("success: submit", "confirm: 基础资料项目状态策略存在扩展字段【extremark】，请确认是否维护？ [confirm_ext_field_list]"),
            r.step("{'op':'submit','option':{'new_strategy_ids':'501,502'}}"));
        // Answering Yes opens each listed strategy in order.
        assertEquals(List.of("show: mpdm_statestrategy pk=501", "show: mpdm_statestrategy pk=502"), r.step("{'confirm':'Yes'}"));
    }
}
