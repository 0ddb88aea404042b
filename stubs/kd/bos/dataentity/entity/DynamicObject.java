// Stand-in for the host platform: a property bag typed by a DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.runner.Store;

public class DynamicObject {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        // Names stored through set() count here as well as the type's properties; the platform's
        // check looks only at the properties of the type.
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    /** The id; a new object of a typed entity has none yet and reads 0. */
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null && type.getProperty("id") instanceof DynamicProperty ? ((DynamicProperty) type.getProperty("id")).getDefaultValue() : id;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The value of the type's property at this place. */
    public Object get(int ordinal) {
        return get(type.getProperties().get(ordinal).getName());
    }

    /** A name may be a path "a.b" through base data, or "x_id" for the id of base data x. */
    public Object get(String name) {
        if (values.containsKey(name) || type.getProperty(name) != null) {
            return own(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            return "id".equals(rest) ? head : null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            // an empty base-data field has id 0
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue()
                : ref == null && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp ? (Object) 0L : ref;
        }
        // Any other name reads null here, whereas the platform throws for a property its type does
        // not declare.
        return null;
    }

    private Object own(String name) {
        Object v = values.get(name);
        IDataEntityProperty prop = type.getProperty(name);
        if (prop instanceof EntryProp && !(v instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) prop).getItemType(), this);
            values.put(name, rows);
            return rows;
        }
        if (prop instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            DynamicObject ref = Store.find(((BasedataProp) prop).getBaseEntityId(), v);
            values.put(name, ref);
            return ref;
        }
        if (v == null && prop instanceof DynamicProperty) {
            return ((DynamicProperty) prop).getDefaultValue();
        }
        return v;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.parent = this;
            }
        }
        // Any name is stored here, whether the type declares it or not; the platform throws for a
        // property its type lacks.
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) Store.convert(get(name), Date.class);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        // A name that holds no collection gets a new empty one, stored under that name, even when
        // the type has no such entry; the platform throws for an unknown property instead.
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
        values.put(name, rows);
        return rows;
    }

    public static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    /** A copy whose entries are copied too; base data values are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        copy.state.setFromDatabase(state.getFromDatabase());
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), copy);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject r = row.copy();
                    r.parent = copy;
                    rows.add(r);
                }
                v = rows;
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }

    @Override
    public String toString() {
        Object shown = values.get("number");
        if (shown == null && values.get("id") == null && values.containsKey("fbasedataid")) {
            return String.valueOf(values.get("fbasedataid"));
        }
        return String.valueOf(shown != null && !(shown instanceof DynamicObject) ? shown : getPkValue());
    }
}
