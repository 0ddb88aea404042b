package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.StockCulUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 用料清单分录的生成与计算规则。
 */
public class MPDMMftGenStocksUtils {

    /**
     * 替代行挂在被替代行下：parentid 指向本单另一行的分录，其 pid 改为 parentid；其余行 pid 为 0。
     */
    public static void updateRepPid(List<DynamicObject> stockBills) {
        for (DynamicObject bill : stockBills) {
            Set<Long> rowIds = new HashSet<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("stockentry")) {
                rowIds.add(row.getLong("id"));
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("stockentry")) {
                long parentId = row.getLong("parentid");
                row.set("pid", parentId != 0 && rowIds.contains(parentId) ? parentId : 0L);
            }
        }
    }

    /**
     * 用量比例只在暂存单据上参与替代的行可改。
     */
    public static void setUseratioEnable(IDataModel model, IFormView view) {
        boolean draft = "A".equals(model.getValue("billstatus"));
        int count = model.getEntryRowCount("stockentry");
        for (int i = 0; i < count; i++) {
            DynamicObject row = model.getEntryRowEntity("stockentry", i);
            view.setEnable(draft && StockCulUtils.hasReplacePlan(row.getDynamicObject("replaceplan"), row.getString("newreplacegroupid")), i, "useratio");
        }
    }

    /**
     * 组件只在暂存单据上未参与替代的行可改。
     */
    public static void setMaterialEnable(IDataModel model, IFormView view) {
        boolean draft = "A".equals(model.getValue("billstatus"));
        int count = model.getEntryRowCount("stockentry");
        for (int i = 0; i < count; i++) {
            DynamicObject row = model.getEntryRowEntity("stockentry", i);
            view.setEnable(draft && !StockCulUtils.hasReplacePlan(row.getDynamicObject("replaceplan"), row.getString("newreplacegroupid")), i, "materialid");
        }
    }

    /**
     * 用量相关字段变化后重算行的标准用量和需求用量：
     * 标准用量 = (用量类型 B 固定 ? 1 : 单据数量) × 分子 / 分母 × 用量比例 / 100，
     * 需求用量 = 标准用量 × (1 + 损耗率 / 100) + 固定损耗。
     * row 等于 selectedRow 时同时刷新表头的需求用量。key 与 newValue 只说明触发的字段，数值取自分录。
     */
    public static void change4qtyRes(String key, BigDecimal newValue, IDataModel model, int row, int selectedRow, IFormView view) {
        DynamicObject entry = model.getEntryRowEntity("stockentry", row);
        BigDecimal denominator = entry.getBigDecimal("qtydenominator");
        if (denominator.signum() == 0) {
            return;
        }
        BigDecimal base = "B".equals(entry.getString("qtytype")) ? BigDecimal.ONE : model.getDataEntity().getBigDecimal("qty");
        BigDecimal standQty = plain(base.multiply(entry.getBigDecimal("qtynumerator")).multiply(entry.getBigDecimal("useratio"))
            .divide(denominator.multiply(BigDecimal.valueOf(100)), 6, RoundingMode.HALF_UP));
        BigDecimal demandQty = plain(standQty.multiply(BigDecimal.ONE.add(entry.getBigDecimal("scraprate").movePointLeft(2)))
            .add(entry.getBigDecimal("fixscrap")));
        model.setValue("standqty", standQty, row);
        model.setValue("demandqty", demandQty, row);
        if (row == selectedRow && model.getDataEntity().containsProperty("demandqtyfield")) {
            model.setValue("demandqtyfield", demandQty);
        }
    }

    /**
     * 物料生产信息的领送料方式转为用料清单的领送料方式（A 直接领料，B 直接送料，C 不发料），未设置时为 A。
     */
    public static String getIssuemode(Object materialIssuemode) {
        String mode = materialIssuemode == null ? "" : materialIssuemode.toString().trim();
        return mode.isEmpty() ? "A" : mode;
    }

    /**
     * 倒冲（B）的行可维护倒冲时机，其它行清空并锁定倒冲时机。
     */
    public static void setbackflush(Object isbackflush, int row, IDataModel model, IFormView view, boolean show) {
        boolean backflush = "B".equals(isbackflush);
        if (!backflush) {
            model.setValue("backflushtime", null, row);
        }
        view.setEnable(backflush, row, "backflushtime");
    }

    /**
     * 按物料生产信息设置行的供货组织、仓库、库位和退料组织、仓库、库位。
     */
    public static void setStockEntryWarehouse(DynamicObject org, String entityName, IDataModel model, int row) {
        CreateStockUtils.getStockWareHouse(model.getEntryRowEntity("stockentry", row), null, org, entityName);
    }

    private static BigDecimal plain(BigDecimal value) {
        return new BigDecimal(value.stripTrailingZeros().toPlainString());
    }
}
