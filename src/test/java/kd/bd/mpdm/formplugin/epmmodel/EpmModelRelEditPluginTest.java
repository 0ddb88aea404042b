/*
 * Drives the budget model relation form opened per control bill: pur_order has a stored relation,
 * pur_apply does not, and the blank runner has no bill. It covers storing a new relation, picker
 * filters by model and dimension, filling dimension rows from a chosen model, reloading project
 * dimensions on bill change, and the field, amount and member dialogs.
 */
package kd.bd.mpdm.formplugin.epmmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;
import kd.bos.runner.Store;

class EpmModelRelEditPluginTest {
    /**
     * Opens with the given params and reads the opening messages before returning the runner.
     */
    static Runner open(String bill) {
        Runner r = Runner.open("{'data':'src/test/resources/epm-data.json','form':'mpdm_epm_model_rel','params':{" + bill + "}}");
        r.seen();
        return r;
    }

    private final Runner fresh = open("'controlbill':'pur_apply'");
    private final Runner existing = open("'controlbill':'pur_order'");
    private final Runner blank = open("");

    @Test
    void controlBillOpensItsRelation() {
        assertEquals("M01", existing.model().getValue("number"));
        // Opening pur_apply stores a relation as the second row, created by admin, with dimensions
        // Project then Entity and projectdimension set on the row at index 1.
        open("'controlbill':'pur_apply'");
        DynamicObject saved = Store.rows("mpdm_epm_model_rel").get(1);
        assertEquals("admin", saved.getDynamicObject("creator").getString("number"));
        assertEquals("[Project, Entity]", saved.getDynamicObjectCollection("entryentity").stream().map(e -> e.getString("dimension")).toList().toString());
        assertTrue(saved.getDynamicObjectCollection("entryentity").get(1).getBoolean("projectdimension"));
    }

    @Test
    void pickersFollowModelAndDimension() {
        // Without a model the view picker tips and cancels; with model 1 it filters by model and
        // the row's dimension id, and an empty id lists nothing.
        assertEquals(List.of("tip: 请先选择体系。", "cancel: picker defaultview"), fresh.step("{'f7':'defaultview','row':0}"));
        assertEquals(List.of("picker: eb_dimensionview [model = 1, dimension = '11'] rows [201]"), existing.step("{'f7':'defaultview','row':0}"));
        assertEquals(List.of("picker: eb_dimensionview [model = 1, dimension = ''] rows []"), existing.step("{'f7':'defaultview','row':1}"));
        // Business models are filtered by model only.
        assertEquals(List.of("picker: eb_businessmodel [model = 1] rows [301]"), existing.step("{'f7':'bizmodel','row':0}"));
    }

    @Test
    void modelFillsDimensions() {
        // Model 1 fills the header and the Entity row, then adds Account at row 2; the success
        // message counts 2 dimensions.
        assertEquals(List.of("value: epm = 1", "value: number = M01", "value: name = 预算体系", "value: reporttype = 6",
            "value: dimensionid[1] = 11", "value: defalutmember[1] = E01", "value: parentmember[1] = E", "value: defaultview[1] = V1",
            "rows added: entryentity [2]", "value: dimension[2] = Account", "value: dimensionid[2] = 12", "value: defalutmember[2] = ACC1",
            "value: parentmember[2] = ACC1", "success: 维度关系配置已更新，共2个维度。"), fresh.step("{'set':'epm','value':1}"));
        // Model 2 has no dimensions, and model 3 fails the lookup.
        assertTrue(fresh.step("{'set':'epm','value':2}").contains("tip: 该体系下未查询到维度数据。"));
        assertTrue(fresh.step("{'set':'epm','value':3}").contains("error: 根据数据集“default”查询维度数据失败：预算体系“”不存在。"));
        // Without a control bill the chosen model is reset to null, and the tip appears twice.
        assertEquals(List.of("value: epm = 1", "tip: 请先选择预算控制单据。", "value: epm = null", "tip: 请先选择预算控制单据。"), blank.step("{'set':'epm','value':1}"));
    }

