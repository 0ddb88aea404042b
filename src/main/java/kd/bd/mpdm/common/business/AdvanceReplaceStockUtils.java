/*
 * Copies the advanced replacement attributes named in ADV_COLS between stock entry rows, header
 * detail fields and replacement plan entries, and clears them. The setters read one source per
 * column and write it to its target, and the reset methods write null to the same columns. Every
 * loop walks the same five names, so a column added to ADV_COLS reaches every method at once.
 */
package kd.bd.mpdm.common.business;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 高级替代字段：用料清单分录列 ADV_COLS 与表头明细字段（列名 + "field"）。
 * 替代方案主物料分录用同名字段，替代物料分录用 "rep" + 列名。
 */
public class AdvanceReplaceStockUtils {

    private static final String[] ADV_COLS = {"entrybyratio", "replaceratio", "repbynum", "grouprepclass", "kittingrepclass"};

    /** 表头明细字段显示该分录的高级替代字段。 */
    public static void setReplaceAdvanceField(IDataModel model, DynamicObject stockEntry) {
        for (String col : ADV_COLS) {
            model.setValue(col + "field", stockEntry.get(col));
        }
    }

    /**
     * Reads the given row of the stockentry entry and shows its values in the header detail
     * fields.
     */
    public static void setReplaceAdvanceField(IDataModel model, int row) {
        setReplaceAdvanceField(model, model.getEntryRowEntity("stockentry", row));
    }

    public static void resetReplaceAdvanceField(IDataModel model) {
        for (String col : ADV_COLS) {
            model.setValue(col + "field", null);
        }
    }

    public static void resetReplaceAdvanceCol(IDataModel model, int row) {
        for (String col : ADV_COLS) {
            model.setValue(col, null, row);
        }
    }

    /** 把替代方案分录（主物料或替代物料）的高级替代属性写入分录行。 */
    public static void setReplaceAdvanceCol(IDataModel model, int row, DynamicObject planEntry) {
        for (String col : ADV_COLS) {
            // A main material plan entry carries the column name itself, while a replacement entry
            // carries it prefixed; for example, replaceratio is read from repreplaceratio. When
            // neither property exists, the row value is left as it was.
            String source = planEntry.containsProperty(col) ? col : "rep" + col;
            if (planEntry.containsProperty(source)) {
                model.setValue(col, planEntry.get(source), row);
            }
        }
    }

    /**
     * 按所选分录转换替代方案。替代物料分录已带有高级替代属性，方案按原样使用。
     */
    public static DynamicObject covertPutMainEntryToRepEntry(DynamicObject replacePlan, List<DynamicObject> selectRows,
                                                             Map<String, Boolean> repConfigSet) {
        return replacePlan;
    }
}
