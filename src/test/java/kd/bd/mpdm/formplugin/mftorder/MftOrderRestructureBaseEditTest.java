/*
 * Checks that the warehouse picker on the restructure form follows the supply inventory org. With
 * org 2 set it lists warehouse 13 only; with no org it shows a tip and cancels the picker.
 */
package kd.bd.mpdm.formplugin.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class MftOrderRestructureBaseEditTest {
    /**
     * Each test gets a fresh form on the example data with no supply org set.
     */
    private final Runner r = Runner.open("{'data':'examples/kitting-data.json','form':'pom_mftorderrestructure'}");

    @Test
    void warehousePickerFollowsSupplyOrg() {
        r.step("{'set':'mrqsupplyorgid','value':2}");
        assertEquals(List.of("picker: bd_warehouse [id in [13]] rows [13]"), r.step("{'f7':'mrqwarehouseid'}"));
    }

    @Test
    void noSupplyOrgAsksForIt() {
        assertEquals(List.of("tip: 请先录入“供货库存组织”。", "cancel: picker mrqwarehouseid"), r.step("{'f7':'mrqwarehouseid'}"));
    }
}
