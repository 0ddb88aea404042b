/*
 * Drives the pick-material offset configuration form by opening field-picker, sort and filter
 * dialogs and writing each result back as a readable name plus a hidden key. A click on a name
 * control reads the chosen business or target entity, builds and caches a field tree or passes the
 * current hidden value, and opens a modal dialog whose callback id routes the reply through
 * closedCallBack. Each reply is written into the name control and its paired key column through
 * FIELD_KEY_MAP, or into entry columns for entry fields. Changing an entity clears that side's
 * stored settings, and a new record that already targets the material request list gets default
 * target fields and a default log entity.
 */
package kd.bd.mpdm.formplugin.pmroffset;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.colassit.SimpleStrategy;
import kd.bd.mpdm.common.colsassist.MetaHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 领料冲减配置单据插件
 */
public class PmrOffsetFormPlugin extends AbstractFormPlugin {
    /** 字段选择页面标识 */
    private static final String FORM_FIELD_SELECT = "mpdm_billfieldselect";
    /** 字段排序页面标识 */
    private static final String FORM_FIELD_SORT_WAY = "mpdm_fieldsortway";
    /** 单据过滤条件页面标识 */
    private static final String FORM_BILL_FILTER = "mpdm_billfilter";
    /** 分录字段选择回调标识 - 业务单据 */
    private static final String CALLBACK_BIZ_ENTRY_FIELD = "entryBizField";
    /** 分录字段选择回调标识 - 目标单据 */
    private static final String CALLBACK_OS_ENTRY_FIELD = "entryOsField";
    /** 主字段选择回调标识前缀 */
    private static final String CALLBACK_MAIN_FIELD_SELECT = "mainFieldSelect_";
    /** 缓存Key - 当前分录行号 */
    private static final String CACHE_ENTRY_ROW = "entryFieldSelectRow";
    /** 缓存Key - 业务单据字段树 */
    private static final String CACHE_BIZ_TREE = "bizEntityFieldTree";
    /** 缓存Key - 目标单据字段树 */
    private static final String CACHE_OS_TREE = "osEntityFieldTree";

    /** 主单据字段选择器：字段名称控件Key -> 字段Key控件Key 映射 */
    private static final Map<String, String> FIELD_KEY_MAP = new HashMap<String, String>();
    /** 领料清单默认字段映射：字段Key控件Key -> 默认字段Key */
    private static final Map<String, String> OS_DEFAULT_FIELD_KEY_MAP;
    /** 默认目标单据实体编码 - 领料清单 */
    private static final String FORM_PMTS_MATERIALREQLIST = "pmts_materialreqlist";
    /** 默认冲减日志实体编码 */
    private static final String DEFAULT_OS_LOG_ENTITY_NUMBER = "pmts_pmroffsetlog";
    /** 动态实体 - 标准实体对象 */
    private static final String BOS_ENTITY_OBJECT = "bos_entityobject";
    /** 领用类型基础资料实体 */
    private static final String REQUIRE_TYPE_ENTITY = "bd_requiretype";

