// Stand-in for the host platform: the data of an open form; changes fire the plug-ins' events.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Store;

public class AbstractFormDataModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean changed;
    /** The header and rows whose fields were set; a field's change mark counts until it is cleared. */
    private final List<DynamicObject> marked = new ArrayList<>();
    private final Map<String, Object> contextVariables = new HashMap<>();

    public AbstractFormDataModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.data = new DynamicObject(type);
    }

    @Override
    public Object getValue(String key) {
        String entry = type.entryOf(key);
        return getValue(key, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    /** The header, or the entry row, that holds the field. */
    private DynamicObject target(String key, int row) {
        String bare = key.endsWith("_id") && type.findProperty(key) == null ? key.substring(0, key.length() - 3) : key;
        String entry = type.entryOf(bare);
        return entry == null ? data : getEntryRowEntity(entry, row);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = type.entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty prop = type.findProperty(key);
        DynamicObject target = target(key, row);
        if (prop == null || target == null) {
            return;
        }
        Object old = target.get(key);
        Object v = value;
        if (prop instanceof BasedataProp) {
            v = value == null || value instanceof DynamicObject || !(value instanceof String && !((String) value).matches("-?\\d+")) && DynamicObject.toLong(value) == 0L
                ? value : Store.find(((BasedataProp) prop).getBaseEntityId(), value);
        } else if (value != null) {
            v = Store.convert(value, prop.getPropertyType());
        }
        target.set(key, v);
        boolean same = old instanceof java.math.BigDecimal && v instanceof java.math.BigDecimal
            ? ((java.math.BigDecimal) old).compareTo((java.math.BigDecimal) v) == 0 : Store.samePk(old, v);
        // an empty text field reads "": null written to it changes nothing
        same = same || v == null && "".equals(old);
        if (same || old == null && v != null && v.equals(((DynamicProperty) prop).getDefaultValue())) {
            return;
        }
        target.getDataEntityState().setBizChanged(prop.getOrdinal(), true);
        marked.add(target);
        view.log("value: " + key + (row >= 0 && type.entryOf(key) != null ? "[" + row + "]" : "") + " = " + v);
        if (initDepth == 0) {
            ChangeData change = new ChangeData(row, target, old, v);
            for (AbstractFormPlugin p : view.plugins()) {
                p.propertyChanged(new PropertyChangedArgs(prop, new ChangeData[] {change}));
            }
        }
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The flag is ignored here and the same object comes back; on the platform it decides whether
     * entry rows are loaded into the returned data.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    /** The rows of an entry; a sub-entry's are those of its parent's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = type.entryOf(entryKey);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parents = getEntryEntity(parent);
        int row = getEntryCurrentRowIndex(parent);
        return row >= 0 && row < parents.size() ? parents.get(row).getDynamicObjectCollection(entryKey)
            : new DynamicObjectCollection(((EntryProp) type.findProperty(entryKey)).getItemType(), null);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        int row = currentRows.getOrDefault(entryKey, 0);
        return size == 0 ? -1 : Math.min(row, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            setDefaults(rows.addNew());
            indexes[i] = rows.size() - 1;
        }
        afterAdd(entryKey, indexes);
        return indexes;
    }

    /** Adds one row per row of values, each value set on the field of its position. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        if (values.getRows().isEmpty()) {
            return new int[0];
        }
        int[] rows = batchCreateNewEntryRow(entryKey, values.getRows().size());
        for (int i = 0; i < rows.length; i++) {
            for (int f = 0; f < values.getFields().size(); f++) {
                setValue(values.getFields().get(f), values.getRows().get(i)[f], rows[i]);
            }
        }
        return rows;
    }

    /** Inserts a row before the given one; in a tree grid, a child of it after its last descendant. */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject added = rows.addNew();
        setDefaults(added);
        rows.remove(rows.size() - 1);
        if (view.getControl(entryKey) instanceof TreeEntryGrid && row >= 0 && row < rows.size()) {
            DynamicObject parent = rows.get(row);
            if (DynamicObject.toLong(parent.getPkValue()) == 0L) {
                parent.set("id", ID.genLongId());
            }
            added.set("pid", parent.getPkValue());
            Set<Long> tree = new HashSet<>();
            tree.add(DynamicObject.toLong(parent.getPkValue()));
            row++;
            while (row < rows.size() && tree.contains(rows.get(row).getLong("pid"))) {
                tree.add(rows.get(row++).getLong("id"));
                tree.remove(0L);
            }
        }
        rows.add(row, added);
        renumber(rows);
        afterAdd(entryKey, new int[] {row});
        return row;
    }

    private void afterAdd(String entryKey, int[] indexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<RowDataEntity> added = new ArrayList<>();
        String parent = type.entryOf(entryKey);
        for (int i : indexes) {
            added.add(new RowDataEntity(i, rows.get(i), parent == null ? -1 : getEntryCurrentRowIndex(parent)));
        }
        setEntryCurrentRowIndex(entryKey, indexes[indexes.length - 1]);
        changed = true;
        view.log("rows added: " + entryKey + " " + Arrays.toString(indexes));
        for (AbstractFormPlugin p : view.plugins()) {
            p.afterAddRow(new AfterAddRowEventArgs((EntryProp) type.findProperty(entryKey), added.toArray(new RowDataEntity[0])));
        }
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        renumber(entry);
        changed = true;
        view.log("rows deleted: " + entryKey + " " + Arrays.toString(sorted));
        for (AbstractFormPlugin p : view.plugins()) {
            p.afterDeleteRow(new AfterDeleteRowEventArgs((EntryProp) type.findProperty(entryKey)));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        if (!getEntryEntity(entryKey).isEmpty()) {
            getEntryEntity(entryKey).clear();
            changed = true;
            view.log("rows deleted: " + entryKey + " all");
        }
    }

    /** Drops the entry rows in which no field holds a value. */
    @Override
    public void clearNoDataRow() {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = getEntryEntity(p.getName());
                if (rows.removeIf(AbstractFormDataModel::noData)) {
                    renumber(rows);
                    view.log("rows deleted: " + p.getName() + " without data");
                }
            }
        }
    }

    private static boolean noData(DynamicObject row) {
        for (Map.Entry<String, Object> v : row.values().entrySet()) {
            Object value = v.getValue();
            boolean empty = value == null || "".equals(value) || Boolean.FALSE.equals(value)
                || value instanceof Number && new java.math.BigDecimal(value.toString()).signum() == 0
                || value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty();
            if (!"seq".equals(v.getKey()) && !"id".equals(v.getKey()) && !empty) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void forceClearNoDataRow() {
        clearNoDataRow();
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
        marked.clear();
    }

    @Override
    public boolean getDataChanged() {
        return changed || marked.stream().anyMatch(o -> o.getDataEntityState().isBizChanged());
    }

    @Override
    public void createNewData() {
        setDataEntity(new DynamicObject(type));
        setDefaults(data);
        setDataChanged(false);
    }

    /** Sets the defaults of its definition on a new header or entry row. */
    private void setDefaults(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object def = view.def().defaultValue(p.getName());
            if (def != null) {
                obj.set(p.getName(), p instanceof BasedataProp ? Store.find(((BasedataProp) p).getBaseEntityId(), def) : Store.convert(def, p.getPropertyType()));
            }
        }
    }

    /**
     * Nothing in this class writes to the map, so every name gives null here; the platform returns
     * what was put under that name.
     */
    public Object getContextVariable(String name) {
        return contextVariables.get(name);
    }
}
