/*
 * Edit page for a direct-issue match scheme that maps fields of a consignee business object
 * (consigneeobj) to fields of a shipping business object (shippingobj), one pair per "colsmap"
 * row. Clicking a field cell opens the modal "msplan_billfieldselect" field tree. On close,
 * closedCallBack routes by action id, parseReturnData turns the returned field key into an id/text
 * pair, and the row's key and caption columns are written inside beginInit/endInit. A row needs
 * its consignee field before its shipping field can be picked, because the shipping tree is built
 * from the consignee property. Changing the consignee caption, selectvalue or the shipping object
 * clears the dependent shipping columns. afterLoadData swaps stored key paths in the caption
 * columns for display names in the user's language without marking the bill as changed.
 */
package kd.bd.mpdm.formplugin.directdelmatch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.common.colassit.FilterStrategy;
import kd.bd.mpdm.common.colassit.SimpleStrategy;
import kd.bd.mpdm.common.colassit.TypeSelectStategy;
import kd.bd.mpdm.common.colsassist.IColsSelectStrategy;
import kd.bd.mpdm.common.colsassist.MetaHelper;
import kd.bd.mpdm.common.colsassist.SelectParams;
import kd.bd.mpdm.common.kitting.util.KittingAnalysisUtil;
import kd.bd.mpdm.common.utils.BillFieldEntityHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 直接发料匹配方案编辑页面插件
 */
public class DirectDevMatchEditPlugin extends AbstractBillPlugIn {

    /**
     * Log
     */
    private static final Log logger = LogFactory.getLog(DirectDevMatchEditPlugin.class);

    /**
     * 目标对象字段选择控件回调
     */
    public static final String TARGET_OBJ_COL_CB = "targetObjColCB";

    /**
     * 源单字段选择控件回调
     */
    public static final String SOURCE_BILL_COL_CB = "sourceBillColCB";

    /**
     * 条件回调
     */
    public static final String CONDITION_CB = "conditionCB";

    /**
     * 公式描述字段
     */
    public static final String FFIELDFORMULADESC_CB = "ffieldformuladesc";

    /**
     * 来源块KEY.
     */
    public static final String SOURCEENTRYKEY = "sourceentrykey";

    /**
     * 汇总维度.
     *
     */
    public static final String SUMMARYDIMENSION = "summarydimension";

    /**
     * Property keys of the shipping and consignee business-object fields; propertyChanged switches
     * on SRCBILL, and getMainEntityType uses both to pick its error message.
     */
    private static final String SRCBILL = "shippingobj";
    private static final String DESTBILL = "consigneeobj";

    /**
     * 注册监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click() dispatches consigneeobjcolno and shippingobjcolno to the two field pickers.
        this.addClickListeners("consigneeobjcolno", "shippingobjcolno", "formuladesc");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Colssmap binding data.
     *
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = getModel();
        Object sourceBill = model.getValue(SRCBILL);
        Object targetObj = model.getValue(DESTBILL);

        // The language enum name is the key used to read each property's localized display name.
        String langName = RequestContext.get().getLang().name();
        // A value that is null or not a DynamicObject gives "", which turns into a null entity
        // type below, so bindColNames leaves that side of every row untouched.
        String sourceBillNumber = (sourceBill instanceof DynamicObject) ? ((DynamicObject)sourceBill).getString("number"): "";
        String targetObjNumber = (targetObj instanceof  DynamicObject) ? ((DynamicObject)targetObj).getString("number"): "";
        MainEntityType sourceBillDt = "".equals(sourceBillNumber) ? null : EntityMetadataCache.getDataEntityType(sourceBillNumber);
        MainEntityType targetObjDt = "".equals(targetObjNumber) ? null : EntityMetadataCache.getDataEntityType(targetObjNumber);
        int count = model.getEntryRowCount("colsmap");
        // 只替换显示名称，不触发字段变更（否则会清空已配置的字段映射）
        model.beginInit();
        for (int i = 0 ; i < count; i++) {
            bindColNames(i, langName, sourceBillDt, targetObjDt);
        }
        model.endInit();
        // Without this reset, the caption rewrite would make a freshly opened scheme look edited.
        model.setDataChanged(false);
    }

    /**
     * Rewrites one row's two caption columns by treating their current text as a dotted key path
     * and replacing it with display names; a blank value or a null entity type leaves that column
     * as it is.
     */
    private void bindColNames(int index, String langName, MainEntityType sourceBillDt, MainEntityType targetObjDt) {
        IDataModel model = getModel();
        String sourceValue = (String) model.getValue("shippingobjcolno", index);
        if (sourceBillDt != null && StringUtils.isNotBlank(sourceValue)) {
            String sourceColName = getEntityKeyWithLang(langName, sourceBillDt, sourceValue);
            model.setValue("shippingobjcolno", sourceColName, index);
        }
        String targetValue = (String) model.getValue("consigneeobjcolno", index);
        if (targetObjDt != null && StringUtils.isNotBlank(targetValue)) {
            String targetColName = getEntityKeyWithLang(langName, targetObjDt, targetValue);
            model.setValue("consigneeobjcolno", targetColName, index);
        }
    }

