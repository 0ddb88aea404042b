// Stand-in for the host platform: reads a list's rows: the list's columns of the bill rows its filters let through.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class ListDataProvider {
    private String entityId;
    private List<String> columns;
    private List<QFilter> filters;

    void init(String entityId, List<String> columns, List<QFilter> filters) {
        this.entityId = entityId;
        this.columns = columns;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectType type = new DynamicObjectType(entityId);
        for (String column : columns) {
            IDataEntityProperty p = EntityMetadataCache.getDataEntityType(entityId).getProperty(column);
            type.addProperty(new DynamicProperty(column, p.getPropertyType()));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        int matched = 0;
        for (DynamicObject row : Store.rows(entityId)) {
            if (QFilter.testAll(filters.toArray(new QFilter[0]), row) && matched++ >= start && rows.size() < limit) {
                DynamicObject out = new DynamicObject(type);
                columns.forEach(c -> out.set(c, row.get(c)));
                rows.add(out);
            }
        }
        return rows;
    }
}
