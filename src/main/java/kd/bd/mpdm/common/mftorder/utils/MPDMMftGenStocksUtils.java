/*
 * Recomputes the quantity fields of one row of the stockentry grid after its usage, ratio or loss
 * inputs change, and derives its over-issue limits and its unissued, issuable, consumed and
 * in-process quantities. change4qtyRes is the main path. It writes standqty and demandqty, then
 * either computes the limit quantities through calHighQty and calLowQty or copies demandqty into
 * them, and ends with the unissued and issuable quantities. Each later step reads back from the
 * row values that an earlier step has just written to the model, so the order of calls matters.
 * The setters write the row value and, when show is true, also write a detail-panel field. The
 * class also sets column enable rules, shows upstream order status and links replacement rows to
 * their parents.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.StockCulUtils;
import kd.bd.mpdm.common.enums.OrderStatusEnum;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组件清单数量计算：用量、使用比例、损耗、超发上下限
 */
public class MPDMMftGenStocksUtils {
    /**
     * HUNDRED turns percentage fields into fractions. SCALE is the scale to which every stored
     * quantity is rounded, and the limit methods also use it when dividing a percentage.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);
    private static final int SCALE = 4;

    /**
     * 用量、使用比例、损耗变化后重算分录数量。<br>
     * 标准数量 = 分子/分母 × 使用比例% (变动用量再 × 订单数量)；<br>
     * 需求数量 = 标准数量 ×(1+损耗率%)(公式A) 或 标准数量/(1-损耗率%)(公式B) + 固定损耗，无公式不计损耗率
     * @param key 变化的字段(不参与计算)
     * @param newValue 新值(不参与计算：各项均取分录上已写入的值)
     */
    public static void change4qtyRes(String key, BigDecimal newValue, IDataModel model, int row, int selectRow,
            IFormView view) {
        // Every input is read from the row entity rather than from newValue, so the model must
        // already hold the changed value when this is called.
        DynamicObject entry = model.getEntryRowEntity("stockentry", row);
        BigDecimal denominator = num(entry, "qtydenominator");
        // A zero denominator gives a zero unit quantity instead of an ArithmeticException.
        // Intermediate divisions keep 10 decimals and rounding to SCALE happens only at the end.
        // Example: numerator 3, denominator 2 and useratio 50 give 1.5 × 50 / 100 = 0.75.
        BigDecimal unitQty = denominator.signum() == 0 ? BigDecimal.ZERO
                : num(entry, "qtynumerator").divide(denominator, 10, RoundingMode.HALF_UP);
        BigDecimal standQty = unitQty.multiply(num(entry, "useratio")).divide(HUNDRED, 10, RoundingMode.HALF_UP);
        // 用量类型B为固定用量，其余按订单数量计算
        if (!"B".equals(entry.getString("qtytype"))) {
            // Continuing the example, an order quantity of 10 makes the standard quantity 7.5.
            // When no order entry is found, the order quantity is zero, and so is the standard
            // quantity.
            standQty = standQty.multiply(getOrderQty(model, row));
        }
        BigDecimal rate = num(entry, "scraprate").divide(HUNDRED, 10, RoundingMode.HALF_UP);
        String formula = entry.getString("wastagerateformula");
        BigDecimal demandQty = standQty;
        // Example with standQty 7.5 and scraprate 10: formula A gives 7.5 × 1.1 = 8.25, and
        // formula B gives 7.5 / 0.9 = 8.3333333333. Under formula B a rate of 100% or more leaves
        // the standard quantity unscaled, which avoids dividing by zero or by a negative number.
        if ("A".equals(formula)) {
            demandQty = standQty.multiply(BigDecimal.ONE.add(rate));
        } else if ("B".equals(formula) && BigDecimal.ONE.compareTo(rate) > 0) {
            demandQty = standQty.divide(BigDecimal.ONE.subtract(rate), 10, RoundingMode.HALF_UP);
        }
        // The fixed scrap is added before rounding, so with fixscrap 2 the formula A result
        // becomes 10.2500. The demand quantity is derived from the unrounded standard quantity,
        // and the standard quantity is rounded separately afterwards.
        demandQty = demandQty.add(num(entry, "fixscrap")).setScale(SCALE, RoundingMode.HALF_UP);
        standQty = standQty.setScale(SCALE, RoundingMode.HALF_UP);
        model.setValue("standqty", standQty, row);
        model.setValue("demandqty", demandQty, row);
        // Only the selected row mirrors its values into the header-level panel fields.
        boolean show = row == selectRow;
        if (show) {
            model.setValue("standqtyfield_qty", standQty);
            model.setValue("demandqtyfield", demandQty);
        }
        // Only over-issue control B applies percentage limits; any other value makes both limits
        // equal to the demand quantity. Both calc methods read demandqty back from the row, so
        // they must run after it is written above.
        if ("B".equals(entry.getString("overissuecontrl"))) {
            calHighQty(row, model, view, show);
            calLowQty(row, model, view, show);
        } else {
            model.setValue("extraratioqty", demandQty, row);
            model.setValue("lackraitioqty", demandQty, row);
        }
        // The unissued quantity uses the demandqty just written. The issuable quantity reads
        // extraratioqty, so it must come after the limit branch.
        model.setValue("unissueqty", aculUnSendQty(entry), row);
        aculCanSendQty(row, model, show);
    }