    @Test
    void controlBillChangeReloadsProjectDimensions() {
        // Switching to pur_apply replaces row 1 with a Project dimension marked true.
        assertEquals(List.of("value: controlbill = pur_apply", "rows deleted: entryentity [1]", "rows added: entryentity [1]",
            "value: dimension[1] = Project", "value: projectdimension[1] = true"), existing.step("{'set':'controlbill','value':'pur_apply'}"));
    }

    @Test
    void fieldMappingFromBillTree() {
        // Picking qty fills mapping and name, and an empty mapping clears the name to null.
        assertTrue(fresh.step("{'click':'fieldmapping'}").get(0).matches("show: mpdm_billfieldselect .*\"id\":\"billentry.note\".*\\[epm_fieldmapping_select]"));
        assertEquals(List.of("value: fieldmapping[0] = billentry.qty", "value: fieldname[0] = billentry.qty"), fresh.step("{'close':'billentry.qty'}"));
        assertEquals(List.of("value: fieldmapping[0] = ", "value: fieldname[0] = null"), fresh.step("{'set':'fieldmapping','value':'','row':0}"));
        assertEquals(List.of("tip: 请先选择预算控制单据。"), blank.step("{'click':'fieldmapping'}"));
        blank.step("{'set':'controlbill','value':923}");
        // Control bill 923 has no metadata to build a tree from.
        assertEquals(List.of("tip: 无法获取预算控制单据的元数据信息。"), blank.step("{'click':'fieldmapping'}"));
    }

    @Test
    void amountFromNumericFields() {
        // The amount tree holds only header amount and billentry qty and seq; note, offered in the
        // field tree, is absent.
        assertEquals(List.of("show: mpdm_billfieldselect {treenodes={\"children\":[{\"id\":\"amount\",\"parentid\":\"pur_apply\",\"text\":\"amount\"},"
            + "{\"children\":[{\"id\":\"billentry.qty\",\"parentid\":\"billentry\",\"text\":\"billentry.qty\"},{\"id\":\"billentry.seq\",\"parentid\":\"billentry\","
            + "\"text\":\"billentry.seq\"}],\"id\":\"billentry\",\"parentid\":\"pur_apply\",\"text\":\"billentry\"}],\"id\":\"pur_apply\",\"text\":\"pur_apply\"}} [epm_amount_select]"),
            fresh.step("{'click':'amount'}"));
        assertEquals(List.of("value: amount = amount"), fresh.step("{'close':'amount'}"));
        assertEquals(List.of("tip: 请先选择预算控制单据。"), blank.step("{'click':'amount'}"));
        blank.step("{'set':'controlbill','value':923}");
        assertEquals(List.of("tip: 无法获取预算控制单据的元数据信息。"), blank.step("{'click':'amount'}"));
    }

    @Test
    void defaultMemberFromLeaves() {
        // The default-member list gets leafOnly=true, while the parent-member list below omits it
        // and so lists all members.
        assertEquals(List.of("show: mpdm_epm_member_list {dimNumber=Entity, leafOnly=true, modelNumber=M01} [epm_member_select]"),
            existing.step("{'click':'defalutmember'}"));
        assertEquals(List.of("value: defalutmember[0] = E02"), existing.step("{'close':{'memberno':'E02'}}"));
        assertEquals(List.of("tip: 请先填写维度编码。"), blank.step("{'click':'defalutmember'}"));
        // The dimension code is checked before the model: blank has no code, fresh has a code but
        // no model.
        assertEquals(List.of("tip: 请先选择预算体系。"), fresh.step("{'click':'defalutmember'}"));
    }

    @Test
    void parentMemberFromAllMembers() {
        assertEquals(List.of("show: mpdm_epm_member_list {dimNumber=Entity, modelNumber=M01} [epm_parent_member_select]"),
            existing.step("{'click':'parentmember'}"));
        assertEquals(List.of("value: parentmember[0] = E"), existing.step("{'close':{'memberno':'E'}}"));
        assertEquals(List.of("tip: 请先填写维度编码。"), blank.step("{'click':'parentmember'}"));
        assertEquals(List.of("tip: 请先选择预算体系。"), fresh.step("{'click':'parentmember'}"));
    }
}
