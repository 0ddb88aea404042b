// Stand-in for the host platform: an open list: it shows the rows of its bill that the filters let through.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.BillList;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.CallParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.FormDef;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.runner.Store;

/**
 * Runs a list page in memory: plug-in events fire in a fixed order, rows come from the in-memory
 * store and pass QFilter tests, and what a page would show is logged rather than drawn in a
 * browser, as the platform's list does.
 */
public class ListView extends kd.bos.mvc.form.FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> shown = new ArrayList<>();
    private final List<QFilter> panelFilters = new ArrayList<>();
    private boolean filtersBuilt;
    private ListDataProvider provider;
    private final TreeListModel treeModel = new TreeListModel();
    private final List<Object> actions = new ArrayList<>();
    private List<ListColumn> listColumns;

    public ListView(FormDef def, FormShowParameter parameter, List<String> log) {
        super(def, parameter, log);
    }

    @Override
    public String getBillFormId() {
        String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        return billFormId != null ? billFormId : def.json.getString("billFormId");
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    public ListModel getListModel() {
        return new ListModel(getBillFormId());
    }

    public IClientViewProxy getClientProxy() {
        return new IClientViewProxy() {
            public List<Object> getActionResult() {
                List<Object> taken = new ArrayList<>(actions);
                actions.clear();
                return taken;
            }

            public void addAction(String name, Object params) {
                Map<String, Object> action = new LinkedHashMap<>();
                action.put("a", name);
                action.put("p", params);
                actions.add(action);
            }
        };
    }

    /** Sends the waiting client actions: what the parent page receives. */
    public void sendActions() {
        // Queued client actions are only logged and then dropped here; the platform instead
        // returns them to the browser in its response.
        for (Object action : getClientProxy().getActionResult()) {
            log("send: " + action);
        }
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    /** A tree list builds its tree view, data and tree, and the filter panel its columns (once), before the list reads its rows. */
    @Override
    protected void loadData() {
        List<AbstractTreeListPlugin> trees = new ArrayList<>();
        plugins.stream().filter(p -> p instanceof AbstractTreeListPlugin).forEach(p -> trees.add((AbstractTreeListPlugin) p));
        trees.forEach(p -> p.createTreeListView(new CreateTreeListViewEvent(this)));
        if (!trees.isEmpty()) {
            model.createNewData();
            plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
        }
        trees.forEach(p -> p.initializeTree(new EventObject(this)));
        trees.forEach(p -> p.initTreeToolbar(new EventObject(this)));
        JSONArray keys = def.json.getJSONArray("filters");
        if (keys != null && !filtersBuilt) {
            filtersBuilt = true;
            List<FilterColumn> columns = new ArrayList<>();
            for (Object key : keys) {
                CommonFilterColumn c = new CommonFilterColumn(key.toString());
                c.setCaption(new LocaleString(key.toString()));
                c.setEntityType(def.entityType());
                columns.add(c);
            }
            FilterContainerInitArgs args = new FilterContainerInitArgs(this, columns);
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterContainerInit(args);
                }
            }
            log("filter columns: " + columns);
        }
        refresh();
    }

    /** Its OK button hands the selected rows back; after binding, a tree no plug-in has shown yet is shown from the tree model. */
    @Override
    public boolean open() {
        Control ok = controls.get("btnok");
        if (ok != null) {
            ok.addClickListener(new ClickListener() {
                public void click(EventObject e) {
                    returnSelectedRows();
                }
            });
        }
        boolean opened = super.open();
        for (Object c : controls.values()) {
            if (opened && c instanceof TreeView && ((TreeView) c).getRoot() == null && treeModel.getRoot() != null) {
                ((TreeView) c).addNode(treeModel.getRoot());
            }
        }
        return opened;
    }

    /** Opens the picker of a filter panel field ("org.id"): it shows the rows the plug-ins' filters let through. */
    public void filterF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerBeforeF7Select(e);
            }
        }
        String entity = ((BasedataProp) def.entityType().getProperty(fieldName.split("\\.")[0])).getBaseEntityId();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.rows(entity)) {
            if (QFilter.testAll(e.getCustomQFilters().toArray(new QFilter[0]), row)) {
                ids.add(row.getPkValue());
            }
        }
        log("picker: " + entity + " " + e.getCustomQFilters() + " rows " + ids);
    }

    /** Asks the plug-ins for filters, then shows the bill's rows that meet them. */
    @Override
    public void refresh() {
        if (listColumns == null) {
            listColumns = new ArrayList<>();
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, listColumns);
            plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> ((AbstractListPlugin) p).beforeCreateListColumns(args));
            listColumns.forEach(c -> log("column: " + c));
        }
        List<QFilter> filters = new ArrayList<>();
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().all());
        }
        filters.addAll(panelFilters);
        for (Object c : controls.values()) {
            if (c instanceof BillList && ((BillList) c).getQueryFilterParameter() != null) {
                filters.addAll(((BillList) c).getQueryFilterParameter().getQFilters());
            }
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        shown = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.rows(getBillFormId())) {
            if (QFilter.testAll(e.getQFilters().toArray(new QFilter[0]), row)) {
                shown.add(row);
                ids.add(row.getPkValue());
            }
        }
        log("list: " + e.getQFilters() + " rows " + ids);
        packageData();
        if (!def.section("fields").isEmpty()) {
            showColumns(e.getQFilters());
        }
    }

    /** Shows the list's columns (its fields) of each row, as its data provider reads them. */
    private void showColumns(List<QFilter> filters) {
        if (provider == null) {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
                }
            }
            provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        }
        List<String> columns = new ArrayList<>(List.of("id"));
        columns.addAll(def.section("fields").keySet());
        listColumns.stream().map(ListColumn::getListFieldKey).filter(k -> !columns.contains(k)).forEach(columns::add);
        provider.init(getBillFormId(), columns, filters);
        for (DynamicObject row : provider.getData(0, Integer.MAX_VALUE)) {
            log("row: " + row.values());
        }
    }

    /** The plug-ins may change the cells of the rows shown; the cells they change are seen. */
    private void packageData() {
        DynamicObjectCollection page = new DynamicObjectCollection(def.entityType(), null);
        shown.forEach(row -> page.add(row.copy()));
        BeforePackageDataEvent e = new BeforePackageDataEvent(this, page);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforePackageData(e);
            }
        }
        for (int i = 0; i < page.size(); i++) {
            for (Map.Entry<String, Object> cell : page.get(i).values().entrySet()) {
                if (!(cell.getValue() instanceof DynamicObjectCollection) && !Objects.equals(cell.getValue(), shown.get(i).values().get(cell.getKey()))) {
                    log("cell: " + cell.getKey() + "[" + i + "] = " + cell.getValue());
                }
            }
        }
    }

    /** The values a person chose in the filter panel, field -> value. */
    public void setPanelFilters(Map<String, Object> values) {
        panelFilters.clear();
        values.forEach((field, value) -> panelFilters.add(new QFilter(field, "=", value)));
    }

    /** OK on a list opened from a parent: the selected rows go back as {id, value: number} to the parent page. */
    private void returnSelectedRows() {
        if (parameter.getCloseCallBack() == null) {
            return;
        }
        List<Object> rows = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            Map<String, Object> arg = new LinkedHashMap<>();
            arg.put("id", row.getPrimaryKeyValue());
            DynamicObject data = Store.find(getBillFormId(), row.getPrimaryKeyValue());
            arg.put("value", data == null ? null : data.get("number"));
            rows.add(arg);
        }
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("p", new ArrayList<>(List.of(new CallParameter(rows.toArray()))));
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("pageId", parameter.getParentPageId());
        page.put("actions", new ArrayList<>(List.of(call)));
        getClientProxy().addAction("sendDynamicFormAction", new ArrayList<>(List.of(page)));
    }

    public List<DynamicObject> shownRows() {
        return shown;
    }

    public void select(List<Object> pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(Store.convert(pk, null)));
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected void prepare(FormOperate operate) {
        operate.setListSelectedData(selectedRows);
    }

    /** Status operations run on the selected bills, "new", "modify" and "view" open them; others as on a form. */
    @Override
    protected void doOperation(FormOperate operate, OperationResult result) {
        if (OperationServiceHelper.STATUS.containsKey(operate.getType())) {
            OperationResult done = OperationServiceHelper.executeOperate(operate.getType(), getBillFormId(),
                selectedRows.getPrimaryKeyValues(), operate.getOption());
            result.setSuccess(done.isSuccess());
            result.getSuccessPkIds().addAll(done.getSuccessPkIds());
            log((done.isSuccess() ? "success: " : "error: ") + operate.getOperateKey());
            return;
        }
        if ("new".equals(operate.getType())) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setStatus(OperationStatus.ADDNEW);
            showForm(bill);
            return;
        }
        if (!"modify".equals(operate.getType()) && !"view".equals(operate.getType())) {
            super.doOperation(operate, result);
            return;
        }
        for (ListSelectedRow row : selectedRows) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(row.getPrimaryKeyValue());
            bill.setStatus("view".equals(operate.getType()) ? OperationStatus.VIEW : OperationStatus.EDIT);
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).beforeShowBill(new BeforeShowBillFormEvent(this, bill));
                }
            }
            showForm(bill);
        }
    }
}