    static {
        // Maps each name control to the hidden column that stores its machine value; click,
        // callback, clearing and default-filling logic all look up the pair here, so a new
        // selector needs an entry here besides its case in click and registerListener.
        FIELD_KEY_MAP.put("biztriggercond", "biztriggercondjson_tag");
        FIELD_KEY_MAP.put("osscope", "osscopejson_tag");
        FIELD_KEY_MAP.put("bizorder", "bizorderkey");
        FIELD_KEY_MAP.put("osorder", "osorderkey");
        FIELD_KEY_MAP.put("bizexeqtyfield", "bizexeqtyfieldkey");
        FIELD_KEY_MAP.put("bizrequiretypefield", "bizrequiretypefieldkey");
        FIELD_KEY_MAP.put("ospassqtyfield", "ospassqtyfieldkey");
        FIELD_KEY_MAP.put("osquareqfield", "osquareqfieldkey");
        FIELD_KEY_MAP.put("osrequiretypefield", "osrequiretypefieldkey");
        FIELD_KEY_MAP.put("oswbsfield", "oswbsfieldkey");
        FIELD_KEY_MAP.put("osbdprojectfield", "osbdprojectfieldkey");
        // 字段选择Key -> 字段Key默认值映射：查询字段Key，用于动态获取默认字段中文名
        OS_DEFAULT_FIELD_KEY_MAP = new HashMap<String, String>();
        // Used only by afterCreateNewData; each key here must also appear as a value in
        // FIELD_KEY_MAP, or the reverse lookup finds no name control and only the hidden key gets
        // set.
        OS_DEFAULT_FIELD_KEY_MAP.put("ospassqtyfieldkey", "actualqty");
        OS_DEFAULT_FIELD_KEY_MAP.put("osquareqfieldkey", "remainqty");
        OS_DEFAULT_FIELD_KEY_MAP.put("osrequiretypefieldkey", "requiretypeid");
        OS_DEFAULT_FIELD_KEY_MAP.put("oswbsfieldkey", "wbs");
        OS_DEFAULT_FIELD_KEY_MAP.put("osbdprojectfieldkey", "project");
    }

