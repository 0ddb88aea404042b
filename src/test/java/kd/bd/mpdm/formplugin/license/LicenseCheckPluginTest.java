/*
 * Checks that forms without a licence are cancelled on open, with the message naming the licence
 * group, the app of a list's bill form, or the feature.
 */
package kd.bd.mpdm.formplugin.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class LicenseCheckPluginTest {
    @Test
    void groupLicenceRefusedWithItsName() {
        assertEquals(List.of("cancel: No licence for 工程变更评估."), Runner.open("{'form':'pdm_initdata'}").seen());
    }

    @Test
    void listChecksAppOfItsBillForm() {
        assertEquals(List.of("cancel: No licence for pdm."), Runner.open("{'form':'pdm_mftbom_list'}").seen());
    }

    @Test
    void advancedReplaceRefusedWithItsName() {
        Runner r = Runner.open("{'form':'mpdm_advancedreplace'}");
        assertEquals(List.of("cancel: No licence for 高级替代."), r.seen());
        // Once cancelled on open, save yields no messages.
        assertEquals(List.of(), r.step("{'op':'save'}"));
    }
}
