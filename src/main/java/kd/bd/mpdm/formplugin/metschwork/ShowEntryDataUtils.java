package kd.bd.mpdm.formplugin.metschwork;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

/**
 * Only static methods, and no state is kept between calls.
 */
public class ShowEntryDataUtils {
 public static DataSet getDataByEntityNameAndFilters(String entityName , List<QFilter>qfilters){
    return null; 
 }
 public static void showEntryData(IDataModel model,String entityName,String[] fieldNames,DataSet dataset) {
 }
}
