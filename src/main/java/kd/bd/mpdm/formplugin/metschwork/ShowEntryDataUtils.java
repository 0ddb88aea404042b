/*
 * Static helpers that query an entity's header fields and copy each returned row into a new entry
 * row of a form model.
 */
package kd.bd.mpdm.formplugin.metschwork;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ShowEntryDataUtils {
 public static DataSet getDataByEntityNameAndFilters(String entityName , List<QFilter>qfilters){
    // 表头字段（不含分录）
    List<String> fields = new ArrayList<>();
    // Entry properties are skipped, so only header fields are selected; for example, properties
    // billno, org and an entry give the select list "billno,org". No order is given.
    for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
        if (!(property instanceof EntryProp)) {
            fields.add(property.getName());
        }
    }
    return QueryServiceHelper.queryDataSet(ShowEntryDataUtils.class.getName(), entityName, String.join(",", fields),
            qfilters.toArray(new QFilter[0]), null);
 }
 public static void showEntryData(IDataModel model,String entryName,String[] fieldNames,DataSet dataset) {
    // 每行数据新增一行分录
    for (Row row : dataset) {
        // Each dataset row appends one entry row; each listed name must be both a dataset column
        // and a field of that entry.
        int index = model.createNewEntryRow(entryName);
        for (String fieldName : fieldNames) {
            model.setValue(fieldName, row.get(fieldName), index);
        }
    }
 }
}
