/*
 * Rebuilds the summary entry of a direct delivery bill from its sender and receiver entries.
 * loadData groups rows by material primary key through sumOf, which keeps two linked maps in step:
 * one holding the material object and one holding three running totals. It then clears sum_entry
 * and writes one row per material.
 */
package kd.bd.mpdm.common.directdel.fieldmapping;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 直送单汇总页签：按物料汇总送货方本次直送基本数量、已分配基本数量和收货方本次接收基本数量
 */
public class SummaryDataLoader {

    private static final String SUM_ENTRY = "sum_entry";

    private final IDataModel model;

    public SummaryDataLoader(IDataModel model) {
        this.model = model;
    }

    /**
     * 重建汇总分录，每个物料一行
     */
    public void loadData() {
        // Linked maps keep the order in which materials are first met, sender rows before receiver
        // rows, and that order becomes the row order of the summary.
        Map<Object, DynamicObject> materials = new LinkedHashMap<>(16);
        Map<Object, BigDecimal[]> sums = new LinkedHashMap<>(16);
        for (DynamicObject sou : model.getEntryEntity("sou_entry")) {
            // Rows without a material are skipped. Slot 0 collects the direct delivery base
            // quantity and slot 1 the allocated base quantity; for example, two sender rows of one
            // material with 10 and 5 give 15 in slot 0.
            BigDecimal[] sum = sumOf(sou.getDynamicObject("sou_mainmaterial"), materials, sums);
            if (sum != null) {
                sum[0] = sum[0].add(sou.getBigDecimal("sou_dirdelbaseqty"));
                sum[1] = sum[1].add(sou.getBigDecimal("sou_allobaseqty"));
            }
        }
        for (DynamicObject tar : model.getEntryEntity("tar_entry")) {
            BigDecimal[] sum = sumOf(tar.getDynamicObject("tar_mainmaterial"), materials, sums);
            if (sum != null) {
                // Slot 2 collects the receiver usage base quantity; a material seen only on the
                // receiver side keeps zero in slots 0 and 1.
                sum[2] = sum[2].add(tar.getBigDecimal("tar_usebaseqty"));
            }
        }
        // Old rows are cleared first so that stale materials disappear; with no material at all,
        // the entry stays empty.
        model.deleteEntryData(SUM_ENTRY);
        if (materials.isEmpty()) {
            return;
        }
        // Rows are created in one batch and filled by index, so the i-th new row takes the i-th
        // material of the map.
        int[] rows = model.batchCreateNewEntryRow(SUM_ENTRY, materials.size());
        int i = 0;
        for (Map.Entry<Object, DynamicObject> material : materials.entrySet()) {
            BigDecimal[] sum = sums.get(material.getKey());
            model.setValue("sum_material", material.getValue(), rows[i]);
            model.setValue("sum_dirdelbaseqty", sum[0], rows[i]);
            model.setValue("sum_allobaseqty", sum[1], rows[i]);
            model.setValue("sum_usebaseqty", sum[2], rows[i]);
            i++;
        }
    }

    /**
     * Registers the material the first time it is seen and returns its shared totals array, or
     * returns null for a null material so the caller skips the row.
     */
    private static BigDecimal[] sumOf(DynamicObject material, Map<Object, DynamicObject> materials, Map<Object, BigDecimal[]> sums) {
        if (material == null) {
            return null;
        }
        materials.putIfAbsent(material.getPkValue(), material);
        return sums.computeIfAbsent(material.getPkValue(),
                k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
    }
}