    /**
     * Fills defaults only when the new record already carries the material request list as its
     * target entity; any other target, or none, leaves every field as it is.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject osEntity = dataEntity.getDynamicObject("osentity");
        if (osEntity == null) {
            return;
        }
        // The target entity's primary key is its entity number as a string, which is what the
        // metadata lookup below expects.
        String osEntityNumber = (String) osEntity.getPkValue();
        if (!FORM_PMTS_MATERIALREQLIST.equals(osEntityNumber)) {
            return;
        }
        // Fetched once and reused for every default so each display name comes from the same
        // metadata.
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(osEntityNumber);
        // 设置目标单据 - 领料清单的默认字段选择
        for (Map.Entry<String, String> entry : OS_DEFAULT_FIELD_KEY_MAP.entrySet()) {
            String keyField = entry.getKey();// ospassqtyfieldkey, osquareqfieldkey等
            String defaultFieldKey = entry.getValue();// actualqty, remainqty等
            // 设置隐藏字段key值
            getModel().setValue(keyField, defaultFieldKey);
            // 动态获取字段中文名并设置显示字段
            String displayField = getDisplayFieldByKeyField(keyField);
            // The hidden key is written even when no name control or metadata is found, so the
            // stored setting stays valid and only the readable name is missing.
            if (displayField != null && mainType != null) {
                String fieldName = getFieldNameFromEntity(mainType, defaultFieldKey);
                getModel().setValue(displayField, fieldName);
            }
        }
        // 设置默认冲减日志实体
        DynamicObject logEntity = BusinessDataServiceHelper.loadSingleFromCache(BOS_ENTITY_OBJECT,
            new QFilter[] {new QFilter("number", "=", DEFAULT_OS_LOG_ENTITY_NUMBER)});
        // The log entity is looked up by number from the cached entity objects; if no such record
        // exists the field stays blank.
        if (logEntity != null) {
            getModel().setValue("oslogentity", logEntity);
        }
    }

    /**
     * 根据字段Key获取对应的字段名称控件Key
     *
     * @param keyField 字段Key控件Key
     * @return 字段名称控件Key
     */
    private String getDisplayFieldByKeyField(String keyField) {
        // Reverse linear scan over the map, e.g. "ospassqtyfieldkey" matches the value of
        // "ospassqtyfield" and returns that key; no match gives null.
        for (Map.Entry<String, String> entry : FIELD_KEY_MAP.entrySet()) {
            if (keyField.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 从实体属性获取字段的中文名称
     *
     * @param mainType 主实体类型
     * @param fieldKey 字段Key
     * @return 字段中文名称，如果获取失败返回字段Key本身
     */
    private String getFieldNameFromEntity(MainEntityType mainType, String fieldKey) {
        // Falls back to the raw key so callers always get something to display, e.g. "wbs" is
        // shown as-is if the property has no localized name.
        if (mainType == null || StringUtils.isBlank(fieldKey)) {
            return fieldKey;
        }
        IDataEntityProperty prop = mainType.findProperty(fieldKey);
        // A property can exist without a display name, so both are checked before reading the
        // locale value.
        if (prop != null && prop.getDisplayName() != null) {
            String localeName = prop.getDisplayName().getLocaleValue();
            if (StringUtils.isNotEmpty(localeName)) {
                return localeName;
            }
        }
        // 如果获取不到字段名称，返回字段Key
        return fieldKey;
    }

    /**
     * Registers clicks on 13 controls: four condition and sort controls, seven single-field
     * pickers and two entry name columns; each of these must also have a case in click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"biztriggercond", "osscope", "bizorder", "osorder"});
        this.addClickListeners(new String[] {"bizexeqtyfield", "bizrequiretypefield", "ospassqtyfield",
            "osquareqfield", "osrequiretypefield", "oswbsfield", "osbdprojectfield"});
        this.addClickListeners(new String[] {"bizentityname", "osentityname"});
    }

    /**
     * Clears dependent settings so stored keys never outlive the entity or the name they belong
     * to.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is handled, which assumes a single-field edit.
        ChangeData changeData = e.getChangeSet()[0];
        String key = e.getProperty().getName();
        Object newValue = changeData.getNewValue();
        // For any field other than the two entities, a non-empty new value means the user or this
        // plugin set it, so nothing is cleared; only a blank value falls through to wipe the
        // paired hidden key.
        if (!"bizentity".equals(key) && !"osentity".equals(key)
            && !StringUtils.isEmpty(String.valueOf(newValue == null ? "" : newValue))) {
            return;
        }
        switch (key) {
            case "bizentity":
                // A new business entity invalidates its order, quantity field, trigger condition
                // (display, JSON and tag) and require-type field, since those keys name fields of
                // the old entity.
                getModel().setValue("bizorder", null);
                getModel().setValue("bizorderkey", null);
                getModel().setValue("bizexeqtyfield", null);
                getModel().setValue("bizexeqtyfieldkey", null);
                getModel().setValue("biztriggercond", null);
                getModel().setValue("biztriggercondjson", null);
                getModel().setValue("biztriggercondjson_tag", null);
                // 领用类型字段
                getModel().setValue("bizrequiretypefield", null);
                getModel().setValue("bizrequiretypefieldkey", null);
                break;
            case "osentity":
                // A new target entity clears the order and scope settings; the target field
                // pickers below are cleared only when their own names are emptied.
                getModel().setValue("osorder", null);
                getModel().setValue("osorderkey", null);
                getModel().setValue("osscope", null);
                getModel().setValue("osscopejson", null);
                getModel().setValue("osscopejson_tag", null);
                break;
            case "biztriggercond":
                // Emptying a name control blanks its hidden key, so a cleared name never leaves an
                // orphan value behind.
                getModel().setValue("biztriggercondjson_tag", "");
                break;
            case "osscope":
                getModel().setValue("osscopejson_tag", "");
                break;
            case "bizorder":
                getModel().setValue("bizorderkey", "");
                break;
            case "osorder":
                getModel().setValue("osorderkey", "");
                break;
            case "bizexeqtyfield":
                getModel().setValue("bizexeqtyfieldkey", "");
                break;
            case "bizrequiretypefield":
                getModel().setValue("bizrequiretypefieldkey", "");
                break;
            case "ospassqtyfield":
                getModel().setValue("ospassqtyfieldkey", "");
                break;
            case "osquareqfield":
                getModel().setValue("osquareqfieldkey", "");
                break;
            case "osrequiretypefield":
                getModel().setValue("osrequiretypefieldkey", "");
                break;
            case "oswbsfield":
                getModel().setValue("oswbsfieldkey", "");
                break;
            case "osbdprojectfield":
                getModel().setValue("osbdprojectfieldkey", "");
                break;
            case "bizentityname":
                // The name columns live in entry rows, so the key is cleared in the row that
                // changed.
                getModel().setValue("bizentitykey", "", changeData.getRowIndex());
                break;
            case "osentityname":
                getModel().setValue("osentitykey", "", changeData.getRowIndex());
                break;
            default:
                break;
        }
    }

    /**
     * Every branch resolves the relevant entity through getBillFormId before opening a dialog, so
     * clicking any picker with no entity chosen raises the business message instead.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        switch (fieldKey) {
            case "biztriggercond":
                // Clicks are acted on only when they come from a text edit control; other sources
                // break out without opening a dialog.
                if (!(source instanceof TextEdit)) {
                    break;
                }
                DynamicObject bizEntity = dataEntity.getDynamicObject("bizentity");
                // getBillFormId throws when no entity is chosen, so the user gets a message
                // instead of an empty dialog.
                showFilterForm(fieldKey, getBillFormId(bizEntity));
                break;
            case "osscope":
                if (!(source instanceof TextEdit)) {
                    break;
                }
                DynamicObject osEntity = dataEntity.getDynamicObject("osentity");
                showFilterForm(fieldKey, getBillFormId(osEntity));
                break;
            case "bizorder":
                if (!(source instanceof TextEdit)) {
                    break;
                }
                DynamicObject bizEntityForOrder = dataEntity.getDynamicObject("bizentity");
                showFieldSortWayForm(fieldKey, getBillFormId(bizEntityForOrder));
                break;
            case "osorder":
                if (!(source instanceof TextEdit)) {
                    break;
                }
                DynamicObject osEntityForOrder = dataEntity.getDynamicObject("osentity");
                showFieldSortWayForm(fieldKey, getBillFormId(osEntityForOrder));
                break;
            case "bizexeqtyfield":
            case "bizrequiretypefield":
                if (!(source instanceof TextEdit)) {
                    break;
                }
                DynamicObject bizEntityForField = dataEntity.getDynamicObject("bizentity");
                // Only the require-type picker restricts the tree to fields referencing the
                // require-type base data; the quantity picker sees the plain field tree.
                showMainFieldSelectForm(fieldKey, getBillFormId(bizEntityForField),
                    "bizrequiretypefield".equals(fieldKey));
                break;
            case "ospassqtyfield":
            case "osquareqfield":
            case "osrequiretypefield":
            case "oswbsfield":
            case "osbdprojectfield":
                if (!(source instanceof TextEdit)) {
                    break;
                }
                DynamicObject osEntityForField = dataEntity.getDynamicObject("osentity");
                showMainFieldSelectForm(fieldKey, getBillFormId(osEntityForField),
                    "osrequiretypefield".equals(fieldKey));
                break;
            case "bizentityname":
                if (!(source instanceof TextEdit)) {
                    break;
                }
                DynamicObject bizEntityForName = dataEntity.getDynamicObject("bizentity");
                // Entry pickers use fixed callback ids and per-side cache keys so business and
                // target trees don't overwrite each other.
                showEntryFieldSelectForm(CALLBACK_BIZ_ENTRY_FIELD, getBillFormId(bizEntityForName),
                    CACHE_BIZ_TREE);
                break;
            case "osentityname":
                if (!(source instanceof TextEdit)) {
                    break;
                }
                DynamicObject osEntityForName = dataEntity.getDynamicObject("osentity");
                showEntryFieldSelectForm(CALLBACK_OS_ENTRY_FIELD, getBillFormId(osEntityForName),
                    CACHE_OS_TREE);
                break;
            default:
                break;
        }
    }

    /**
     * Routes a dialog's reply by the callback id set when it was opened: fixed ids for entry
     * pickers, the field key itself for filter and sort dialogs, and a prefixed id for
     * single-field pickers.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return leaves all fields untouched.
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case CALLBACK_BIZ_ENTRY_FIELD:
                handleEntryFieldSelectReturn(returnData.toString(), "bizentityname", "bizentitykey", CACHE_BIZ_TREE);
                break;
            case CALLBACK_OS_ENTRY_FIELD:
                handleEntryFieldSelectReturn(returnData.toString(), "osentityname", "osentitykey", CACHE_OS_TREE);
                break;
            case "biztriggercond":
                DynamicObject dataEntity = getModel().getDataEntity(true);
                DynamicObject bizEntity = dataEntity.getDynamicObject("bizentity");
                // The entity id is read again at return time so the filter text is translated
                // against the entity now on the form; the return data must be a map for the cast
                // to hold.
                handleFilterReturn(actionId, (Map<String, Object>) returnData, getBillFormId(bizEntity));
                break;
            case "osscope":
                DynamicObject dataEntity2 = getModel().getDataEntity(true);
                DynamicObject osEntity = dataEntity2.getDynamicObject("osentity");
                handleFilterReturn(actionId, (Map<String, Object>) returnData, getBillFormId(osEntity));
                break;
            case "bizorder":
                handleFieldSortWayReturn(actionId, (Map<String, Object>) returnData);
                break;
            case "osorder":
                handleFieldSortWayReturn(actionId, (Map<String, Object>) returnData);
                break;
            default:
                // 主字段选择回调
                if (actionId.startsWith(CALLBACK_MAIN_FIELD_SELECT)) {
                    String fieldKey = actionId.substring(CALLBACK_MAIN_FIELD_SELECT.length());
                    if (FIELD_KEY_MAP.containsKey(fieldKey)) {
                        handleMainFieldSelectReturn(fieldKey, returnData.toString());
                    }
                }
                break;
        }
    }

    /**
     * 显示主字段选择对话框
     *
     * @param fieldKey 字段名称控件Key
     * @param entityNumber 实体编码
     * @param requireTypeOnly 是否只允许选择领用类型基础资料字段（用于 bizrequiretypefield/osrequiretypefield）
     */
    private void showMainFieldSelectForm(String fieldKey, String entityNumber, boolean requireTypeOnly) {
        // A blank entity number opens nothing.
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }
        // 构建字段树
        MetaHelper metaHelper;
        // The strategy decides which properties enter the tree; both trees are then stripped of
        // link-entry nodes.
        if (requireTypeOnly) {
            metaHelper = new MetaHelper(new RequireTypeFieldSelectStrategy(), entityNumber);
        } else {
            metaHelper = new MetaHelper(new SimpleStrategy(), entityNumber);
        }
        String jsonTree = filterLinkEntryNodes(metaHelper.buildTree2JSON());
        // 打开字段选择页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_FIELD_SELECT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("treenodes", jsonTree);
        // The tree is cached under the same id as the callback so the return handler can turn the
        // chosen tag back into its display text.
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_MAIN_FIELD_SELECT + fieldKey));
        // 缓存树数据
        getPageCache().put(CALLBACK_MAIN_FIELD_SELECT + fieldKey, jsonTree);
        this.getView().showForm(showParameter);
    }

