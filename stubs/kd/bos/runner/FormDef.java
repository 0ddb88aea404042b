// Stand-in for the host platform: a form definition read from src/main/resources/forms/<form id>.json.
package kd.bos.runner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.QtyProp;

public class FormDef {
    private static final Map<String, FormDef> FORMS = new HashMap<>();
    static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public final String formId;
    public final JSONObject json;
    private MainEntityType type;

    private FormDef(String formId, JSONObject json) {
        this.formId = formId;
        this.json = json;
    }

    /** The definition of the form, or null when there is none. */
    public static FormDef get(String formId) {
        if (formId == null) {
            return null;
        }
        if (!FORMS.containsKey(formId)) {
            try (InputStream in = FormDef.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
                FORMS.put(formId, in == null ? null : new FormDef(formId, withBase(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)))));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return FORMS.get(formId);
    }

    /** A form written as {"base": other form id, ...} has the other's definition, its own keys and sections added over it. */
    private static JSONObject withBase(JSONObject own) {
        FormDef base = get(own.getString("base"));
        if (base == null) {
            return own;
        }
        JSONObject merged = (JSONObject) base.json.clone();
        merged.remove("entity");
        for (String key : own.keySet()) {
            Object v = own.get(key);
            if (v instanceof JSONObject && merged.get(key) instanceof JSONObject) {
                JSONObject section = (JSONObject) merged.getJSONObject(key).clone();
                section.putAll((JSONObject) v);
                v = section;
            }
            merged.put(key, v);
        }
        return merged;
    }

    public String entity() {
        return json.getString("entity") == null ? formId : json.getString("entity");
    }

    public String type() {
        return json.getString("type") == null ? "bill" : json.getString("type");
    }

    public JSONObject section(String name) {
        return json.getJSONObject(name) == null ? new JSONObject() : json.getJSONObject(name);
    }

    public List<String> plugins() {
        return json.getJSONArray("plugins") == null ? new ArrayList<>() : json.getJSONArray("plugins").toJavaList(String.class);
    }

    /** The entity type of this form's entity, or of the bill a list shows (a picker list names it only when shown). */
    public MainEntityType entityType() {
        if ("list".equals(type()) && json.getString("billFormId") != null) {
            return entityType(json.getString("billFormId"));
        }
        if (type == null) {
            type = new MainEntityType(entity());
            type.addProperty(new LongProp("id"));
            addFields(type, section("fields"));
            JSONObject captions = section("captions");
            for (EntityType t : type.getAllEntities().values()) {
                for (IDataEntityProperty p : t.getProperties()) {
                    if (captions.containsKey(p.getName())) {
                        ((DynamicProperty) p).setDisplayName(new LocaleString(captions.getString(p.getName())));
                    }
                }
            }
        }
        return type;
    }

    /** The type of an entity: from the form that defines it, else from its rows in the store. */
    public static MainEntityType entityType(String entityName) {
        MainEntityType known = TYPES.get(entityName);
        if (known != null) {
            return known;
        }
        FormDef def = get(entityName);
        if (def == null || !"list".equals(def.type()) && !entityName.equals(def.entity())) {
            def = null;
            for (String id : formIds()) {
                FormDef other = get(id);
                if (!"list".equals(other.type()) && entityName.equals(other.entity())) {
                    def = other;
                    break;
                }
            }
        }
        MainEntityType type = def != null && !"list".equals(def.type()) ? def.entityType() : Store.inferType(entityName);
        TYPES.put(entityName, type);
        return type;
    }

    /** The ids of the forms defined in every forms/ folder on the class path (main and test). */
    private static List<String> formIds() {
        List<String> ids = new ArrayList<>();
        try {
            for (URL dir : Collections.list(FormDef.class.getClassLoader().getResources("forms"))) {
                File[] files = new File(dir.getPath()).listFiles();
                for (File f : files == null ? new File[0] : files) {
                    ids.add(f.getName().replace(".json", ""));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }

    private static void addFields(EntityType type, JSONObject fields) {
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            if (f.getValue() instanceof JSONObject) {
                EntryType entry = new EntryType(f.getKey());
                entry.addProperty(new LongProp("id"));
                entry.addProperty(new IntegerProp("seq"));
                addFields(entry, (JSONObject) f.getValue());
                type.addProperty(new EntryProp(f.getKey(), entry));
            } else {
                type.addProperty(property(f.getKey(), f.getValue().toString()));
            }
        }
    }

    /** The default of a field, written after "=" in its kind: "combo=A"; an entry's field is found in its entry. */
    public Object defaultValue(String field) {
        Object kind = kind(section("fields"), field);
        return kind instanceof String && ((String) kind).contains("=") ? ((String) kind).split("=", 2)[1] : null;
    }

    private static Object kind(JSONObject fields, String field) {
        Object kind = fields.get(field);
        for (Object entry : fields.values()) {
            kind = kind == null && entry instanceof JSONObject ? kind((JSONObject) entry, field) : kind;
        }
        return kind;
    }

    static DynamicProperty property(String name, String kind) {
        String[] parts = kind.split("=")[0].split(":");
        switch (parts[0]) {
            case "basedata":
                return new BasedataProp(name, parts[1]);
            case "mulbasedata":
                return new MulBasedataProp(name, parts[1]);
            case "mainorg":
                return new MainOrgProp(name, parts[1]);
            case "decimal":
                return new DecimalProp(name);
            case "qty":
                return new QtyProp(name);
            case "integer":
                return new IntegerProp(name);
            case "long":
                return new LongProp(name);
            case "date":
                return new DynamicProperty(name, Date.class);
            case "boolean":
                return new DynamicProperty(name, Boolean.class);
            default:
                return new DynamicProperty(name, String.class);
        }
    }

    /** The kind of field a JSON value is stored in. */
    static String kind(Object jsonValue) {
        if (jsonValue instanceof Boolean) {
            return "boolean";
        }
        if (jsonValue instanceof BigDecimal) {
            return "decimal";
        }
        if (jsonValue instanceof String && ((String) jsonValue).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return "date";
        }
        return jsonValue instanceof Number ? "long" : "text";
    }
}
