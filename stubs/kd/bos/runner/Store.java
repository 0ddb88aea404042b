// Stand-in for the host platform: the in-memory database, entity name -> rows, filled from JSON.
package kd.bos.runner;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;

public class Store {
    /**
     * The rows exist only in these static maps for as long as the JVM runs, unless clear, remove
     * or put drops them, whereas the platform keeps rows in its database; RAW holds the loaded
     * JSON so that types can be inferred from it.
     */
    private static final Map<String, List<DynamicObject>> ROWS = new HashMap<>();
    private static final Map<String, JSONArray> RAW = new HashMap<>();

    public static void clear() {
        ROWS.clear();
        RAW.clear();
        FormDef.TYPES.clear();
    }

    /** Adds the rows of {"entity":[{row},...],...}. */
    public static void load(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : data.keySet()) {
            RAW.put(entity, data.getJSONArray(entity));
        }
        for (String entity : data.keySet()) {
            FormDef.TYPES.remove(entity);
            MainEntityType type = FormDef.entityType(entity);
            List<DynamicObject> rows = ROWS.computeIfAbsent(entity, k -> new ArrayList<>());
            for (Object row : data.getJSONArray(entity)) {
                rows.add(setFromDatabase(toObject(type, (JSONObject) row), true));
            }
        }
    }

    public static List<DynamicObject> rows(String entity) {
        return ROWS.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /** A copy of the row with this id, or null. */
    public static DynamicObject find(String entity, Object id) {
        for (DynamicObject row : rows(entity)) {
            if (samePk(row.getPkValue(), id)) {
                DynamicObject copy = row.copy();
                copy.getDataEntityState().setFromDatabase(true);
                return copy;
            }
        }
        return null;
    }

    public static boolean samePk(Object a, Object b) {
        return Objects.equals(key(a), key(b));
    }

    private static Object key(Object v) {
        if (v instanceof DynamicObject) {
            return key(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number || v instanceof String && ((String) v).matches("-?\\d+")) {
            return DynamicObject.toLong(v);
        }
        return v;
    }

    /** Writes a copy of the object over the row with its id, or adds it. */
    public static void put(DynamicObject obj) {
        List<DynamicObject> rows = rows(obj.getDataEntityType().getName());
        rows.removeIf(r -> samePk(r.getPkValue(), obj.getPkValue()));
        rows.add(obj.copy());
        setFromDatabase(obj, true);
        setFromDatabase(rows.get(rows.size() - 1), true);
    }

    /** Marks the object and its entry rows as read from the store, or not. */
    public static DynamicObject setFromDatabase(DynamicObject obj, boolean fromDatabase) {
        obj.getDataEntityState().setFromDatabase(fromDatabase);
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(row -> setFromDatabase(row, fromDatabase));
            }
        }
        return obj;
    }

    public static boolean remove(String entity, Object id) {
        return rows(entity).removeIf(r -> samePk(r.getPkValue(), id));
    }

    /** The type of an entity that no form defines, from the keys and values of its rows. */
    static MainEntityType inferType(String entity) {
        // The platform reads an entity's type from its metadata, but here the type is guessed from
        // the loaded rows. A key holding a JSON object becomes a DynamicObject property, and a key
        // holding an array of objects becomes an entry that gets a seq property. An id property is
        // added as a long when no row has one.
        MainEntityType type = new MainEntityType(entity);
        infer(type, RAW.getOrDefault(entity, new JSONArray()));
        if (type.getProperty("id") == null) {
            type.addProperty(new LongProp("id"));
        }
        return type;
    }

    private static void infer(EntityType type, JSONArray rows) {
        Map<String, JSONArray> entries = new HashMap<>();
        for (Object o : rows) {
            for (Map.Entry<String, Object> f : ((JSONObject) o).entrySet()) {
                Object v = f.getValue();
                if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
                    entries.computeIfAbsent(f.getKey(), k -> new JSONArray()).addAll((JSONArray) v);
                } else if (type.getProperty(f.getKey()) == null && v != null && !(v instanceof JSONArray)) {
                    type.addProperty(v instanceof JSONObject ? new DynamicProperty(f.getKey(), DynamicObject.class)
                        : FormDef.property(f.getKey(), FormDef.kind(v)));
                }
            }
        }
        for (Map.Entry<String, JSONArray> e : entries.entrySet()) {
            EntryType entry = new EntryType(e.getKey());
            infer(entry, e.getValue());
            if (entry.getProperty("seq") == null) {
                entry.addProperty(new IntegerProp("seq"));
            }
            type.addProperty(new EntryProp(e.getKey(), entry));
        }
    }

    /** A DynamicObject of the type from a JSON row: nested objects and entries follow their properties. */
    public static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> f : json.entrySet()) {
            IDataEntityProperty prop = type.getProperty(f.getKey());
            Object v = f.getValue();
            if (v instanceof JSONArray && prop instanceof EntryProp) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) prop).getItemType(), obj);
                int seq = 1;
                for (Object row : (JSONArray) v) {
                    DynamicObject r = toObject(rows.getDynamicObjectType(), (JSONObject) row);
                    if (r.values().get("seq") == null) {
                        r.set("seq", seq);
                    }
                    seq++;
                    rows.add(r);
                }
                obj.set(f.getKey(), rows);
            } else if (v instanceof JSONObject) {
                DynamicObjectType nested = prop instanceof BasedataProp ? ((BasedataProp) prop).getComplexType() : inferNested((JSONObject) v);
                obj.set(f.getKey(), toObject(nested, (JSONObject) v));
            } else {
                obj.set(f.getKey(), convert(v, prop == null ? null : prop.getPropertyType()));
            }
        }
        return obj;
    }

    private static DynamicObjectType inferNested(JSONObject json) {
        MainEntityType t = new MainEntityType("");
        JSONArray one = new JSONArray();
        one.add(json);
        infer(t, one);
        return t;
    }

    /** A JSON or typed-in value as the property's Java type. */
    public static Object convert(Object v, Class<?> type) {
        if (v == null || type == null || type == Object.class || type == DynamicObject.class) {
            return v instanceof Integer ? Long.valueOf((Integer) v) : v;
        }
        if (type == BigDecimal.class) {
            return "".equals(v) ? BigDecimal.ZERO : new BigDecimal(v.toString());
        }
        if (type == Long.class) {
            return DynamicObject.toLong(v);
        }
        if (type == Integer.class) {
            return (int) DynamicObject.toLong(v);
        }
        if (type == Boolean.class) {
            return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }
        if (type == Date.class && "".equals(v)) {
            return null;
        }
        if (type == Date.class && v instanceof String) {
            try {
                String s = (String) v;
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (type == String.class && !(v instanceof String)) {
            return v.toString();
        }
        return v;
    }
}
