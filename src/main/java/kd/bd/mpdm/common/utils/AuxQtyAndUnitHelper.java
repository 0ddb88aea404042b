/*
 * Converts a row's base-unit quantity into the auxiliary unit. It reads the base unit and base
 * quantity fields the caller names, then hands them with the material and the auxiliary unit to
 * BillUnitAndQtytHelper.getDesQtyConv.
 */
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 辅助单位数量
 */
public class AuxQtyAndUnitHelper {

    /**
     * 由行的基本数量换算出辅助单位数量，没有辅助单位时为0
     */
    public static BigDecimal changeUntAndQty(DynamicObject row, DynamicObject material, DynamicObject auxUnit, String baseQtyKey,
                                             String baseUnitKey, String auxQtyKey) {
        if (auxUnit == null || row == null) {
            return BigDecimal.ZERO;
        }
        // Only row and auxUnit are checked for null above; the material is passed along as given.
        return BillUnitAndQtytHelper.getDesQtyConv(material, row.getDynamicObject(baseUnitKey), row.getBigDecimal(baseQtyKey), auxUnit);
    }
}
