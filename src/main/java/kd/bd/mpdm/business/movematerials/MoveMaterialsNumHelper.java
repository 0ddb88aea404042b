/*
 * Derives the default quantities of a material-move line from a component-list query row. The move
 * type, the transfer type and whether the row is a move row select the formula. Null quantities
 * count as zero.
 */
package kd.bd.mpdm.business.movematerials;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.Row;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 挪料数量计算
 */
public class MoveMaterialsNumHelper {

    /**
     * 可挪数量：与组件清单选择过滤的数量一致。
     * 挪料行（行类型 = 挪料类型）：转出 B 取超发量（实发 + 补料 - 退料 - 需求），转入 A/C 取可配套量，其余取在制量；
     * 目标行：转出单取可配套量，转入单取在制量。
     */
    public static BigDecimal getCanmoveqty(String movematerialstype, String transfertype, Row row, String lineType) {
        // Rows whose type differs from the move type are target rows. Move type A reads cansendqty
        // on them, and any other type reads wipqty.
        if (!movematerialstype.equalsIgnoreCase(lineType)) {
            return qty(row, "A".equalsIgnoreCase(movematerialstype) ? "cansendqty" : "wipqty");
        }
        // Example: actissue 50, feeding 10, rejected 5 and demand 40 give 15. The result is not
        // clamped, so it can be negative.
        if ("A".equalsIgnoreCase(movematerialstype) && "B".equalsIgnoreCase(transfertype)) {
            return qty(row, "actissueqty").add(qty(row, "feedingqty")).subtract(qty(row, "rejectedqty"))
                    .subtract(qty(row, "demandqty"));
        }
        // Move type B with a transfer type other than B uses cansendqty. Every other case here
        // uses wipqty.
        boolean inBySet = "B".equalsIgnoreCase(movematerialstype) && !"B".equalsIgnoreCase(transfertype);
        return qty(row, inBySet ? "cansendqty" : "wipqty");
    }

    /**
     * 挪料数量默认为可挪数量；挪料行按套（类型 C）时为 套数 × 单位产品标准用量，不超过可挪数量。
     */
    public static BigDecimal getMoveqty(IDataModel model, Row row, String lineType, BigDecimal canmoveqty) {
        String movematerialstype = (String) model.getValue("movematerialstype");
        // Move type A reads the transfer-out type; any other move type reads the transfer-in type.
        String transfertype = (String) model.getValue("A".equalsIgnoreCase(movematerialstype) ? "transferouttype" : "transferintype");
        BigDecimal baseqty = qty(row, "productbaseqty");
        // A zero product base quantity falls back to canmoveqty, which also avoids dividing by
        // zero.
        if (!movematerialstype.equalsIgnoreCase(lineType) || !"C".equalsIgnoreCase(transfertype) || baseqty.signum() == 0) {
            return canmoveqty;
        }
        BigDecimal pairs = (BigDecimal) model.getValue("movematerialspairs");
        // Example: standqty 2, 30 sets and baseqty 10 give 6. With canmoveqty 4, the result is 4.
        BigDecimal setqty = qty(row, "standqty").multiply(pairs).divide(baseqty, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        return setqty.min(canmoveqty);
    }

    /**
     * Turns a null field into zero, so the arithmetic never meets a null.
     */
    private static BigDecimal qty(Row row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }
}
