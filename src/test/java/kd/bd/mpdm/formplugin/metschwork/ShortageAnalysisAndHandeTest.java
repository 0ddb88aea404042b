/*
 * Checks only that the shortage handling form opens without closing itself.
 */
package kd.bd.mpdm.formplugin.metschwork;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class ShortageAnalysisAndHandeTest {
    @Test
    void formOpens() {
        assertFalse(Runner.open("{'form':'mpdm_shortagehandle'}").view().isClosed());
    }
}
