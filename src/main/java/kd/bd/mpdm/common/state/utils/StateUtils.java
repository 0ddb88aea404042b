/*
 * Helpers for state-scheme forms: they resolve a business object's entity type, open the
 * field-selection and condition-editor dialogs, recognize preset data by number prefix, and write
 * a returned condition back into the model. Both dialog methods fill form-specific custom
 * parameters and then share showDialog. As a result the caller's plugin receives the dialog result
 * in its close callback, tagged with the given actionId. receiveCondition writes back the
 * condition JSON such a callback returns.
 */
package kd.bd.mpdm.common.state.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 状态方案的公共工具：单据元数据、字段选择框与条件编辑框。
 */
public class StateUtils {

    /** 预置数据的编码前缀。 */
    private static final String PRESET_NUMBER_PREFIX = "SYS";

    /** 业务对象（bos_entityobject）对应的主实体类型；为空或找不到时为 null。 */
    public static MainEntityType getMainEntityType(DynamicObject entityObject) {
        if (entityObject == null) {
            return null;
        }
        // Any runtime failure while resolving the number, such as an unknown entity, becomes null,
        // so callers must handle null rather than an exception.
        try {
            // The business object's number field serves as the entity key for the metadata cache.
            return EntityMetadataCache.getDataEntityType(entityObject.getString("number"));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** 打开字段选择树（mpdm_billfieldselect），关闭时以选中的节点 id 回调 actionId。 */
    public static void showBillFieldForm(String treeNodes, String actionId, IFormView view, AbstractFormPlugin plugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mpdm_billfieldselect");
        // The tree nodes arrive already serialized as a string, and this method passes them
        // through as they are.
        showParameter.getCustomParams().put("treenodes", treeNodes);
        showDialog(showParameter, actionId, view, plugin);
    }

    /** 打开条件编辑器（botp_condition），关闭时以条件 JSON 回调 actionId。 */
    public static void showConditionForm(String conditionJson, String entityNumber, String treeNodes, String actionId,
                                         IFormView view, AbstractFormPlugin plugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_condition");
        // A null condition opens the editor with an empty formula rather than a null parameter.
        showParameter.getCustomParams().put("formula", StringUtils.defaultString(conditionJson, ""));
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", treeNodes);
        showDialog(showParameter, actionId, view, plugin);
    }

    private static void showDialog(FormShowParameter showParameter, String actionId, IFormView view, AbstractFormPlugin plugin) {
        // The callback ties the dialog's close event to the given plugin with actionId as its key,
        // which is how the plugin tells these dialogs apart.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        // The dialog opens modally on top of the calling view.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /** 预置数据的编码以 SYS 开头。 */
    public static boolean isPrefabricatedData(String number) {
        // Null is never preset, and the prefix test is case-sensitive: SYS001 is preset, but
        // sys001 is not.
        return number != null && number.startsWith(PRESET_NUMBER_PREFIX);
    }

    /**
     * 把条件编辑器返回的条件写回：描述写入 descField，JSON 写入 tagField；entryKey 为空时写单据头，
     * 否则写该分录的当前行。取消（返回 null）时不变。
     */
    public static void receiveCondition(String conditionJson, String entryKey, String tagField, String descField,
                                        IDataModel model) {
        if (conditionJson == null) {
            return;
        }
        // The JSON is parsed only to obtain its expression description, and the raw string itself
        // is what gets stored.
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        // Header fields use row -1. For an entry, the values go to whichever row is current at the
        // time of the call.
        int row = entryKey == null ? -1 : model.getEntryCurrentRowIndex(entryKey);
        // 先写描述：描述被清空时会连带清空条件，故条件后写
        model.setValue(descField, condition.getExprDesc(), row);
        model.setValue(tagField, conditionJson, row);
    }
}
