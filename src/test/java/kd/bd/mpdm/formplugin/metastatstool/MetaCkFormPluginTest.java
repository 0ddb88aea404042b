/*
 * Tests the metadata check form against three bd_material rows, two sharing number M1 and one with
 * an empty number. check needs a business object, clears the old resultinfo and records the page
 * op time in MulTaskCache. Each progress poll appends newly found problems and moves the bar.
 * Closing stops the bar and removes the cache entry.
 */
package kd.bd.mpdm.formplugin.metastatstool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.meta.MulTaskCache;
import kd.bos.runner.Runner;

class MetaCkFormPluginTest {
    private final Runner r = Runner.open("{'form':'mpdm_metacheck','data':{'bos_entityobject':[{'id':'bd_material'}],'bd_material':"
        + "[{'id':1,'number':'M1','name':'螺钉'},{'id':2,'number':'M1','name':'螺母'},{'id':3,'number':'','name':'垫片'}]}}");

    @Test
    void checkClearsResultAndDispatches() {
        // Opening starts the progress bar before any check runs.
        assertEquals(List.of("progress start: progressap"), r.seen());
        assertEquals(List.of("tip: 请选择要核查的业务对象。"), r.step("{'op':'check'}"));
        r.step("{'set':'resultinfo','value':'旧结果'}");
        r.step("{'set':'bizentity','value':'bd_material'}");
        assertEquals(List.of("value: resultinfo = null"), r.step("{'op':'check'}"));
        // The cached value is the page id followed by an underscore and digits, so stripping that
        // suffix must give back the page id.
        assertEquals(r.view().getPageId(), new MulTaskCache().getPageOpTime(r.view().getPageId()).replaceAll("_\\d+$", ""));
    }

    @Test
    void pollsMoveBarAndAppendMessages() {
        r.step("{'set':'bizentity','value':'bd_material'}");
        // A poll before any check starts emits nothing.
        assertEquals(List.of(), r.step("{'progress':'progressap'}"));
        r.step("{'op':'check'}");
        // One poll reports both duplicate M1 rows and the empty-number row, then sets the bar to
        // 99%.
        assertEquals(List.of("value: resultinfo = 资料（id=1）编码“M1”重复。\n资料（id=2）编码“M1”重复。\n资料（id=3）编码为空。\n",
            "progress: progressap 99%"), r.step("{'progress':'progressap'}"));
        // A second poll emits nothing, so messages are not appended twice.
        assertEquals(List.of(), r.step("{'progress':'progressap'}"));
    }

    @Test
    void closingStopsBarAndClearsCache() {
        r.step("{'set':'bizentity','value':'bd_material'}");
        r.step("{'op':'check'}");
        r.seen();
        assertEquals(List.of("progress stop: progressap", "close"), r.step("{'closeForm':true}"));
        // After close, getPageOpTime returns null for the page.
        assertNull(new MulTaskCache().getPageOpTime(r.view().getPageId()));
    }
}
