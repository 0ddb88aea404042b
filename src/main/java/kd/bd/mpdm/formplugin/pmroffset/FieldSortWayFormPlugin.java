/*
 * Drives a dialog where the user builds an ordered list of sort fields for one entity and returns
 * it as two strings. On new data it builds the entity's field tree through MetaHelper, caches the
 * tree JSON in the page cache, and refills the entry rows from an "orderback" parameter. Clicking
 * the sortfield cell stores the focused row index in the page cache and opens a modal field picker
 * fed with the tree. The picker's close callback writes the chosen field tag and its tree text
 * back into that stored row. OK joins the rows into a display string and a back string and returns
 * both to the parent.
 */
package kd.bd.mpdm.formplugin.pmroffset;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.colassit.SimpleStrategy;
import kd.bd.mpdm.common.colsassist.MetaHelper;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 排序方式窗口插件
 */
public class FieldSortWayFormPlugin extends AbstractFormPlugin {

    private static final String FORM_FIELD_SELECT = "mpdm_billfieldselect";
    private static final String CALLBACK_FIELD_SELECT = "fieldSelect";
    /**
     * Page cache key for the entry row the picker was opened for. closedCallBack runs as a
     * separate event and reads the target row from the cache, not from the grid focus.
     */
    private static final String CACHE_CURRENT_ROW = "currentRowIndex";
    /**
     * Page cache key for the field tree JSON. It lets the picker and the callback reuse the tree
     * instead of rebuilding it from metadata.
     */
    private static final String CACHE_FIELD_TREE = "fieldTreeJson";
    private static final String PARAM_ENTITY_NUMBER = "entityNumber";
    private static final String SORT_ASC = "asc";
    private static final String RETURN_DISPLAY_VALUE = "displayValue";
    private static final String RETURN_BACK_VALUE = "backValue";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel", "sortfield");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is read. When the visible field text is cleared, the
        // hidden key on the same row is cleared too, so returnSortDataToParent later skips that
        // row.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        String key = e.getProperty().getName();
        switch (key) {
            case "sortfield":
                if (StringUtils.isBlank(newValue == null ? "" : newValue.toString())) {
                    this.getModel().setValue("sortfieldkey", "", changeData.getRowIndex());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_ENTITY_NUMBER);
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }
        // 构建并缓存字段树
        String jsonTree = this.buildAndCacheFieldTree(entityNumber);
        // 回显
        String orderBackValue = (String) this.getView().getFormShowParameter().getCustomParam("orderback");
        if (!StringUtils.isBlank(orderBackValue)) {
            this.initEntryFromBackValue(orderBackValue, jsonTree);
        }
    }

    private String buildAndCacheFieldTree(String entityNumber) {
        MetaHelper metaHelper = new MetaHelper(new SimpleStrategy(), entityNumber);
        String jsonTree = metaHelper.buildTree2JSON();
        this.getPageCache().put(CACHE_FIELD_TREE, jsonTree);
        return jsonTree;
    }

    private void initEntryFromBackValue(String orderBackValue, String jsonTree) {
        if (StringUtils.isBlank(orderBackValue)) {
            return;
        }
        // The expected format is comma-separated items, each a field tag and a sort way separated
        // by whitespace. For example, "f1 asc, f2 asc" yields the items "f1 asc" and "f2 asc" and
        // therefore two rows. Existing rows are deleted first, so the echo replaces them. Items
        // with fewer than two tokens are dropped, and any extra tokens are ignored.
        String[] items = orderBackValue.split(",");
        this.getModel().deleteEntryData("entryentity");
        for (String item : items) {
            String trimmed = item.trim();
            if (StringUtils.isBlank(trimmed)) {
                continue;
            }
            String[] parts = trimmed.split("\\s+");
            if (parts.length >= 2) {
                String fieldTag = parts[0];
                String sortWayValue = parts[1];
                // 根据fieldTag从字段树中查找对应的text字段名
                String fieldName = this.findTextByIdInTree(jsonTree, fieldTag);
                int rowIndex = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("sortfield", fieldName, rowIndex);
                this.getModel().setValue("sortfieldkey", fieldTag, rowIndex);
                this.getModel().setValue("sortway", sortWayValue, rowIndex);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            this.returnSortDataToParent();
        } else if ("btncancel".equals(key)) {
            this.getView().close();
        } else if ("sortfield".equals(key)) {
            this.showFieldSelectForm(source);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (!CALLBACK_FIELD_SELECT.equals(closedCallBackEvent.getActionId())) {
            return;
        }
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null || StringUtils.isBlank(returnData.toString())) {
            return;
        }
        // 还原当前行索引
        String fieldTag = returnData.toString();
        // If no row index was cached, the picked field is discarded.
        String rowIndexStr = this.getPageCache().get(CACHE_CURRENT_ROW);
        if (StringUtils.isBlank(rowIndexStr)) {
            return;
        }
        int rowIndex = Integer.parseInt(rowIndexStr);
        // 从字段树中获取text
        String jsonTree = this.getPageCache().get(CACHE_FIELD_TREE);
        String fieldName = this.findTextByIdInTree(jsonTree, fieldTag);
        this.getModel().setValue("sortfield", fieldName, rowIndex);
        this.getModel().setValue("sortfieldkey", fieldTag, rowIndex);
    }

    /**
     * 显示字段选取窗口
     */
    private void showFieldSelectForm(Control source) {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        // A negative focus row means no row has focus, and the code then targets row 0. The index
        // is cached before the entity check, so it is stored even when the picker does not open.
        int rowIndex = entryGrid.getEntryState().getFocusRow();
        if (rowIndex < 0) {
            rowIndex = 0;
        }
        this.getPageCache().put(CACHE_CURRENT_ROW, String.valueOf(rowIndex));
        // 获取实体标识
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_ENTITY_NUMBER);
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }
        // 构建/获取字段树
        String jsonTree = this.getPageCache().get(CACHE_FIELD_TREE);
        // The tree is rebuilt and re-cached only when the cache holds nothing, for example when
        // afterCreateNewData returned early.
        if (StringUtils.isBlank(jsonTree)) {
            jsonTree = this.buildAndCacheFieldTree(entityNumber);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_FIELD_SELECT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The tree goes to the picker as "treenodes". closedCallBack treats the picker's return
        // data, as a string, as the chosen field id.
        showParameter.getCustomParams().put("treenodes", jsonTree);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_FIELD_SELECT));
        this.getView().showForm(showParameter);
    }

    /**
     * 在字段树中根据id查找对应的text
     * 使用SerializationUtils反序列化树，递归查找支持多层子节点结构
     */
    private String findTextByIdInTree(String jsonTree, String fieldId) {
        // The id itself is returned for blank input, an undecodable tree or no match, so callers
        // always get a non-null display value when the id is non-null.
        if (StringUtils.isBlank(jsonTree) || StringUtils.isBlank(fieldId)) {
            return fieldId;
        }
        // The whole tree is deserialized on every call. initEntryFromBackValue therefore parses it
        // once per sort item.
        TreeNode rootNode = SerializationUtils.fromJsonString(jsonTree, TreeNode.class);
        if (rootNode == null) {
            return fieldId;
        }
        TreeNode found = this.findNodeById(rootNode, fieldId);
        return found != null ? found.getText() : fieldId;
    }

    /**
     * Runs a depth-first, pre-order search. If ids repeat, the first node in that order wins.
     */
    private TreeNode findNodeById(TreeNode node, String targetId) {
        if (node == null) {
            return null;
        }
        if (targetId.equals(node.getId())) {
            return node;
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                TreeNode found = this.findNodeById(child, targetId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * 返回排序数据给父窗口
     */
    private void returnSortDataToParent() {
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // With no entry rows, both returned strings are empty and the dialog still closes.
        if (rowCount <= 0) {
            // 没有排序条目，返回空值
            Map<String, Object> resultMap = new HashMap<>(2);
            resultMap.put(RETURN_DISPLAY_VALUE, "");
            resultMap.put(RETURN_BACK_VALUE, "");
            this.getView().returnDataToParent(resultMap);
            this.getView().close();
            return;
        }
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
        StringBuilder displayBuilder = new StringBuilder();
        StringBuilder backBuilder = new StringBuilder();
        for (int i = 0; i < entryRows.size(); i++) {
            String fieldName = (String) this.getModel().getValue("sortfield", i);
            String fieldTag = (String) this.getModel().getValue("sortfieldkey", i);
            String sortWayValue = (String) this.getModel().getValue("sortway", i);
            // Rows without a field key add nothing to either string, so a separator is added only
            // between rows that are kept.
            if (StringUtils.isBlank(fieldTag)) {
                continue;
            }
            // Any value other than "asc", including null, gets the second localized label.
            String sortWayName = SORT_ASC.equals(sortWayValue)
                    ? ResManager.loadKDString("正序", "FieldSortWayFormPlugin_0", "bd-mpdm-formplugin",
                    new Object[0])
                    : ResManager.loadKDString("倒序", "FieldSortWayFormPlugin_1", "bd-mpdm-formplugin",
                    new Object[0]);
            // The display string joins rows with a full-width comma, while the back string uses an
            // ASCII comma and a single space. That back format is exactly what
            // initEntryFromBackValue splits, so rows (f1, asc) and (f2, asc) give "f1 asc,f2 asc"
            // and round-trip.
            if (displayBuilder.length() > 0) {
                displayBuilder.append("，");
            }
            displayBuilder.append(fieldName).append(" ").append(sortWayName);
            if (backBuilder.length() > 0) {
                backBuilder.append(",");
            }
            backBuilder.append(fieldTag).append(" ").append(sortWayValue);
        }
        // 返回结果
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put(RETURN_DISPLAY_VALUE, displayBuilder.toString());
        resultMap.put(RETURN_BACK_VALUE, backBuilder.toString());
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }

}
