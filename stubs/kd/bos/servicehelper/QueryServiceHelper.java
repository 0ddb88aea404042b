// Stand-in for the host platform: queries of flat rows over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    /** One flat row per matching row, or per matching entry row when a field or filter names an entry. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String[] fields = selectFields.split(",");
        String entry = entryNamed(type, selectFields + "," + names(filters));
        List<DynamicObject> matched = new ArrayList<>();
        for (DynamicObject row : Store.rows(entity)) {
            for (DynamicObject joined : entry == null ? List.of(row) : perEntryRow(row, entry)) {
                if (QFilter.testAll(filters, joined)) {
                    matched.add(joined);
                }
            }
        }
        sort(matched, orderBy);
        DynamicObjectType flat = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(flat, null);
        for (DynamicObject row : matched) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject out = new DynamicObject(flat);
            for (String field : fields) {
                String[] asName = field.trim().split("(?i)\\s+as\\s+|\\s+");
                String path = asName[0].trim();
                Object v = value(row, path);
                out.set(asName.length > 1 ? asName[1].trim() : path, v);
            }
            result.add(out);
        }
        return result;
    }

    private static Object value(DynamicObject row, String path) {
        List<Object> found = new ArrayList<>();
        QFilter.values(row, path, found);
        Object v = found.isEmpty() ? null : found.get(0);
        // an entry named alone gives its joined row's id
        v = v instanceof DynamicObjectCollection && !((DynamicObjectCollection) v).isEmpty() ? ((DynamicObjectCollection) v).get(0) : v;
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static String names(QFilter[] filters) {
        StringBuilder s = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                s.append(',').append(f.getProperty());
            }
        }
        return s.toString();
    }

    private static String entryNamed(MainEntityType type, String paths) {
        for (String p : paths.split(",")) {
            String head = p.trim().split("\\.")[0];
            IDataEntityProperty prop = type.getProperty(head);
            if (prop instanceof EntryProp) {
                return head;
            }
        }
        return null;
    }

    private static List<DynamicObject> perEntryRow(DynamicObject row, String entry) {
        List<DynamicObject> joined = new ArrayList<>();
        for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
            DynamicObject one = row.copy();
            DynamicObjectCollection single = one.getDynamicObjectCollection(entry);
            single.clear();
            single.add(entryRow);
            joined.add(one);
        }
        return joined;
    }

    static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = Comparator.comparing(r -> String.valueOf(value(r, words[0])), QueryServiceHelper::naturally);
            c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }

    private static int naturally(String a, String b) {
        try {
            return new java.math.BigDecimal(a).compareTo(new java.math.BigDecimal(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, Object pk) {
        return Store.find(entity, pk) != null;
    }

    /**
     * The algoKey argument is ignored here, while the platform uses it to label the query it runs.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return new DataSet(new ArrayList<>(query(entity, selectFields, filters, orderBy, top)));
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy, top)) {
            pks.add(row.get("id"));
        }
        return pks;
    }
}
