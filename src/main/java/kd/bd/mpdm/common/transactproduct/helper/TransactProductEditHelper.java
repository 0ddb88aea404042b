/*
 * Form helpers for the transaction type editor. One pre-fills the business type from the parent
 * list's tree selection, and the other shows or hides domain-specific fields based on the chosen
 * transaction type's domain.
 */
package kd.bd.mpdm.common.transactproduct.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

/**
 * 事务类型编辑：默认业务类型与按业务领域显示字段
 */
public class TransactProductEditHelper {

    /** 只在部分业务领域显示的字段：字段 -> 业务领域 */
    private static final String[][] DOMAIN_FIELDS = { { "backflushtime", "7" }, { "stockmaterials", "7,9" }, { "materialsource", "9" } };

    /**
     * 新增时取列表左树选中的业务类型
     */
    public static void setBizTypeValue(IFormView view, IDataModel model, String fieldKey) {
        IFormView parent = view.getParentView();
        // Only a list parent has a tree. Any other parent leaves nodeId null, and nothing is set.
        String nodeId = parent instanceof IListView ? ((IListView) parent).getTreeModel().getCurrentNodeId() : null;
        // An existing value is never overwritten, and only all-digit node ids are parsed, so a
        // non-numeric node id is ignored.
        if (model.getValue(fieldKey) == null && nodeId != null && nodeId.matches("\\d+")) {
            model.setValue(fieldKey, Long.valueOf(nodeId));
        }
    }

    /**
     * 按事务类型的业务领域显示或隐藏领域专用字段；未选事务类型时隐藏
     */
    public static void setVisibleByDomain(IFormView view, IDataModel model) {
        DynamicObject bizType = (DynamicObject) model.getValue("transactiontype");
        String domain = bizType == null ? null : bizType.getString("domain");
        List<String> shown = new ArrayList<>();
        List<String> hidden = new ArrayList<>();
        // Wrapping both sides in commas makes each match exact. Domain 9 gives ,9, which is found
        // in ,7,9, and ,9, but not in ,7,, so backflushtime is hidden and the other two fields are
        // shown.
        for (String[] field : DOMAIN_FIELDS) {
            (domain != null && ("," + field[1] + ",").contains("," + domain + ",") ? shown : hidden).add(field[0]);
        }
        // setVisible is called only for non-empty groups. Without a transaction type, all three
        // fields end up in the hidden list.
        if (!shown.isEmpty()) {
            view.setVisible(Boolean.TRUE, shown.toArray(new String[0]));
        }
        if (!hidden.isEmpty()) {
            view.setVisible(Boolean.FALSE, hidden.toArray(new String[0]));
        }
    }
}