    /**
     * Get entity caption by lang name.
     *
     * @param langName language
     * @param dt main entity type
     * @param fieldKey source key
     * @return entity key with language
     */
    public static String getEntityKeyWithLang(String langName, MainEntityType dt, String fieldKey) {
        // Resolves each segment of a dotted path to a display name. A segment is looked up on dt
        // first. If it is not found there and the previous segment is a BasedataProp of dt, it is
        // looked up in that base-data entity instead. Any other unresolved segment is kept as
        // written. Example: for "material.unit", where material is a base-data field and unit is
        // not on dt, the result is material's caption, a dot, and unit's caption from the material
        // entity.
        String[] splitKey = fieldKey.split("\\.");
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < splitKey.length; i++) {
            String curSplitKey = splitKey[i];
            String name = curSplitKey;

            if (builder.length() != 0) {
                builder.append('.');
            }

            IDataEntityProperty property = dt.findProperty(curSplitKey);
            // Only the immediately preceding segment is checked, and only against dt, so a third
            // segment resolves only when the second segment is itself a property of dt.
            if (property == null && i > 0) {
                IDataEntityProperty preProperty = dt.findProperty(splitKey[i - 1]);
                if (preProperty instanceof BasedataProp) {
                    BasedataProp prop = (BasedataProp) preProperty;
                    MainEntityType baseDt = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
                    IDataEntityProperty baseProperty = baseDt.findProperty(curSplitKey);
                    name = baseProperty.getDisplayName().get(langName);
                }
            } else if (property != null){
                name = property.getDisplayName().get(langName);
            }
            builder.append(name);
        }
        return builder.toString();
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new scheme starts with its production domain taken from the current view.
        getView().getModel().setValue("productiondomain", KittingAnalysisUtil.getProductionDomain(getView()));
    }


    /**
     * 操作执行前
     *
     * @param args the arguments of this BeforeDoOperation event
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String type = formOperate.getType();
        // Only the "newentry" operation is checked; every other operation proceeds unchanged.
        switch (type) {
            case "newentry":
                beforeDoNewEntry(args);
                break;

            default:
                break;
        }
    }

    /**
     * 在添加分录行之前
     *
     * @param args the arguments of this BeforeDoOperation event
     */
    private void beforeDoNewEntry(BeforeDoOperationEventArgs args) {
        // 收货方业务对象为空，则不允许添加
        Object targetObj = getModel().getValue(DESTBILL);
        // Adding a row is cancelled while no consignee object is chosen, because consignee fields
        // are picked from that object. The message is set on the args and also shown as an error
        // notification.
        if (targetObj == null) {
            args.setCancel(true);
            String cancelMessage = ResManager.loadKDString("请先选择“收货方业务对象”。", "DirectDevMatchEditPlugin_0", "bd-mpdm-formplugin");
            args.setCancelMessage(cancelMessage);
            this.getView().showErrorNotification(cancelMessage);
        }
    }

    /**
     * 按钮点击事件
     *
     * @param evt 点击事件参数
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            // 收货方字段
            case "consigneeobjcolno":
                this.clickTargetObjCol();
                break;
            // 送货方字段
            case "shippingobjcolno":
                this.clickSourceBillCol();
                break;
            default:
                break;
        }
    }

    /**
     * 弹窗关闭回调
     *
     * @param e 事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Action ids come from the CloseCallBack built in showColsTreePage, which tells apart the
        // consignee picker and the shipping picker.
        switch (actionId) {
            case TARGET_OBJ_COL_CB:
                this.targetObjColCloseCallBack(e);
                break;
            case SOURCE_BILL_COL_CB:
                this.sourceBillColCloseCallBack(e);
                break;
            default:
                break;
        }
    }

    /**
     * 送货方字段返回数据
     *
     * @param e the arguments of this ClosedCallBack event
     */
    private void sourceBillColCloseCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        // The current row is taken as the row whose cell was clicked to open the picker.
        int index = model.getEntryCurrentRowIndex("colsmap");

        // 解析送货方字段选择值
        JSONArray data = this.parseReturnData(e, SRCBILL);
        // An empty result means the dialog returned nothing, and the row is left unchanged.
        if (data == null || data.isEmpty()) {
            return;
        }
        // Init mode stops the shippingobjcolno write from reaching changeSourceBillColNo, which
        // would otherwise null the shippingobjcol value set just before it.
        model.beginInit();
        JSONObject info = data.getJSONObject(0);
        model.setValue("shippingobjcol", info.getString("id"), index);
        model.setValue("shippingobjcolno", info.getString("text"), index);
        model.endInit();
        // Refreshes the entry grid so that values written in init mode appear on screen.
        getView().updateView("colsmap");
    }

    /**
     * Click 送货方字段
     */
    private void clickSourceBillCol() {
        IDataModel model = this.getModel();

        DynamicObject sourceBill = (DynamicObject) model.getValue(SRCBILL);
        if (sourceBill == null) {
            String message = ResManager.loadKDString("请先选择“送货方业务对象”。", "DirectDevMatchEditPlugin_1", "bd-mpdm-formplugin");
            this.getView().showTipNotification(message);
            return;
        }
        // The shipping object's number is the entity whose fields the tree will list.
        String sourcebilltype = sourceBill.getString("number");
        DynamicObject targetObj = (DynamicObject) model.getValue(DESTBILL);
        if (targetObj == null) {
            String message = ResManager.loadKDString("请先选择“收货方业务对象”。", "DirectDevMatchEditPlugin_0", "bd-mpdm-formplugin");
            this.getView().showTipNotification(message);
            return;
        }
        String targetObjtype = targetObj.getString("number");

        int index = model.getEntryCurrentRowIndex("colsmap");
        String prop = (String) model.getValue("consigneeobjcol", index);
        // consigneeobjcol holds the consignee key path; without it there is no property to build
        // the shipping tree from.
        if (StringUtils.isEmpty(prop)) {
            String message = ResManager.loadKDString("当前行收货方业务对象名称为空，请先选择收货方业务对象名称。", "DirectDevMatchEditPlugin_2", "bd-mpdm-formplugin");
            this.getView().showTipNotification(message);
            return;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(targetObjtype);
        // Only the last path segment is looked up on the consignee entity type. For example,
        // "material.unit" looks up "unit".
        String[] props = prop.split("\\.");
        if (props.length > 1) {
            prop = props[props.length - 1];
        }
        IDataEntityProperty property = dataEntityType.findProperty(prop);
        String caption = String.format(ResManager.loadKDString("请选择“%s”的映射字段。", "DirectDevMatchEditPlugin_3", "bd-mpdm-formplugin"),
                property.getDisplayName().getLocaleValue());
        // The consignee property is handed to TypeSelectStategy, which MetaHelper uses while
        // building the shipping object's field tree.
        showColsTreePage(sourcebilltype, new TypeSelectStategy(property), SOURCE_BILL_COL_CB, caption);
    }

    /**
     * 收货方字段返回数据
     *
     * @param e the arguments of this ClosedCallBack event
     */
    private void targetObjColCloseCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex("colsmap");

        // 解析收货方字段选择值
        JSONArray data = this.parseReturnData(e, DESTBILL);
        if (data == null || data.isEmpty()) {
            return;
        }
        JSONObject info = data.getJSONObject(0);
        // 收货方标识,查Id
        String idInfo = info.getString("id");
        // The returned key is compared with every row's consignee key, including the current
        // row's, so choosing the same field again on the same row is also rejected.
        DynamicObjectCollection coll = getModel().getEntryEntity("colsmap");
        boolean duplicated = false;
        for (DynamicObject dynamicObject : coll) {
            String consigneeobjcol = dynamicObject.getString("consigneeobjcol");
            if (idInfo.equals(consigneeobjcol)) {
                duplicated = true;
                String showinfo =
                        ResManager.loadKDString("字段映射信息中已经配置了该目标单字段，请勿重复配置。", "DirectDevMatchEditPlugin_6", "bd-mpdm-formplugin");
                this.getView().showErrorNotification(showinfo);
                break;
            }
        }
        // 重复配置，不允许
        if (duplicated) {
            return;
        }

        // Picking a new consignee field invalidates the row's shipping mapping, so both shipping
        // columns are cleared. Init mode keeps changeTargetObjColNo from wiping the consignee key
        // and caption written here.
        model.beginInit();
        model.setValue("consigneeobjcol", idInfo, index);
        model.setValue("consigneeobjcolno", info.getString("text"), index);
        model.setValue("shippingobjcolno", null, index);
        model.setValue("shippingobjcol", null, index);
        model.endInit();
        getView().updateView("colsmap");
    }

    /**
     * 弹窗返回数据解析
     *
     * @param evt 事件参数
     * @param bizObjField 业务对象字段标识
     * @return 选择的字段
     */
    private JSONArray parseReturnData(ClosedCallBackEvent evt, String bizObjField) {
        // The dialog returns a single field key string. A null return gives an empty array, and
        // callers then stop without changes.
        Object data = evt.getReturnData();
        try {
            JSONArray result = new JSONArray(1);

            if (null != data) {
                MainEntityType bizObjMainType = this.getMainEntityType(bizObjField);
                // The caption is built against the metadata of the side being edited.
                // getMainEntityType throws if that side's business object is empty.
                String fieldCaption = BillFieldEntityHelper.buildPropFullCaption(bizObjMainType, (String) data);
                JSONObject paramObject = new JSONObject(10);
                paramObject.put("id", data);
                paramObject.put("text", fieldCaption);
                result.add(paramObject);
            }
            return result;
        } catch (Exception e) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("返回的数据解析失败：%1$s 参数：%2$s。", "DirectDevMatchEditPlugin_4", "bd-mpdm-formplugin"),
                    e.getMessage(), data));
        }
    }

    /**
     * 获取面板业务实体
     *
     * @return MainEntityType 主类型标识
     */
    private MainEntityType getMainEntityType(String entityname) {
        MainEntityType dataEntityType;
        // The selected object's primary key is passed as the entity identifier for the metadata
        // lookup.
        DynamicObject bizObject = (DynamicObject) getModel().getValue(entityname);
        if (bizObject != null) {
            Object billentityPkValue = bizObject.getPkValue();
            dataEntityType = MetadataServiceHelper.getDataEntityType(billentityPkValue.toString());
            return dataEntityType;
        } else {
            // When the object is empty, the exception message depends on which side was requested.
            if (SRCBILL.equals(entityname)) {
                throw new KDBizException(ResManager.loadKDString("源实体为空，请先给源实体赋值。", "DirectDevMatchEditPlugin_7", "bd-mpdm-formplugin"));
            } else if (DESTBILL.equals(entityname)) {
                throw new KDBizException(ResManager.loadKDString("目标实体为空，请先给目标实体赋值。", "DirectDevMatchEditPlugin_8", "bd-mpdm-formplugin"));
            } else {
                throw new KDBizException(ResManager.loadKDString("获取到对应的实体为空。", "DirectDevMatchEditPlugin_9", "bd-mpdm-formplugin"));
            }
        }
    }

    /**
     * Click 收货方字段
     */
    private void clickTargetObjCol() {
        DynamicObject targetObj = (DynamicObject) this.getModel().getValue(DESTBILL);
        // With no consignee object chosen, the click does nothing, and no tip is shown.
        if (targetObj == null) {
            return;
        }
        String caption = String.format(ResManager.loadKDString("请选择“%s”字段。", "DirectDevMatchEditPlugin_5", "bd-mpdm-formplugin"),
                targetObj.getString("name"));
        // The caption uses the object's name, while the tree is built from its number.
        this.showColsTreePage(targetObj.getString("number"), this.buildTargetObjSelectStrategy(), TARGET_OBJ_COL_CB,
                caption);
    }

    /**
     * 构建收货方字段选择控件的选择策略
     *
     * @return 收货方字段选择策略：Filter Strategy
     */
    protected IColsSelectStrategy buildTargetObjSelectStrategy() {
        // 已选择的字段，返回选择时需要排除
        List<String> existCols = new ArrayList<>(16);
        // Collects the last path segment of every row's consignee caption, for example "Unit" from
        // "Material.Unit". These segments are passed to FilterStrategy as already used columns.
        DynamicObjectCollection colsMap = getModel().getEntryEntity("colsmap");
        for (DynamicObject colMap : colsMap) {
            String targetObjCol = colMap.getString("consigneeobjcolno");
            if (StringUtils.isNotEmpty(targetObjCol)) {
                String[] splitKey = targetObjCol.split("\\.");
                if (splitKey.length > 1) {
                    targetObjCol = splitKey[splitKey.length - 1];
                }
                existCols.add(targetObjCol);
            }
        }

        return new FilterStrategy(existCols);
    }

    /**
     * Show Group Colums Page.
     * @param entityNumber Entity number
     * @param strategy Select strategy
     * @param closeCallBackKey Close back action id
     * @param caption text
     */
    private void showColsTreePage(String entityNumber, IColsSelectStrategy strategy, String closeCallBackKey, String caption) {
        // Wraps the action id in a CloseCallBack bound to this plugin, so closing the dialog calls
        // this plugin's closedCallBack.
        this.showColsTreePage(this.getView(), entityNumber, strategy, new CloseCallBack(this, closeCallBackKey), caption);
    }

    /**
     * Show Group Colums Page.
     * @param view The view
     * @param entityNumber Entity number
     * @param strategy Select strategy
     * @param closeCallBack Close back event
     * @param caption text
     */
    private static void showColsTreePage(IFormView view, String entityNumber, IColsSelectStrategy strategy, CloseCallBack closeCallBack, String caption) {
        IColsSelectStrategy selectStrategy = strategy;
        // A null strategy falls back to SimpleStrategy.
        if (strategy == null) {
            selectStrategy = new SimpleStrategy();
        }
        SelectParams params = new SelectParams();
        MetaHelper metaHelper = new MetaHelper(selectStrategy, entityNumber);
        // The tree JSON includes sub-entries. It reaches the dialog twice: inside the SelectParams
        // map and again as "treenodes".
        String jsonTree = metaHelper.buildTree2JSONWithSubEntry();
        params.setJsonTree(jsonTree);
        FormShowParameter fp = readyColsTreePage(params, closeCallBack);
        fp.setCustomParam("treenodes", jsonTree);
        // An empty caption keeps the dialog's default title.
        if (StringUtils.isNotEmpty(caption)) {
            fp.setCaption(caption);
        }
        view.showForm(fp);
    }

    /**
     * Ready for group columns of page
     * @param params page parames include group columns
     * @param callBack page close back
     * @return FormShowParameter
     */
    private static FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msplan_billfieldselect");
        // pass parameters to formShow
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(callBack);
        // The dialog opens modally; its close triggers the callback registered above.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    /**
     * The event of the property changed handle.
     *
     * @param e the arguments of this PropertyChanged event
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Picked values are written in init mode and never reach these handlers. Only user edits
        // and non-init writes, such as those in selectValueChanged, arrive here.
        switch (key) {
            case SRCBILL:
                this.changeSourceBill();
                break;
            case "consigneeobjcolno":
                this.changeTargetObjColNo(e);
                break;
            case "shippingobjcolno":
                this.changeSourceBillColNo(e);
                break;
            case "selectvalue":
                this.selectValueChanged(e);
                break;
            default:
                break;
        }
    }

    /**
     * When source column modify.
     *
     * @param e the arguments of this PropertyChanged event
     */
    private void changeSourceBillColNo(PropertyChangedArgs e) {
        // Typing over the shipping caption drops the stored key for each changed row, so a
        // hand-edited caption does not keep the previously picked key. Init mode stops these
        // writes from re-entering propertyChanged.
        this.getModel().beginInit();
        ChangeData[] datas = e.getChangeSet();
        for (ChangeData changeData : datas) {
            int rowIndex = changeData.getRowIndex();
            this.getModel().setValue("shippingobjcol", null, rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * 收货方字段值编辑后事件
     *
     * @param e the arguments of this PropertyChanged event
     */
    private void changeTargetObjColNo(PropertyChangedArgs e) {
        // Editing the consignee caption clears that row's consignee key and both shipping columns,
        // because the old shipping mapping depended on the old consignee field.
        this.getModel().beginInit();
        ChangeData[] datas = e.getChangeSet();
        for (ChangeData changeData : datas) {
            int rowIndex = changeData.getRowIndex();
            // 设置送货方字段
            this.getModel().setValue("shippingobjcolno", null, rowIndex);
            this.getModel().setValue("shippingobjcol", null, rowIndex);
            // 设置收货方关联
            this.getModel().setValue("consigneeobjcol", null, rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * 选择值编辑后事件.
     *
     * @param e the arguments of this PropertyChanged  event
     */
    private void selectValueChanged(PropertyChangedArgs e) {
        // These writes run outside init mode, so they raise their own change events. Clearing
        // shippingobjcolno, for example, routes back through changeSourceBillColNo.
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            this.getModel().setValue("shippingobjcolno", null, rowIndex);
            this.getModel().setValue("shippingobjcol", null, rowIndex);
            this.getModel().setValue("formuladesc", null, rowIndex);
            this.getModel().setValue("formula", null, rowIndex);
        }
    }

    /**
     * Change Source Bill, Update Column.
     */
    private void changeSourceBill() {
        // Shipping keys belong to the previous shipping object, so every row's shipping pair is
        // cleared. An empty colsmap returns before the view is refreshed.
        IDataModel model = this.getModel();
        DynamicObjectCollection colsMap = model.getEntryEntity("colsmap");
        if (colsMap.isEmpty()) {
            return;
        }
        model.beginInit();
        for (int i = 0; i < colsMap.size(); i++) {
            model.setValue("shippingobjcol",  null, i);
            model.setValue("shippingobjcolno", null, i);
        }
        model.endInit();
        getView().updateView();
    }
}
