/*
 * Runs one component-list query that returns entry rows together with their bill and order header
 * fields.
 */
package kd.bd.mpdm.business.movematerials;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询组件清单分录
 */
public class QueryStockHelper {

    /**
     * The aliases are the names callers read from each Row: stockbillno, stockid, stockseq and
     * materialid in the detail view, and the quantity fields in the move calculations. Renaming an
     * alias breaks those readers.
     */
    private static final String FIELDS = "id stockid,billno stockbillno,orderentryid.billno orderbillno,orderentryid,"
            + "orderentryid.seq orderseq,orderentryid.producedept mftdeptorgid,productid,productid.masterid productmasterid,"
            + "productbaseunitid,productbaseqty,bomreversion bomid,stockentry.id stockentryid,stockentry.seq stockseq,"
            + "stockentry.materialid materialid,stockentry.materialid.masterid materialmasterid,"
            + "stockentry.materielinv materielinv,stockentry.materialunitid materialunitid,stockentry.standqty standqty,"
            + "stockentry.demandqty demandqty,stockentry.batchno batchno,stockentry.lot lot,"
            + "stockentry.childauxpropertyid childauxpropertyid,stockentry.overissuecontrl overissuecontrl,"
            + "stockentry.requiretype requiretype,stockentry.entryconfiguredcode entryconfiguredcode,"
            + "stockentry.entrytracknumber entrytracknumber,stockentry.entrybdproject entrybdproject,"
            + "stockentry.entrywbs entrywbs,stockentry.supplymode supplymode,stockentry.supplierid supplierid,"
            + "stockentry.wipqty wipqty,stockentry.cansendqty cansendqty,stockentry.actissueqty actissueqty,"
            + "stockentry.feedingqty feedingqty,stockentry.rejectedqty rejectedqty";

    /**
     * 按组件清单分录id查询，每个分录一行，按分录行号排序；基础资料字段取其id
     */
    public static DataSet queryStockDataSet(String stockEntityName, List<Long> stockEntryIds) {
        // The caller must close the DataSet. Rows are sorted by entry sequence only, so entries
        // from different bills with the same sequence sit next to each other.
        return QueryServiceHelper.queryDataSet(QueryStockHelper.class.getName(), stockEntityName, FIELDS,
                new QFilter("stockentry.id", "in", stockEntryIds).toArray(), "stockentry.seq");
    }
}