    /**
     * 订单数量：变更单取分录上的订单分录，其余取表头订单分录
     */
    private static BigDecimal getOrderQty(IDataModel model, int row) {
        // Stock-change bills, whose entity names appear in EntityNameUtils' stock-change list,
        // keep an order entry on each row in entryorderentryid. Other bills use the single header
        // field orderentryid.
        boolean isChange = EntityNameUtils.getAllStockChangeName().contains(model.getDataEntityType().getName());
        DynamicObject orderEntry = (DynamicObject) (isChange ? model.getValue("entryorderentryid", row)
                : model.getValue("orderentryid"));
        return orderEntry == null ? BigDecimal.ZERO : num(orderEntry, "qty");
    }

    /**
     * This is a null-safe read, so every calculation treats a missing numeric field as zero.
     */
    private static BigDecimal num(DynamicObject obj, String key) {
        BigDecimal value = obj.getBigDecimal(key);
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 上限允发数量 = 需求数量 ×(1+上限超发比例%)
     */
    public static void calHighQty(int row, IDataModel model, IFormView view, boolean show) {
        DynamicObject entry = model.getEntryRowEntity("stockentry", row);
        // Example: demand 10 and issinhighlimit 5 give 10 × 1.05 = 10.5. The percentage is rounded
        // to SCALE as a fraction first, so 5.125% becomes 0.0513.
        BigDecimal qty = num(entry, "demandqty").multiply(BigDecimal.ONE.add(
                num(entry, "issinhighlimit").divide(HUNDRED, SCALE, RoundingMode.HALF_UP)));
        setQty(model, row, show, "extraratioqty", qty.setScale(SCALE, RoundingMode.HALF_UP));
    }

    /**
     * 下限欠发数量 = 需求数量 ×(1-下限欠发比例%)
     */
    public static void calLowQty(int row, IDataModel model, IFormView view, boolean show) {
        DynamicObject entry = model.getEntryRowEntity("stockentry", row);
        // Example: demand 10 and issinlowlimit 20 give 10 × 0.8 = 8. A ratio above 100 yields a
        // negative quantity.
        BigDecimal qty = num(entry, "demandqty").multiply(BigDecimal.ONE.subtract(
                num(entry, "issinlowlimit").divide(HUNDRED, SCALE, RoundingMode.HALF_UP)));
        setQty(model, row, show, "lackraitioqty", qty.setScale(SCALE, RoundingMode.HALF_UP));
    }

    /**
     * 由上限允发数量反算上限超发比例
     */
    public static void calHighLimit(int row, IDataModel model, IFormView view) {
        DynamicObject entry = model.getEntryRowEntity("stockentry", row);
        // The result is negated because limitRate measures shortfall. Example: demand 10 and
        // extraratioqty 10.5 give (10 − 10.5) × 100 / 10 = −5, which is stored as 5. The panel
        // field is always updated.
        setQty(model, row, true, "issinhighlimit", limitRate(entry, num(entry, "extraratioqty")).negate());
    }

    /**
     * 由下限欠发数量反算下限欠发比例
     */
    public static void calLowLimit(int row, IDataModel model, IFormView view) {
        DynamicObject entry = model.getEntryRowEntity("stockentry", row);
        // Example: demand 10 and lackraitioqty 8 give (10 − 8) × 100 / 10 = 20.
        setQty(model, row, true, "issinlowlimit", limitRate(entry, num(entry, "lackraitioqty")));
    }

    /** (需求数量 - 数量)/需求数量 × 100，需求数量为0时为0 */
    private static BigDecimal limitRate(DynamicObject entry, BigDecimal qty) {
        BigDecimal demand = num(entry, "demandqty");
        if (demand.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // The zero-demand guard above prevents division by zero. The result keeps SCALE decimals.
        return demand.subtract(qty).multiply(HUNDRED).divide(demand, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * The panel field name is the key plus "field", so cansendqty is mirrored into
     * cansendqtyfield.
     */
    private static void setQty(IDataModel model, int row, boolean show, String key, Object value) {
        model.setValue(key, value, row);
        if (show) {
            model.setValue(key + "field", value);
        }
    }

    /**
     * 可发数量 = 上限允发数量 - 实发数量 + 被退料数量
     */
    public static void aculCanSendQty(int row, IDataModel model, boolean show) {
        DynamicObject entry = model.getEntryRowEntity("stockentry", row);
        // Example: extraratioqty 10.5, actissueqty 6 and rejectedqty 1 give 5.5. Unlike
        // aculUnSendQty, this value is not floored at zero, so issuing beyond the upper limit
        // shows a negative value.
        setQty(model, row, show, "cansendqty",
                num(entry, "extraratioqty").subtract(num(entry, "actissueqty")).add(num(entry, "rejectedqty")));
    }

    /**
     * 未发数量 = 需求数量 - 实发数量 + 被退料数量，不小于0
     */
    public static BigDecimal aculUnSendQty(DynamicObject stockEntry) {
        // Example: demand 10, actissueqty 12 and rejectedqty 1 give −1, which is raised to 0.
        BigDecimal qty = num(stockEntry, "demandqty").subtract(num(stockEntry, "actissueqty"))
                .add(num(stockEntry, "rejectedqty"));
        return qty.max(BigDecimal.ZERO);
    }

    /**
     * 耗用数量 = 需求数量 × 订单分录入库数量/订单数量，不超过实发数量减被退料数量
     * @param orderEntity 上游订单实体
     */
    public static BigDecimal aculUseQty(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactionType,
            String orderEntity) {
        String entryName = getOrderEntryName(orderEntity);
        // Only the id and the entry collection are loaded, filtered to the order that contains
        // orderEntryId. The entry collection name depends on the order entity.
        DynamicObject order = BusinessDataServiceHelper.loadSingle(orderEntity, "id," + entryName,
                new QFilter[] {new QFilter(entryName + ".id", "=", orderEntryId)});
        DynamicObject orderEntry = order == null ? null : getEntryByEntryID(order, entryName, orderEntryId.toString());
        // A missing order, a missing entry or a zero order quantity all return zero, which also
        // keeps the division below safe.
        if (orderEntry == null || num(orderEntry, "qty").signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Example: demand 10, stockinqty 4 and qty 8 give 5. With actissueqty 6 and rejectedqty 2
        // the cap is 4, so the result is 4. The cap itself is floored at zero first.
        BigDecimal useQty = num(stockEntry, "demandqty").multiply(num(orderEntry, "stockinqty"))
                .divide(num(orderEntry, "qty"), SCALE, RoundingMode.HALF_UP);
        return useQty.min(num(stockEntry, "actissueqty").subtract(num(stockEntry, "rejectedqty")).max(BigDecimal.ZERO));
    }

    /**
     * 在制数量 = 实发数量 - 被退料数量 - 耗用数量，不小于0
     */
    public static BigDecimal aculWIPQty(DynamicObject stockEntry) {
        // Example: actissueqty 6, rejectedqty 1 and useqty 4 give 1. Excess consumption is raised
        // to 0.
        return num(stockEntry, "actissueqty").subtract(num(stockEntry, "rejectedqty"))
                .subtract(num(stockEntry, "useqty")).max(BigDecimal.ZERO);
    }

    /**
     * 倒冲变化：始终倒冲(B)才有倒冲时机，默认A；否则清空并锁定倒冲时机
     * @param show 是否同步选中行的明细面板
     */
    public static void setbackflush(Object isbackflush, int row, IDataModel model, IFormView view, boolean show) {
        model.setValue("isbackflush", isbackflush, row);
        // Only B keeps a timing: an existing value stays, and a null or empty one becomes A. Any
        // other flag clears the timing and disables the cell.
        boolean always = "B".equals(isbackflush);
        Object time = always ? model.getValue("backflushtime", row) : null;
        if (always && (time == null || "".equals(time))) {
            time = "A";
        }
        model.setValue("backflushtime", time, row);
        view.setEnable(always, row, "backflushtime");
        // The panel is synced only when the caller asks for it and this row is the first selected
        // grid row. The null and length checks cover a grid with no selection.
        int[] rows = ((EntryGrid) view.getControl("stockentry")).getSelectRows();
        if (show && rows != null && rows.length > 0 && rows[0] == row) {
            model.setValue("backflushtimefield", time);
            view.setEnable(always, "backflushtimefield");
        }
    }

    /**
     * 表头显示上游订单的单据状态
     */
    public static void setOrderStatus(IDataModel model, IFormView view) {
        DynamicObject orderEntry = (DynamicObject) model.getValue("orderentryid");
        // The upstream order entity name is resolved from the current entity name, and its entry
        // collection name is chosen from that.
        String orderName = EntityNameUtils.getEntityName(1, 0, model.getDataEntityType().getName());
        String entryName = getOrderEntryName(orderName);
        DynamicObject order = orderEntry == null ? null : BusinessDataServiceHelper.loadSingle(orderName,
                "id,billstatus", new QFilter[] {new QFilter(entryName + ".id", "=", orderEntry.getPkValue())});
        // When there is no order entry or no order is found, the status is an empty string.
        // setDataChanged(false) keeps this display value from marking the form as modified.
        model.setValue("orderstatus", order == null ? "" : OrderStatusEnum.getName(order.getString("billstatus")));
        model.setDataChanged(false);
    }

    /**
     * 使用比例只在暂存单据的替代计划分录上可编辑
     */
    public static void setUseratioEnable(IDataModel model, IFormView view) {
        // billstatus A is treated as draft. Enable state is set per row index, so every row is
        // re-evaluated on each call.
        boolean draft = "A".equals(model.getValue("billstatus"));
        DynamicObjectCollection entries = model.getEntryEntity("stockentry");
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            boolean enable = draft && StockCulUtils.hasReplacePlan(entry.getDynamicObject("replaceplan"),
                    entry.getString("newreplacegroupid"));
            view.setEnable(enable, i, "useratio");
        }
    }

    /**
     * 组件只在暂存单据的手工新增分录(非BOM展开、非配方来源)上可修改
     */
    public static void setMaterialEnable(IDataModel model, IFormView view) {
        boolean draft = "A".equals(model.getValue("billstatus"));
        DynamicObjectCollection entries = model.getEntryEntity("stockentry");
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            // Rows expanded from a BOM and rows whose sourcetype is F keep materialid locked, even
            // on drafts.
            boolean manual = !entry.getBoolean("isbomextend") && !"F".equals(entry.getString("sourcetype"));
            view.setEnable(draft && manual, i, "materialid");
        }
    }

    /**
     * 上游订单的分录标识：采购订单为billentry，其余为treeentryentity
     */
    private static String getOrderEntryName(String orderEntity) {
        // The purchase order entity pm_om_purorderbill uses billentry; every other entity name
        // maps to treeentryentity.
        return "pm_om_purorderbill".equals(orderEntity) ? "billentry" : "treeentryentity";
    }

    /**
     * 生产工单中id为entryId的分录，没有时返回null
     */
    public static DynamicObject getManuEntryByEntryID(DynamicObject order, String entryId) {
        return getEntryByEntryID(order, "treeentryentity", entryId);
    }

    private static DynamicObject getEntryByEntryID(DynamicObject order, String entryName, String entryId) {
        for (DynamicObject entry : order.getDynamicObjectCollection(entryName)) {
            // Ids are compared as text, so the caller passes the id's string form. The first
            // matching entry in collection order wins.
            if (entryId.equals(String.valueOf(entry.getPkValue()))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 物料生产信息的领送料方式，只认A/B/C，其余为空
     */
    public static String getIssuemode(Object issuemode) {
        String mode = issuemode == null ? "" : issuemode.toString();
        // Only a single character A, B or C passes. null, lowercase letters and longer strings all
        // give an empty string.
        return mode.matches("[ABC]") ? mode : "";
    }

    /**
     * 供货组织可选的货主：供货组织(库存职能)委托的核算组织
     */
    public static List<Object> getOwners(Long orgId) {
        // The result is copied into a new ArrayList, so callers can modify the returned list.
        return new ArrayList<>(OrgUnitServiceHelper.getAllToOrg("05", "10", orgId, false));
    }

    /**
     * 替代行挂在被替代行下：parentid 指向本单另一行的分录，其 pid 改为 parentid；其余行 pid 为 0。
     */
    public static void updateRepPid(List<DynamicObject> stockBills) {
        for (DynamicObject bill : stockBills) {
            // All row ids are gathered first, so a parent is found whether it comes before or
            // after its child in the bill. The pid is set in memory only; nothing is saved here.
            Set<Long> rowIds = new HashSet<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("stockentry")) {
                rowIds.add(row.getLong("id"));
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("stockentry")) {
                long parentId = row.getLong("parentid");
                // A parentid of 0, or one pointing to a row outside this bill, gives pid 0.
                row.set("pid", parentId != 0 && rowIds.contains(parentId) ? parentId : 0L);
            }
        }
    }

    /**
     * 按物料生产信息设置行的供货组织、仓库、仓位，备料调拨时再设置调出组织、仓库、仓位。
     */
    public static void setStockEntryWarehouse(DynamicObject org, String entityName, IDataModel model, int row) {
        CreateStockUtils.getStockWareHouse(model.getEntryRowEntity("stockentry", row), null, org, entityName);
    }
}
