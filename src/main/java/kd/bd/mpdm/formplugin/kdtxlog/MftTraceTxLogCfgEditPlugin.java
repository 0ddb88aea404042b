/*
 * Lets the user build or edit a formula for the current row of the "entry" grid through a separate
 * modal formula form. A click on the description field checks that a business object is chosen,
 * builds a field tree from that object's entity metadata, and opens "botp_formula" with the row's
 * stored formula JSON, the entity name and the tree JSON. When that form closes under the
 * "formulaCB" action, the returned JSON is parsed as a CRFormula and saved into the row's formula
 * field. Its expression description, cut to 500 characters, goes into the description field. The
 * current row index is read once when the form opens and again when it closes.
 */
package kd.bd.mpdm.formplugin.kdtxlog;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MftTraceTxLogCfgEditPlugin extends AbstractFormPlugin {
    private static final String ENTRY_KEY = "entry";
    private static final String FIELD_FORMULADESC = "formuladesc";
    private static final String FIELD_FORMULA = "formula_tag";
    private static final String FIELD_BIZENTITY = "bizentity";
    private static final String FORMULA_CB = "formulaCB";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the description field gets a click listener, so clicks from any other control are
        // ignored by the key check in click.
        this.addClickListeners(FIELD_FORMULADESC);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (FIELD_FORMULADESC.equals(key)) {
            this.clickFormula();
        }
    }

    /**
     * 点击公式描述列处理
     */
    private void clickFormula() {
        DynamicObject bizEntity = (DynamicObject) this.getModel().getValue(FIELD_BIZENTITY);
        // Without a business object there is no entity to build the field tree from, so the user
        // gets a tip and no form is opened.
        if (bizEntity == null) {
            this.getView().showTipNotification(ResManager.loadKDString("业务对象为空，请先选择业务对象。", "MftTraceTxLogCfgEditPlugin_0", "bd-mpdm-formplugin", new Object[0]));
            return;
        }

        // 实体编码
        String entityNumber = bizEntity.getString("number");
        // Metadata is looked up by the selected business object's "number" value.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // 检查当前行是否有公式，如有则编辑带入参数，无则新建
        int row = this.getModel().getEntryCurrentRowIndex(ENTRY_KEY);
        DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRY_KEY);
        // 获取当前行的公式实体
        String formulaJson = null;
        // With no current row (index -1) or no entry collection, formulaJson stays null and the
        // formula form opens with a null formula.
        if (entryList != null && row >= 0 && row < entryList.size()) {
            DynamicObject entry = entryList.get(row);
            formulaJson = entry.getString(FIELD_FORMULA);
        }
        // 表单树结构树节点参数
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);
        // The primary key field is included when the entity's field tree is built.
        parameter.setIncludePKField(true);
        // 构造表单树结构树节点
        TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
        // The tree goes to the formula form as a JSON string under the "treenodes" key.
        String fldNodes = SerializationUtils.toJsonString(billTreeNode);

        // 调用公式编辑界面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("entitynumber", dataEntityType.getName());
        showParameter.getCustomParams().put("treenodes", fldNodes);
        showParameter.setFormId("botp_formula");
        // The callback action id is what closedCallBack matches to route the returned data to
        // callBackFormula.
        showParameter.setCloseCallBack(new CloseCallBack(this, FORMULA_CB));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (FORMULA_CB.equals(e.getActionId())) {
            this.callBackFormula(e);
        }
    }

    // 公式设置界面关闭回调处理
    private void callBackFormula(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // A null return, or JSON that parses to null, leaves the row unchanged.
        if (returnData == null) {
            return;
        }
        CRFormula formula = SerializationUtils.fromJsonString(returnData.toString(), CRFormula.class);
        if (formula == null) {
            return;
        }
        int row = this.getModel().getEntryCurrentRowIndex(ENTRY_KEY);
        // 设置公式实体
        this.getModel().setValue(FIELD_FORMULA, returnData.toString(), row);
        // 设置公式描述
        String exprDesc = formula.getExprDesc();
        // A 620-character description keeps only its first 500 characters; a null description is
        // written as null.
        if (exprDesc != null && exprDesc.length() > 500) {// 限制最多500字符
            exprDesc = exprDesc.substring(0, 500);
        }
        this.getModel().setValue(FIELD_FORMULADESC, exprDesc, row);
    }

}
