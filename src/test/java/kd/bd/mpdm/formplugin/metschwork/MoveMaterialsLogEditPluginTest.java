/*
 * Tests rollback on move log 950. A successful rollback restores the component row's WIP quantity,
 * sets isrollback and hides the button, and a second rollback is refused. When component entry
 * 6011 is missing, rollback stops with an error, and the stored log keeps isrollback false.
 */
package kd.bd.mpdm.formplugin.metschwork;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;
import kd.bos.runner.Store;

class MoveMaterialsLogEditPluginTest {
    private final Runner r = Runner.open("{'data':'src/test/resources/metschwork/movematerials.json','form':'pom_movematerials_log','pk':950}");

    @Test
    void rollbackRestoresQuantitiesOnce() {
        assertEquals(List.of("success: 回滚成功。", "visible false: rollback"), r.step("{'op':'rollback'}"));
        BigDecimal wipqty = Store.find("pom_mftstock", 601).getDynamicObjectCollection("stockentry").get(0).getBigDecimal("wipqty");
        // compareTo is used so that 8 and 8.00 count as equal regardless of scale.
        assertEquals(0, wipqty.compareTo(BigDecimal.valueOf(8)));
        assertEquals(true, r.model().getValue("isrollback"));
        assertEquals(List.of("error: 挪料日志950已回滚，不能重复回滚。"), r.step("{'op':'rollback'}"));
    }

    @Test
    void rollbackStopsAtMissingComponentRow() {
        // Clearing every pom_mftstock row removes entry 6011, which the log points to.
        Store.rows("pom_mftstock").clear();
        assertEquals(List.of("error: 组件清单分录6011不存在，不能回滚。"), r.step("{'op':'rollback'}"));
        assertEquals(false, Store.find("pom_movematerials_log", 950).getBoolean("isrollback"));
    }
}
