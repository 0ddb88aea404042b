/*
 * Hooks into a bill's import. Import setup and per-record validation are handed to
 * OrderImportService. After a bill is imported, each treeentryentity row gets limit settings
 * copied from its material, and an empty batch number is refilled from the source row with the
 * same id. On an initial bill, the stock, report and scrap quantities are also derived from the
 * entered component quantities.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.OrderImportService;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.mvc.bill.BillModel;

public class MftOrderImportTpl extends AbstractBillPlugIn {
    public MftOrderImportTpl() {
    }

    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        Map<String, Object> option = e.getOption();
        BillModel billModel = (BillModel)e.getSource();
        OrderImportService.initImportDataMethod(sourceDataList, billModel, option);
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        String billEntityId = this.getModel().getDataEntityType().getName();
        String errMessage = OrderImportService.validateBeforeImport(sourceData, billEntityId);
        // A non-empty message cancels this record, shows the message and stops afterImportData
        // from running for it.
        if (errMessage.length() > 0) {
            e.setCancel(true);
            e.setCancelMessage(errMessage);
            e.setFireAfterImportData(false);
        }

    }

    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        DynamicObjectCollection orderEntrys = this.getModel().getEntryEntity("treeentryentity");
        Map<Long, Map<String, Object>> originEntryMap = null;
        List<Map<String, Object>> entrys = (List)e.getSourceData().get("treeentryentity");
        if (entrys != null && !entrys.isEmpty()) {
            // Source rows are indexed by their "id" value so each model row can find the record it
            // came from. Collectors.toMap throws IllegalStateException if two source rows share an
            // id.
            originEntryMap = (Map)entrys.stream().collect(Collectors.toMap((k) -> {
                return k.get("id");
            }, (v) -> {
                return v;
            }));
        }

        for (DynamicObject orderEntry : orderEntrys) {
            Long entryId = orderEntry.getLong("id");
            DynamicObject mftMaterial = orderEntry.getDynamicObject("material");
            // Rows without a material keep their limit fields. Otherwise the material's
            // storage-limit flag with its receive-in high and low limits, and its report-limit
            // flag with rpthighlimit and rptlowlimit, are copied into iscontrolqty,
            // rcvinhighlimit, rcvinlowlimit, isconreportqty, repmaxrate and repminrate.
            if (null != mftMaterial) {
                boolean isstoragelimit = mftMaterial.getBoolean("isstoragelimit");
                Object highlimit = mftMaterial.get("rcvinhighlimit");
                Object lowlimit = mftMaterial.get("rcvinlowlimit");
                orderEntry.set("iscontrolqty", isstoragelimit);
                orderEntry.set("rcvinhighlimit", highlimit);
                orderEntry.set("rcvinlowlimit", lowlimit);
                boolean isreportlimit = mftMaterial.getBoolean("isreportlimit");
                Object rpthighlimit = mftMaterial.get("rpthighlimit");
                Object rptlowlimit = mftMaterial.get("rptlowlimit");
                orderEntry.set("isconreportqty", isreportlimit);
                orderEntry.set("repmaxrate", rpthighlimit);
                orderEntry.set("repminrate", rptlowlimit);
            }

            if (originEntryMap != null && originEntryMap.containsKey(entryId)) {
                Map<String, Object> originEntry = originEntryMap.get(entryId);
                // A batch number already on the row wins. The source value is used only when the
                // row's batchno is empty and the source row has that key.
                if (originEntry.containsKey("batchno") && StringUtils.isEmpty(orderEntry.getString("batchno"))) {
                    orderEntry.set("batchno", originEntry.get("batchno"));
                }
            }

            DynamicObject orderDataEntity = this.getModel().getDataEntity();
            Boolean isinitbill = orderDataEntity.getBoolean("isinitbill");
            // isinitbill belongs to the header, so it is the same for every row; only initial
            // bills get derived quantities.
            if (isinitbill) {
                BigDecimal quainwaqty = orderEntry.getBigDecimal("quainwaqty");
                BigDecimal unquainwaqty = orderEntry.getBigDecimal("unquainwaqty");
                BigDecimal scrinwaqty = orderEntry.getBigDecimal("scrinwaqty");
                // stockqty is quainwaqty plus unquainwaqty plus scrinwaqty; for example, 5 + 2 + 1
                // gives 8.
                orderEntry.set("stockqty", quainwaqty.add(unquainwaqty).add(scrinwaqty));
                BigDecimal qualifiedqty = orderEntry.getBigDecimal("qualifiedqty");
                BigDecimal acceptqty = orderEntry.getBigDecimal("acceptqty");
                BigDecimal workwasteqty = orderEntry.getBigDecimal("workwasteqty");
                BigDecimal mtlcostqty = orderEntry.getBigDecimal("mtlcostqty");
                BigDecimal reworkqty = orderEntry.getBigDecimal("reworkqty");
                BigDecimal repairqty = orderEntry.getBigDecimal("repairqty");
                // The six quantities are summed. For example, qualifiedqty 90, acceptqty 0,
                // workwasteqty 3, mtlcostqty 2, reworkqty 4 and repairqty 1 give 100, written to
                // both rptqty and reportqty. scrapqty is workwasteqty plus mtlcostqty, which is 5
                // here.
                BigDecimal sumQty = qualifiedqty.add(acceptqty).add(workwasteqty).add(mtlcostqty).add(reworkqty).add(repairqty);
                orderEntry.set("rptqty", sumQty);
                orderEntry.set("reportqty", sumQty);
                orderEntry.set("scrapqty", workwasteqty.add(mtlcostqty));
                // ecnversion is set only on entry types that have that property, and only when the
                // row has a BOM. It takes that BOM's ecn value.
                if (orderEntry.containsProperty("ecnversion")) {
                    DynamicObject BOMDyn = orderEntry.getDynamicObject("bomid");
                    if (BOMDyn != null) {
                        DynamicObject ecn = BOMDyn.getDynamicObject("ecn");
                        orderEntry.set("ecnversion", ecn);
                    }
                }
            }
        }

    }
}