    /**
     * 处理主字段选择回调
     *
     * @param fieldKey 字段名称控件Key
     * @param fieldTag 选中的字段Tag
     */
    private void handleMainFieldSelectReturn(String fieldKey, String fieldTag) {
        // An empty selection leaves both the name and the hidden key unchanged.
        if (StringUtils.isBlank(fieldTag)) {
            return;
        }
        // 从缓存获取字段树
        String jsonTree = getPageCache().get(CALLBACK_MAIN_FIELD_SELECT + fieldKey);
        // 根据tag查找对应的字段名称
        String fieldName = findTextByIdInTree(jsonTree, fieldTag);
        // 回显
        getModel().setValue(fieldKey, fieldName);
        // The name control shows the tree text while the paired hidden column stores the tag
        // itself.
        getModel().setValue(FIELD_KEY_MAP.get(fieldKey), fieldTag);
    }

    /**
     * 显示分录字段选择对话框
     *
     * @param callbackId 回调标识
     * @param entityNumber 实体编码
     * @param treeCacheKey 字段树缓存Key
     */
    private void showEntryFieldSelectForm(String callbackId, String entityNumber, String treeCacheKey) {
        // A blank entity number opens nothing, and no row index or tree is cached.
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }
        // 获取当前焦点行索引
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        // The focused row is remembered before the dialog opens because focus can change while it
        // is shown; with no focus (index -1) the first row, 0, is used.
        int rowIndex = entryGrid.getEntryState().getFocusRow();
        if (rowIndex < 0) {
            rowIndex = 0;
        }
        // 缓存当前行索引
        getPageCache().put(CACHE_ENTRY_ROW, String.valueOf(rowIndex));
        // 构建字段树
        MetaHelper metaHelper = new MetaHelper(new SimpleStrategy(), entityNumber);
        // Same link-entry filtering as the main picker, so the cached tree matches exactly what
        // the user could pick from.
        String jsonTree = filterLinkEntryNodes(metaHelper.buildTree2JSON());
        // 缓存字段树
        getPageCache().put(treeCacheKey, jsonTree);
        // 打开字段选择页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_FIELD_SELECT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("treenodes", jsonTree);
        showParameter.setCloseCallBack(new CloseCallBack(this, callbackId));
        this.getView().showForm(showParameter);
    }

    /**
     * 处理分录字段选择回调
     *
     * @param fieldTag 选中的字段Tag
     * @param nameField 字段名称列Key
     * @param keyField 字段Key列Key
     * @param treeCacheKey 字段树缓存Key
     */
    private void handleEntryFieldSelectReturn(String fieldTag, String nameField, String keyField, String treeCacheKey) {
        // An empty selection writes nothing.
        if (StringUtils.isBlank(fieldTag)) {
            return;
        }
        // 获取缓存的行索引
        String rowIndexStr = getPageCache().get(CACHE_ENTRY_ROW);
        // Without the row cached at open time there is no row to write to, so the reply is
        // dropped.
        if (StringUtils.isBlank(rowIndexStr)) {
            return;
        }
        // The cached value is always written from an int, so parsing it back gives the row chosen
        // at open time.
        int rowIndex = Integer.parseInt(rowIndexStr);
        // 从缓存获取字段树
        String jsonTree = getPageCache().get(treeCacheKey);
        // 根据tag查找对应的字段名称
        String fieldName = findTextByIdInTree(jsonTree, fieldTag);
        // 回显
        getModel().setValue(nameField, fieldName, rowIndex);
        getModel().setValue(keyField, fieldTag, rowIndex);
    }

    /**
     * 根据字段ID在字段树中查找对应的文本（字段名称）
     *
     * @param jsonTree JSON格式的字段树
     * @param fieldId 字段ID（tag）
     * @return 字段名称text，如果找不到返回原fieldId
     */
    private String findTextByIdInTree(String jsonTree, String fieldId) {
        // Any missing input makes the raw id the display text, so callers always get a non-null
        // value when the id is non-null.
        if (StringUtils.isBlank(jsonTree) || StringUtils.isBlank(fieldId)) {
            return fieldId;
        }
        // The cached JSON is parsed back into a tree for each lookup.
        TreeNode rootNode = SerializationUtils.fromJsonString(jsonTree, TreeNode.class);
        if (rootNode == null) {
            return fieldId;
        }
        // 在字段树中递归查找
        TreeNode found = findNodeById(rootNode, fieldId);
        // Unknown ids fall back to the id itself, e.g. a tag absent from the tree is shown as
        // typed.
        return found != null ? found.getText() : fieldId;
    }

    /**
     * 递归在树中查找指定ID的节点
     *
     * @param node 当前节点
     * @param targetId 目标ID
     * @return 找到的节点，如果找不到返回null
     */
    private TreeNode findNodeById(TreeNode node, String targetId) {
        // Depth-first search in pre-order; the first node whose id matches wins if ids repeat.
        if (node == null) {
            return null;
        }
        // 检查当前节点的ID
        if (targetId.equals(node.getId())) {
            return node;
        }
        // 递归检查子节点
        if (node.getChildren() != null) {
            // Children are searched in list order and the search stops at the first subtree that
            // finds a match.
            for (TreeNode child : node.getChildren()) {
                TreeNode found = findNodeById(child, targetId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * 过滤树中的 LinkEntry 节点：
     * - 移除被识别为 LinkEntry 的节点
     * - 同时移除其下的所有子节点，避免误选
     */
    private String filterLinkEntryNodes(String jsonTree) {
        // Blank or unparsable JSON is returned unchanged rather than failing the dialog.
        if (StringUtils.isBlank(jsonTree)) {
            return jsonTree;
        }
        TreeNode rootNode = SerializationUtils.fromJsonString(jsonTree, TreeNode.class);
        if (rootNode == null) {
            return jsonTree;
        }
        // The root itself is never tested; only its descendants can be removed.
        filterLinkEntryNodesRecursive(rootNode);
        return SerializationUtils.toJsonString(rootNode);
    }

    /**
     * Rebuilds each node's child list instead of removing in place, so iteration never meets a
     * list modified under it.
     */
    private void filterLinkEntryNodesRecursive(TreeNode node) {
        if (node == null || node.getChildren() == null) {
            return;
        }

        // 逐child过滤：遇到 LinkEntry 节点整棵跳过；否则递归处理后保留
        List<TreeNode> filtered = new ArrayList<>(node.getChildren().size());
        for (TreeNode child : node.getChildren()) {
            // A matching node is skipped with its whole subtree, e.g. "entry_lk" drops together
            // with every field under it.
            if (isLinkEntryNode(child)) {
                // 该节点是 LinkEntry，整棵不保留
                continue;
            }
            // 先处理孩子自己的子树
            filterLinkEntryNodesRecursive(child);
            filtered.add(child);
        }
        // Replaces the original list, so nodes with no link entries keep their children in the
        // same order.
        node.setChildren(filtered);
    }

    /**
     * 判断节点是否为 LinkEntry 分录或其子字段节点
     * 条件：节点ID（忽略大小写）以 _lk 结尾、包含 _lk_ 或包含 linkentry。
     */
    private boolean isLinkEntryNode(TreeNode node) {
        // Nodes without an id are kept.
        if (node == null) {
            return false;
        }

        String nodeId = node.getId();
        if (nodeId != null) {
            // Lower-casing makes the test case-insensitive, e.g. "ENTRY_LK_QTY" matches through
            // "_lk_".
            String lowerId = nodeId.toLowerCase();
            // A plain "lk" without a leading underscore, or "_lk" in the middle not followed by an
            // underscore, does not match.
            return lowerId.endsWith("_lk") || lowerId.contains("_lk_") || lowerId.contains("linkentry");
        }
        return false;
    }

    /**
     * 打开字段排序属性设置界面
     *
     * @param fieldKey - 字段名称列Key
     * @param entityNumber - 业务实体编码
     */
    private void showFieldSortWayForm(String fieldKey, String entityNumber) {
        // Unlike the pickers there is no blank check here; callers pass the result of
        // getBillFormId.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_FIELD_SORT_WAY);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("entityNumber", entityNumber);
        // The current hidden order value is sent as "orderback" so the dialog can start from the
        // saved sort.
        String orderKeyValue = (String) getModel().getValue(FIELD_KEY_MAP.get(fieldKey));
        showParameter.getCustomParams().put("orderback", orderKeyValue);
        showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
        this.getView().showForm(showParameter);
    }

    /**
     * 处理字段排序回调
     *
     * @param fieldKey 字段名称列Key
     * @param returnDataMap 回调数据
     */
    private void handleFieldSortWayReturn(String fieldKey, Map<String, Object> returnDataMap) {
        // Missing values become empty strings, so both the display and hidden columns are always
        // overwritten.
        String displayValue = (String) returnDataMap.get("displayValue");
        String backValue = (String) returnDataMap.get("backValue");
        getModel().setValue(fieldKey, displayValue == null ? "" : displayValue);
        getModel().setValue(FIELD_KEY_MAP.get(fieldKey), backValue == null ? "" : backValue);
    }

    /**
     * 显示单据过滤条件设置界面
     *
     * @param fieldKey 字段名称列Key
     * @param entityObjectId 业务实体Id
     */
    private void showFilterForm(String fieldKey, String entityObjectId) {
        // The saved filter JSON from the hidden column is passed in so the dialog reopens with the
        // existing condition.
        FormShowParameter showParameter = new FormShowParameter();
        String filterstr = (String) getModel().getValue(FIELD_KEY_MAP.get(fieldKey));
        showParameter.setFormId(FORM_BILL_FILTER);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("entityNumber", entityObjectId);
        showParameter.getCustomParams().put("billfilterstr", filterstr);
        showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
        this.getView().showForm(showParameter);
    }

    /**
     * Stores the dialog's filter JSON in the hidden column and a readable translation in the name
     * control, or clears both when the filter is empty.
     */
    private void handleFilterReturn(String fieldKey, Map<String, Object> returnDataMap, String entityObjectId) {
        String filter = (String) returnDataMap.get("filter");
        if (StringUtils.isEmpty(filter)) {
            getModel().setValue(fieldKey, "");
            getModel().setValue(FIELD_KEY_MAP.get(fieldKey), "");
        } else {
            // The JSON is wrapped in a condition object because tranFormula reads the filter
            // through that type.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
            CRCondition condition = new CRCondition();
            condition.setFilterCondition(filterCondition);
            String exprTran = tranFormula(condition, entityObjectId);
            // Long translations are cut for display, e.g. 620 characters become the first 500 plus
            // "...", 503 in all; the full JSON is still stored.
            exprTran = exprTran.length() > 500 ? exprTran.substring(0, 500) + "..." : exprTran;
            getModel().setValue(fieldKey, exprTran);
            getModel().setValue(FIELD_KEY_MAP.get(fieldKey), filter);
        }
    }

    /**
     * 表达式转化：翻译成中文语言
     *
     * @param formulaObj 表达式对象
     * @param entityNumber 实体编码
     * @return 表达式中文
     */
    protected String tranFormula(final CRFormula formulaObj, final String entityNumber) {
        // The formula must be a condition object for the cast below to succeed.
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
        FilterCondition filterCondition = ((CRCondition) formulaObj).getFilterCondition();
        // A missing condition or one with no filter rows yields an empty string.
        if (filterCondition == null || filterCondition.getFilterRow().size() <= 0) {
            return "";
        }
        FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
        String[] scripts = filterBuilder.buildFilterScript();
        // The second script of the built pair is taken as the readable text; if it is absent or
        // empty the result is an empty string.
        if (scripts != null && scripts.length > 1 && StringUtils.isNotEmpty(scripts[1])) {
            // Connectors are matched with surrounding spaces and any case, so " AND " is replaced
            // but a field name containing "and" is not.
            return scripts[1]
                .replaceAll("(?i) and ",
                    ResManager.loadKDString(" 并且 ", "PmrOffsetFormPlugin_0", "bd-mpdm-formplugin"))
                .replaceAll("(?i) or ",
                    ResManager.loadKDString(" 或者 ", "PmrOffsetFormPlugin_1", "bd-mpdm-formplugin"));
        }
        return "";
    }

    /**
     * The entity's primary key is its entity number; a null entity raises a business exception
     * that stops the current action with a message.
     */
    private String getBillFormId(DynamicObject bizEntity) {
        if (bizEntity == null) {
            throw new KDBizException(
                ResManager.loadKDString("请选择业务对象。", "PmrOffsetFormPlugin_2", "bd-mpdm-formplugin"));
        }
        return (String) bizEntity.getPkValue();
    }

    /**
     * 仅保留引用领用类型基础资料（bd_requiretype）的字段，用于领用类型字段选择。
     */
    private static class RequireTypeFieldSelectStrategy extends SimpleStrategy {
        /**
         * Answers true only for base-data properties whose base entity is the require-type entity;
         * null and every other property type answer false.
         */
        @Override
        public boolean filterPro(IDataEntityProperty pro) {
            if (pro == null)
                return false;
            if (pro instanceof BasedataProp) {
                String baseEntityId = ((BasedataProp) pro).getBaseEntityId();
                return REQUIRE_TYPE_ENTITY.equals(baseEntityId);
            }
            return false;
        }
    }
}
