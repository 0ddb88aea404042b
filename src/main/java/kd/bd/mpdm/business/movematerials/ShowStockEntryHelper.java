/*
 * Rebuilds the lower component-list detail grid from a list of entry ids. The entity is chosen
 * from the form's production domain, and each returned entry becomes one grid row.
 */
package kd.bd.mpdm.business.movematerials;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 下方联查组件清单明细
 */
public class ShowStockEntryHelper {

    /**
     * 用所给的组件清单分录重新填充下方的组件清单明细（stockentry）
     */
    public static void showStockEntryByEntryIds(IFormView view, List<Long> stockEntryIds) {
        IDataModel model = view.getModel();
        // The grid is cleared first, so repeated calls replace the rows instead of appending to
        // them.
        model.deleteEntryData("stockentry");
        String stockName = GetEntityNameHelper.getStockEntityNameByDomain((String) model.getValue("productiondomain"));
        // try-with-resources closes the DataSet even if filling a row fails.
        try (DataSet dataSet = QueryStockHelper.queryStockDataSet(stockName, stockEntryIds)) {
            for (Row row : dataSet) {
                int index = model.createNewEntryRow("stockentry");
                model.setValue("estockbillno", row.get("stockbillno"), index);
                model.setValue("estockid", row.get("stockid"), index);
                model.setValue("estockseq", row.get("stockseq"), index);
                model.setValue("ematerialid", row.get("materialid"), index);
            }
        }
        // The view is refreshed once, after all rows are set.
        view.updateView("stockentry");
    }
}
