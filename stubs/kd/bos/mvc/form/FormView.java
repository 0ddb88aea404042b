// Stand-in for the host platform: an open form: model, controls, page cache and plug-ins. It records
// what a person would see: messages, confirms, forms shown, state changes, returned data and closing.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.bill.BillModel;
import kd.bos.runner.FormDef;
import kd.bos.runner.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new HashMap<>();
    private static final Map<String, Class<? extends Control>> KINDS = Map.ofEntries(Map.entry("button", Control.class),
        Map.entry("toolbar", Toolbar.class), Map.entry("tree", TreeView.class), Map.entry("billlist", BillList.class),
        Map.entry("entrygrid", EntryGrid.class), Map.entry("treeentrygrid", TreeEntryGrid.class), Map.entry("text", TextEdit.class),
        Map.entry("field", FieldEdit.class), Map.entry("search", Search.class), Map.entry("progressbar", ProgressBar.class),
        Map.entry("filtergrid", FilterGrid.class), Map.entry("tab", Tab.class));

    protected final FormDef def;
    protected final FormShowParameter parameter;
    protected AbstractFormDataModel model;
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> log;
    private FormView parent;
    private ConfirmCallBackListener lastConfirm;
    private String lastConfirmValue;
    private FormShowParameter lastShown;
    private boolean closed;
    private Object returnData;

    protected FormView(FormDef def, FormShowParameter parameter, List<String> log) {
        this.def = def;
        this.parameter = parameter;
        this.log = log;
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + (PAGES.size() + 1));
        }
        PAGES.put(parameter.getPageId(), this);
    }

    /** The view of the form the parameter names, of the kind its definition gives, not yet open. */
    public static FormView create(FormShowParameter parameter, List<String> log) {
        FormDef def = FormDef.get(parameter.getFormId());
        if (def == null) {
            throw new IllegalArgumentException("no definition of form " + parameter.getFormId());
        }
        FormView view = "list".equals(def.type()) ? new kd.bos.mvc.list.ListView(def, parameter, log)
            : "form".equals(def.type()) ? new FormView(def, parameter, log) : new kd.bos.mvc.bill.BillView(def, parameter, log);
        // A list's own model holds none of its bill's fields.
        view.model = new BillModel("list".equals(def.type()) ? new kd.bos.entity.MainEntityType(def.formId) : def.entityType(), view);
        view.buildControls(def.entityType(), def.section("fields"));
        for (Map.Entry<String, Object> c : def.section("controls").entrySet()) {
            view.addControl(c.getKey(), KINDS.getOrDefault(c.getValue().toString(), Control.class));
        }
        return view;
    }

    private void buildControls(EntityType type, JSONObject fields) {
        for (String key : fields.keySet()) {
            IDataEntityProperty p = type.getProperty(key);
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                addControl(key, EntryGrid.class);
                buildControls(((EntryProp) p).getItemType(), fields.getJSONObject(key));
            } else {
                String kind = fields.getString(key);
                addControl(key, p instanceof BasedataProp || p instanceof MulBasedataProp ? BasedataEdit.class : kind.startsWith("combo") ? ComboEdit.class
                    : kind.startsWith("text") ? TextEdit.class : FieldEdit.class);
            }
        }
    }

    private void addControl(String key, Class<? extends Control> kind) {
        try {
            Control c = kind.getDeclaredConstructor().newInstance();
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the form as the platform does; false when a plug-in cancels the open. */
    public boolean open() {
        List<String> classNames = def.plugins();
        classNames.addAll(parameter.getCustPlugins());
        for (String className : classNames) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            log("cancel: " + pre.getCancelMessage());
            return false;
        }
        loadData();
        plugins.forEach(p -> p.beforeBindData(new EventObject(this)));
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
        return true;
    }

    protected void loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject row = pk == null ? null : Store.find(def.entity(), pk);
        if (row != null && parameter.getStatus() == OperationStatus.ADDNEW) {
            // A new bill made from the stored one, as a conversion opens it: not yet saved.
            model.setDataEntity(Store.setFromDatabase(row, false));
            plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
        } else if (row != null) {
            model.setDataEntity(row);
            plugins.forEach(p -> p.afterLoadData(new EventObject(this)));
        } else {
            BizDataEventArgs args = new BizDataEventArgs();
            plugins.forEach(p -> p.createNewData(args));
            if (args.getDataEntity() != null) {
                model.setDataEntity(args.getDataEntity());
            } else {
                model.createNewData();
            }
            plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
        }
    }

    public void log(String line) {
        log.add(line);
    }

    public List<String> getLog() {
        return log;
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public FormDef def() {
        return def;
    }

    public void setParent(FormView parent) {
        this.parent = parent;
    }

    public ConfirmCallBackListener lastConfirm() {
        return lastConfirm;
    }

    public String lastConfirmValue() {
        return lastConfirmValue;
    }

    public FormShowParameter lastShown() {
        return lastShown;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                // The platform keeps the page cache in a store, so a read gives a new string,
                // never the instance that was put.
                String value = pageCache.get(key);
                return value == null ? null : new String(value);
            }

            public String getPageId() {
                return FormView.this.getPageId();
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public void remove(String key) {
                pageCache.remove(key);
            }

            public Map<String, String> getAll() {
                return pageCache;
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getEntityId() {
        return def.entity();
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IFormView getParentView() {
        return parent != null ? parent : parameter.getParentPageId() == null ? null : PAGES.get(parameter.getParentPageId());
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return PAGES.get(pageId);
    }

    /** The page's services: its page cache. */
    @Override
    public <T> T getService(Class<T> type) {
        // Any service type other than the page cache gives null in this stub, unlike the
        // platform's view, which also hands out other page services such as the client view proxy.
        return type == IPageCache.class ? type.cast(getPageCache()) : null;
    }

    @Override
    public void showTipNotification(String msg) {
        log("tip: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        log("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        log("success: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg, Integer delay) {
        // The delay is ignored in this stub. On the platform it sets how long the success
        // notification stays on screen.
        showSuccessNotification(msg);
    }

    @Override
    public void showMessage(String msg) {
        log("message: " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, options, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        lastConfirm = listener;
        lastConfirmValue = null;
        log("confirm: " + msg + " [" + (listener == null ? "" : listener.getCallBackId()) + "]");
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    /** The custom value comes back with the answer. */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
        Map<Integer, String> btnNameMaps, String customValue) {
        showConfirm(msg, options, listener);
        lastConfirmValue = customValue;
    }

    @Override
    public void showForm(FormShowParameter shown) {
        lastShown = shown;
        shown.setParentPageId(getPageId());
        log("show: " + shown + (shown.getCloseCallBack() == null ? "" : " [" + shown.getCloseCallBack().getActionId() + "]"));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        log("enable " + enable + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        log("enable " + enable + ": " + String.join(",", keys) + " row " + row);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        log("visible " + visible + ": " + String.join(",", keys));
    }

    /**
     * Empty in this stub, so no control is refreshed. On the platform, updateView sends the form's
     * current data to the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Empty here as well. The platform refreshes the one control with this key on the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Empty in this stub. The platform refreshes this control's value in the given entry row.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** Runs the operation as the platform does: before, its own work unless cancelled, after. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = def.section("operations").getString(operateKey);
        FormOperate operate = new FormOperate(operateKey, type == null ? operateKey : type.split(":")[0], option);
        operate.setPermissionItemId(def.section("permissions").getString(operateKey));
        prepare(operate);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            log("cancel: " + operateKey + (before.getCancelMessage() == null ? "" : " " + before.getCancelMessage()));
            result.setSuccess(false);
            return result;
        }
        doOperation(operate, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return result;
    }

    protected void prepare(FormOperate operate) {
    }

    /** The operation's own work on the store. */
    protected void doOperation(FormOperate operate, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        String declared = def.section("operations").getString(operate.getOperateKey());
        String[] kind = (declared == null ? operate.getType() : declared).split(":");
        String status = OperationServiceHelper.STATUS.get(kind[0]);
        switch (kind[0]) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "unsubmit":
                if (status != null && data.containsProperty("billstatus")) {
                    data.set("billstatus", status);
                }
                SaveServiceHelper.save(new DynamicObject[] {data});
                model.setDataChanged(false);
                result.getSuccessPkIds().add(data.getPkValue());
                result.setMessage(operate.getOperateKey());
                log("success: " + operate.getOperateKey());
                break;
            case "delete":
                Store.remove(def.entity(), data.getPkValue());
                log("success: " + operate.getOperateKey());
                break;
            case "refresh":
                loadData();
                break;
            case "newentry":
                // "newentry:<entry>": a new row, selected; "deleteentry:<entry>": the selected rows go
                EntryGrid grid = getControl(kind[1]);
                grid.selectRows(model.createNewEntryRow(kind[1]));
                break;
            case "deleteentry":
                EntryGrid selected = getControl(kind[1]);
                model.deleteEntryRows(kind[1], selected.getSelectRows());
                selected.selectRows(new int[0], 0);
                break;
            case "new":
                model.createNewData();
                break;
            case "copy":
                DynamicObject copy = data.copy();
                copy.set("id", null);
                model.setDataEntity(copy);
                log("copy: " + data.getPkValue());
                plugins.forEach(p -> p.afterCopyData(new EventObject(this)));
                break;
            case "close":
                close(true);
                break;
            // Any other operation type does no work of its own in this stub. On the platform, each
            // operation type carries out its own work between the before and after events.
            default:
                break;
        }
    }

    /** Changes made to another page reach its client at once here, so there is nothing to send. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        log("return: " + data);
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Closes the form unless a plug-in cancels it in beforeClosed. */
    @Override
    public void close() {
        close(false);
    }

    /** The plug-ins may cancel; the close operation also asks before unsaved changes are lost. */
    private void close(boolean askUnsaved) {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            log("cancel: close");
        } else if (askUnsaved && e.isCheckDataChange() && model.getDataChanged()) {
            log("confirm: unsaved changes, close anyway? [close]");
        } else {
            closed = true;
            log("close");
        }
    }
}
