/*
 * Exercises the set-default operation on the match rule list, which keeps one default per
 * organization and shipping object and persists the isfault flag.
 */
package kd.bd.mpdm.formplugin.directdelmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DirectDevMatchListPluginTest {
    private final Runner r = Runner.open("{" + DirectDevMatchEditPluginTest.DATA + ",'form':'mpdm_dirdelimatch_list'}");

    /**
     * Selects the given pks, written as a JSON array, then runs fault and returns its messages.
     */
    private List<String> fault(String pks) {
        r.step("{'select':" + pks + "}");
        return r.step("{'op':'fault'}");
    }

    @Test
    void faultSetsOneDefaultPerOrgAndShippingObject() {
        // Rule 65 becomes default at once; 62 clashes with default 61, and Yes moves the flag from
        // 61 to 62.
        assertEquals(List.of("list: [] rows [61, 62, 63, 64, 65]", "success: 设置成功。"), fault("[65]"));
        assertEquals(List.of("confirm: 创建组织:工厂已设置默认的采购订单匹配规则，是否需要重新设置？ [confirm]"), fault("[62]"));
        r.step("{'confirm':'Yes'}");
        assertEquals(false, BusinessDataServiceHelper.loadSingle(61L, "mpdm_dirdelimatch").getBoolean("isfault"));
        assertEquals(true, BusinessDataServiceHelper.loadSingle(62L, "mpdm_dirdelimatch").getBoolean("isfault"));
    }

    @Test
    void faultRefusesWrongRows() {
        // Refused cases: more than one row, 63 not audited, 64 disabled, 61 already default.
        assertEquals(List.of("error: 设置默认只能单条数据操作。"), fault("[61, 62]"));
        assertEquals(List.of("error: 已审核才能设置默认。"), fault("[63]"));
        assertEquals(List.of("error: 禁用状态不能设置默认。"), fault("[64]"));
        assertEquals(List.of("error: 直送匹配规则R1，已设置为默认，请勿重复操作。"), fault("[61]"));
    }
}
