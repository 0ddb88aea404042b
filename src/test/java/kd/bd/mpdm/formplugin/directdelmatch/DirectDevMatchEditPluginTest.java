/*
 * Drives the direct-delivery match rule form, mostly on rule 61. It covers the production domain
 * passed on creation, captions filled on load, the consignee object required before adding rows,
 * the field picker dialogs and the clearing of dependent columns.
 */
package kd.bd.mpdm.formplugin.directdelmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class DirectDevMatchEditPluginTest {
    /**
     * Same fixture as the bill tests; DirectDevMatchListPluginTest reads it from here.
     */
    static final String DATA = "'data':'src/test/resources/directdel/data.json'";
    private final Runner r = Runner.open("{" + DATA + ",'form':'mpdm_dirdelimatch','pk':61}");

    @Test
    void newRuleTakesProductionDomain() {
        assertEquals(List.of("value: productiondomain = om"),
            Runner.open("{" + DATA + ",'form':'mpdm_dirdelimatch','params':{'productiondomain':'om'}}").seen());
    }

    @Test
    void loadShowsCaptionsUnchanged() {
        // Stored keys show as object and caption text while the key stays as stored, and filling
        // captions leaves the model unchanged.
        assertEquals(List.of("value: shippingobjcolno[0] = 物料明细.物料", "value: consigneeobjcolno[0] = 收货明细.物料"), r.seen());
        assertEquals("entryentity.material", r.model().getValue("consigneeobjcol", 0));
        assertFalse(r.model().getDataChanged());
        // Rule 62 has only a consignee caption to fill.
        assertEquals(List.of("value: consigneeobjcolno[0] = 收货明细.收货数量"),
            Runner.open("{" + DATA + ",'form':'mpdm_dirdelimatch','pk':62}").seen());
    }

    @Test
    void rowsNeedConsigneeObject() {
        Runner n = Runner.open("{" + DATA + ",'form':'mpdm_dirdelimatch'}");
        n.seen();
        // Without a consignee object newentry shows an error and is cancelled with the same text.
        assertEquals(List.of("error: 请先选择“收货方业务对象”。", "cancel: newentry 请先选择“收货方业务对象”。"), n.step("{'op':'newentry'}"));
    }

    @Test
    void consigneeFieldIsPickedOnce() {
        r.step("{'op':'newentry'}");
        String shown = r.step("{'click':'consigneeobjcolno'}").get(0);
        // The consignee tree lists entry fields; material is already mapped on row 0 and is
        // refused, while qty fills key and caption on new row 1.
        assertTrue(shown.startsWith("show: msplan_billfieldselect {jsontree={\"children\":[{\"children\":[{\"id\":\"entryentity.qty\""));
        assertEquals(List.of("error: 字段映射信息中已经配置了该目标单字段，请勿重复配置。"), r.step("{'close':'entryentity.material'}"));
        assertEquals(List.of("value: consigneeobjcol[1] = entryentity.qty", "value: consigneeobjcolno[1] = entryentity.收货数量"),
            r.step("{'close':'entryentity.qty'}"));
    }

    @Test
    void shippingFieldMatchesTargetType() {
        r.seen();
        assertTrue(r.step("{'click':'shippingobjcolno'}").get(0).contains("{\"id\":\"billentry.material\",\"parentid\":\"billentry\",\"text\":\"物料\"}]"));
        // A returned value that is not a field key fails to parse.
        assertTrue(r.step("{'close':[1]}").get(0).startsWith("error: 返回的数据解析失败："));
        r.step("{'op':'newentry'}");
        // Checks go from row to header: consignee caption on the current row, then consignee
        // object, then shipping object.
        assertEquals(List.of("tip: 当前行收货方业务对象名称为空，请先选择收货方业务对象名称。"), r.step("{'click':'shippingobjcolno'}"));
        r.step("{'set':'consigneeobj','value':null}");
        assertEquals(List.of("tip: 请先选择“收货方业务对象”。"), r.step("{'click':'shippingobjcolno'}"));
        r.step("{'set':'shippingobj','value':null}");
        assertEquals(List.of("tip: 请先选择“送货方业务对象”。"), r.step("{'click':'shippingobjcolno'}"));
    }

    @Test
    void changesClearDependentColumns() {
        r.seen();
        // Changing selectvalue clears shipping column and formula, both caption and key.
        assertEquals(List.of("value: selectvalue[0] = B", "value: shippingobjcolno[0] = null", "value: shippingobjcol[0] = null",
            "value: formuladesc[0] = null", "value: formula[0] = null"), r.step("{'set':'selectvalue','value':'B','row':0}"));
        // Typing a caption directly sets the key to an empty string, not null.
        r.step("{'set':'consigneeobjcolno','value':'x','row':0}");
        assertEquals("", r.model().getValue("consigneeobjcol", 0));
    }
}
