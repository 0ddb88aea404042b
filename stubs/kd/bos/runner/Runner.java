// Stand-in for the host platform: the runner. It opens a form with its plug-ins, plays the steps a
// person takes from a JSON script, and prints after each step what that person would see.
package kd.bos.runner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Runner {
    private FormView view;
    private int seen;
    private boolean refused;

    private Runner(FormView view) {
        this.view = view;
    }

    /**
     * Loads the script's data and opens its form:
     * {"data": file or {entity: [rows]}, "form": id, "status": NEW|EDIT|VIEW, "pk": id, "params": {..}}.
     */
    public static Runner open(String script) {
        JSONObject s = JSON.parseObject(script, Feature.OrderedField);
        Store.clear();
        Object data = s.get("data");
        if (data instanceof String) {
            Store.load(read((String) data));
        } else if (data != null) {
            Store.load(((JSONObject) data).toJSONString());
        }
        return openForm(s);
    }

    /** Opens the script's form; a "parent" script is opened and played first (its page cache holding
     * "cache"), and the form is its child. */
    private static Runner openForm(JSONObject s) {
        FormDef def = FormDef.get(s.getString("form"));
        FormShowParameter p = def != null && "list".equals(def.type()) ? new ListShowParameter() : new BillShowParameter();
        p.setFormId(s.getString("form"));
        if (p instanceof ListShowParameter) {
            ((ListShowParameter) p).setBillFormId(def.json.getString("billFormId"));
        } else {
            ((BillShowParameter) p).setPkId(s.get("pk"));
        }
        p.setStatus(OperationStatus.valueOf(s.getString("status") == null ? (s.get("pk") == null ? "ADDNEW" : "EDIT")
            : s.getString("status").replace("NEW", "ADDNEW").replace("ADDADDNEW", "ADDNEW")));
        p.setCaption(s.getString("caption"));
        if (s.getJSONObject("params") != null) {
            p.setCustomParams(s.getJSONObject("params"));
        }
        if (s.getString("openedBy") != null) {
            CloseCallBack cb = new CloseCallBack(null, s.getString("openedBy"));
            cb.setControlKey(s.getString("openedBy"));
            p.setCloseCallBack(cb);
        }
        if (s.getJSONObject("parent") != null) {
            Runner parent = openForm(s.getJSONObject("parent"));
            JSONArray steps = s.getJSONObject("parent").getJSONArray("steps");
            for (Object step : steps == null ? new JSONArray() : steps) {
                parent.step(JSON.toJSONString(step));
            }
            JSONObject cache = s.getJSONObject("parent").getJSONObject("cache");
            if (cache != null) {
                cache.forEach((k, v) -> parent.view.getPageCache().put(k, String.valueOf(v)));
            }
            p.setParentPageId(parent.view.getPageId());
        }
        Runner runner = new Runner(FormView.create(p, new ArrayList<>()));
        runner.refused = !runner.view.open();
        return runner;
    }

    private static String read(String file) {
        try {
            return Files.readString(Path.of(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public FormView view() {
        return view;
    }

    public kd.bos.entity.datamodel.IDataModel model() {
        return view.getModel();
    }

    /** What the person saw since the last call. */
    public List<String> seen() {
        List<String> log = view.getLog();
        List<String> lines = new ArrayList<>(log.subList(seen, log.size()));
        seen = log.size();
        return lines;
    }

    /** Plays one step and gives back what the person saw; a business exception out of a plug-in reaches the
     * person as an error message, as the platform shows it. */
    public List<String> step(String json) {
        try {
            play(JSON.parseObject(json, Feature.OrderedField), json);
        } catch (KDBizException e) {
            view.log("error: " + e.getMessage());
        }
        return seen();
    }

    /** Plays one step of the script. */
    private void play(JSONObject step, String json) {
        // a form whose opening was refused is never shown: no step reaches it
        if (refused) {
            return;
        }
        int row = step.getIntValue("row");
        if (step.containsKey("set")) {
            Object value = step.get("value");
            if (postBack(step.getString("set"), value)) {
                view.getModel().setValue(step.getString("set"), value instanceof JSONObject ? Store.toObject(new kd.bos.entity.MainEntityType(""), (JSONObject) value) : value,
                    step.containsKey("row") ? row : -1);
            }
        } else if (step.containsKey("click")) {
            Control c = view.getControl(step.getString("click"));
            for (Object l : c.getListeners()) {
                if (l instanceof ClickListener) {
                    BeforeClickEvent before = new BeforeClickEvent(c);
                    ((ClickListener) l).beforeClick(before);
                    if (!before.isCancel()) {
                        ((ClickListener) l).click(new EventObject(c));
                    }
                }
            }
            if (view instanceof ListView) {
                ((ListView) view).sendActions();
            }
        } else if (step.containsKey("item")) {
            itemClick(step.getString("item"), step.getString("toolbar"));
        } else if (step.containsKey("op")) {
            OperateOption option = OperateOption.create();
            JSONObject vars = step.getJSONObject("option");
            (vars == null ? new JSONObject() : vars).forEach((k, v) -> option.setVariableValue(k, v.toString()));
            view.invokeOperation(step.getString("op"), option);
        } else if (step.containsKey("f7")) {
            String entry = view.getModel().getDataEntityType().entryOf(step.getString("f7"));
            f7(step.getString("f7"), step.containsKey("row") ? row : entry == null ? -1 : view.getModel().getEntryCurrentRowIndex(entry));
        } else if (step.containsKey("addRow")) {
            view.getModel().createNewEntryRow(step.getString("addRow"));
        } else if (step.containsKey("deleteRow")) {
            view.getModel().deleteEntryRow(step.getString("deleteRow"), row);
        } else if (step.containsKey("rowClick")) {
            EntryGrid grid = view.getControl(step.getString("rowClick"));
            view.getModel().setEntryCurrentRowIndex(step.getString("rowClick"), row);
            grid.selectRows(row);
            for (Object l : grid.getListeners()) {
                if (l instanceof RowClickEventListener) {
                    if (step.getBooleanValue("double")) {
                        ((RowClickEventListener) l).entryRowDoubleClick(new RowClickEvent(grid, row));
                    } else {
                        ((RowClickEventListener) l).entryRowClick(new RowClickEvent(grid, row));
                    }
                }
            }
        } else if (step.containsKey("link") && !(view instanceof ListView)) {
            String field = step.getString("link");
            Control grid = view.getControl(view.getModel().getDataEntityType().entryOf(field));
            for (Object l : grid.getListeners()) {
                if (l instanceof HyperLinkClickListener) {
                    ((HyperLinkClickListener) l).hyperLinkClick(new HyperLinkClickEvent(grid, field, row));
                }
            }
        } else if (step.containsKey("tab")) {
            Control tab = view.getControl(step.getString("tab"));
            for (Object l : tab.getListeners()) {
                if (l instanceof TabSelectListener) {
                    ((TabSelectListener) l).tabSelected(new TabSelectEvent(tab, step.getString("page")));
                }
            }
        } else if (step.containsKey("node")) {
            ((TreeView) view.getControl(step.getString("node"))).treeNodeClick(null, step.getString("id"));
        } else if (step.containsKey("expand")) {
            RefreshNodeEvent e = new RefreshNodeEvent(((ListView) view).getTreeModel(), step.getString("expand"));
            view.plugins().stream().filter(p -> p instanceof AbstractTreeListPlugin).forEach(p -> ((AbstractTreeListPlugin) p).refreshNode(e));
            view.log("children: " + e.getChildNodes());
        } else if (step.containsKey("search") && !step.containsKey("fields")) {
            for (AbstractFormPlugin p : view.plugins()) {
                if (p instanceof SearchEnterListener) {
                    ((SearchEnterListener) p).search(new SearchEnterEvent(view, step.getString("search")));
                }
            }
        } else if (step.containsKey("tree")) {
            view.log("tree: " + ((TreeView) view.getControl(step.getString("tree"))).getRoot());
        } else if (step.containsKey("openShown")) {
            // the host hands the shown form its custom parameters: each keeps its type, a list or map comes as JSON
            view.lastShown().getCustomParams().replaceAll((k, v) -> v instanceof Map || v instanceof Collection ? JSON.parse(JSON.toJSONString(v)) : v);
            FormView child = FormView.create(view.lastShown(), view.getLog());
            child.setParent(view);
            refused = !child.open();
            view = child;
        } else if (step.containsKey("search")) {
            Control box = view.getControl(step.getString("search"));
            Map<String, Object> group = Map.of("fieldName", step.getJSONArray("fields").toJavaList(String.class), "value", List.of(step.getString("value")));
            for (Object l : box.getListeners()) {
                ((SearchEnterListener) l).search(new SearchEnterEvent(box, List.of(group)));
            }
        } else if (step.containsKey("confirm")) {
            ConfirmCallBackListener c = view.lastConfirm();
            // OK on an OK/Cancel box reaches the plug-ins as Yes
            MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, c.getCallBackId(), MessageBoxResult.valueOf(step.getString("confirm").replace("OK", "Yes")),
                view.lastConfirmValue());
            for (AbstractFormPlugin p : view.plugins()) {
                if (c.getPlugin() == null || c.getPlugin() == p) {
                    p.confirmCallBack(e);
                }
            }
        } else if (step.containsKey("close")) {
            closeChild(step.get("close"));
        } else if (step.containsKey("select")) {
            ((ListView) view).select(step.getJSONArray("select"));
        } else if (step.containsKey("filterF7")) {
            ((ListView) view).filterF7(step.getString("filterF7"));
        } else if (step.get("filter") instanceof JSONObject) {
            ((ListView) view).setPanelFilters(step.getJSONObject("filter"));
            ((ListView) view).refresh();
        } else if (step.containsKey("import")) {
            importBills(step.getJSONArray("import"));
        } else if (step.containsKey("filter")) {
            for (AbstractFormPlugin p : view.plugins()) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterContainerSearchClick(new FilterContainerSearchClickArgs(view));
                }
            }
            ((ListView) view).refresh();
        } else if (step.containsKey("check")) {
            TreeView tree = view.getControl(step.getString("check"));
            if (tree.isMulti()) {
                tree.getTreeState().setCheckedNodeIds(step.getJSONArray("ids").toJavaList(String.class));
            }
        } else if (step.containsKey("progress")) {
            poll(view.getControl(step.getString("progress")));
        } else if (step.containsKey("link")) {
            link(step.getString("link"), row, step.get("entryPk"));
        } else if (step.containsKey("closeForm")) {
            view.close();
        } else {
            throw new IllegalArgumentException("unknown step " + json);
        }
    }

    /** One poll of a started progress bar: its listeners set the progress shown. */
    private void poll(ProgressBar bar) {
        if (!bar.isStarted()) {
            return;
        }
        // Polls come seconds apart: work started in the background before has had its time.
        ThreadPools.awaitStarted(5);
        ProgressEvent e = new ProgressEvent(bar);
        e.setProgress(bar.getProgress());
        for (Object l : bar.getListeners()) {
            ((ProgresssListener) l).onProgress(e);
        }
        if (e.getProgress() != bar.getProgress() || e.getText() != null && !e.getText().isEmpty()) {
            bar.setProgress(e.getProgress());
            view.log("progress: " + bar.getKey() + " " + e.getProgress() + "%" + (e.getText() == null || e.getText().isEmpty() ? "" : " " + e.getText()));
        }
    }

    /** A hyperlink in a shown list row: the list plug-ins may cancel it, else the list opens the row's bill. */
    private void link(String field, int row, Object entryPk) {
        ListView list = (ListView) view;
        BillList grid = null;
        for (Object c : view.def().section("controls").keySet()) {
            grid = view.getControl(c.toString()) instanceof BillList ? view.getControl(c.toString()) : grid;
        }
        ListSelectedRow selected = new ListSelectedRow(list.shownRows().get(row).getPkValue());
        selected.setEntryPrimaryKeyValue(entryPk == null ? null : DynamicObject.toLong(entryPk));
        grid.setCurrentSelectedRowInfo(selected);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(grid, field, row, selected));
        for (AbstractFormPlugin p : view.plugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(list.getBillFormId());
            bill.setPkId(selected.getPrimaryKeyValue());
            view.showForm(bill);
        }
    }

    /** A typed value reaches the model unless a plug-in refuses it. */
    private boolean postBack(String field, Object value) {
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(view.getControl(field), value);
        for (AbstractFormPlugin p : view.plugins()) {
            p.beforeFieldPostBack(e);
        }
        if (e.isCancel()) {
            view.log("cancel: set " + field);
        }
        return !e.isCancel();
    }

    private void itemClick(String itemKey, String toolbarKey) {
        for (Object c : view.def().section("controls").keySet().toArray()) {
            Control bar = view.getControl(c.toString());
            if (toolbarKey != null && !toolbarKey.equals(c) || bar == null) {
                continue;
            }
            List<Object> listeners = new ArrayList<>(bar.getListeners());
            if (view instanceof ListView && bar instanceof Toolbar) {
                // the plug-ins of a list hear the items of its toolbars
                view.plugins().stream().filter(p -> p instanceof AbstractListPlugin && !listeners.contains(p)).forEach(listeners::add);
            }
            for (Object l : listeners) {
                if (l instanceof ItemClickListener) {
                    BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey, itemKey);
                    ((ItemClickListener) l).beforeItemClick(before);
                    if (!before.isCancel()) {
                        ((ItemClickListener) l).itemClick(new ItemClickEvent(bar, itemKey, itemKey));
                    }
                }
            }
        }
    }

    /** Opens the field's picker: the plug-ins filter or cancel it; it shows the rows the filters let through. */
    private void f7(String field, int row) {
        Control edit = view.getControl(field);
        BasedataProp prop = (BasedataProp) view.getModel().getProperty(field);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(prop.getBaseEntityId());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, row, p);
        for (Object l : edit.getListeners()) {
            if (l instanceof BeforeF7SelectListener && !e.isCancel()) {
                ((BeforeF7SelectListener) l).beforeF7Select(e);
            }
        }
        if (e.isCancel()) {
            view.log("cancel: picker " + field);
            return;
        }
        List<QFilter> filters = p.getListFilterParameter().all();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : Store.rows(prop.getBaseEntityId())) {
            if (QFilter.testAll(filters.toArray(new QFilter[0]), r)) {
                ids.add(r.getPkValue());
            }
        }
        view.log("picker: " + prop.getBaseEntityId() + " " + filters + " rows " + ids
            + (p.getCustPlugins().isEmpty() ? "" : " plugins " + p.getCustPlugins() + " " + new java.util.TreeMap<>(p.getCustomParams())));
    }

    /** Imports bills into the form as the platform's import does: each one checked, filled in and saved. */
    private void importBills(JSONArray bills) {
        List<Map<String, Object>> source = new ArrayList<>();
        bills.forEach(b -> source.add((JSONObject) b));
        InitImportDataEventArgs init = new InitImportDataEventArgs(view.getModel(), source, new HashMap<>());
        view.plugins().forEach(p -> p.initImportData(init));
        for (Map<String, Object> bill : source) {
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view.getModel(), bill);
            view.plugins().forEach(p -> p.beforeImportData(before));
            if (before.isCancel()) {
                view.log("import refused: " + before.getCancelMessage());
                continue;
            }
            DynamicObject data = Store.toObject(view.getModel().getDataEntityType(), new JSONObject(bill));
            ((AbstractFormDataModel) view.getModel()).setDataEntity(data);
            if (before.isFireAfterImportData()) {
                view.plugins().forEach(p -> p.afterImportData(new ImportDataEventArgs(view.getModel(), bill)));
            }
            SaveServiceHelper.save(new DynamicObject[] {data});
            view.log("imported: " + (data.getString("billno") == null ? data.getPkValue() : data.getString("billno")));
        }
    }

    /** Closes the last form shown, handing back data: an array gives selected list rows, else the value. */
    private void closeChild(Object data) {
        FormShowParameter child = view.lastShown();
        CloseCallBack cb = child.getCloseCallBack();
        Object returned = data;
        if (data instanceof JSONArray) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object pk : (JSONArray) data) {
                // {"pk": bill, "entry": entry row} selects an entry row of a bill
                ListSelectedRow selected = new ListSelectedRow(pk instanceof JSONObject ? ((JSONObject) pk).get("pk") : pk);
                selected.setEntryPrimaryKeyValue(pk instanceof JSONObject ? ((JSONObject) pk).getLong("entry") : null);
                DynamicObject bill = child instanceof ListShowParameter
                    ? Store.find(((ListShowParameter) child).getBillFormId(), selected.getPrimaryKeyValue()) : null;
                selected.setBillNo(bill != null && bill.containsProperty("billno") ? bill.getString("billno") : null);
                rows.add(selected);
            }
            returned = rows;
        } else if (data instanceof JSONObject && ((JSONObject) data).values().stream().anyMatch(v -> v instanceof JSONObject)) {
            // a map of rows (e.g. compared entries) comes back as a map of DynamicObjects
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) data).forEach((k, v) -> map.put(k, v instanceof JSONObject ? Store.toObject(new kd.bos.entity.MainEntityType(""), (JSONObject) v) : v));
            returned = map;
        }
        if (!child.getCustPlugins().isEmpty()) {
            // The opener's plug-ins on the form see it close with the rows chosen and may hand back other data.
            FormView shown = FormView.create(child, new ArrayList<>());
            shown.setParent(view);
            shown.open();
            if (shown instanceof ListView && returned instanceof ListSelectedRowCollection) {
                ((ListView) shown).getSelectedRows().addAll((ListSelectedRowCollection) returned);
            }
            shown.returnDataToParent(returned);
            shown.close();
            returned = shown.getReturnData();
        }
        if (cb == null) {
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(view, cb.getActionId(), returned);
        for (AbstractFormPlugin p : view.plugins()) {
            if (!(cb.getPlugin() instanceof AbstractFormPlugin) || cb.getPlugin() == p) {
                p.closedCallBack(e);
            }
        }
    }

    /** java kd.bos.runner.Runner script.json: plays the script and prints what the person sees. */
    public static void main(String[] args) {
        JSONObject script = JSON.parseObject(read(args[0]), Feature.OrderedField);
        Object data = script.get("data");
        if (data instanceof String && !Path.of((String) data).isAbsolute()) {
            Path dir = Path.of(args[0]).toAbsolutePath().getParent();
            script.put("data", dir.resolve((String) data).toString());
        }
        Runner runner = open(script.toJSONString());
        System.out.println("== open " + script.getString("form"));
        runner.seen().forEach(l -> System.out.println("  " + l));
        JSONArray steps = script.getJSONArray("steps");
        for (Object step : steps == null ? new JSONArray() : steps) {
            System.out.println("> " + JSON.toJSONString(step));
            runner.step(JSON.toJSONString(step)).forEach(l -> System.out.println("  " + l));
        }
    }

}
