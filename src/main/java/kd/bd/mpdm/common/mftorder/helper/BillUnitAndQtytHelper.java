/*
 * Converts a quantity between two units of a material using the material unit conversion from the
 * base data service, rounding to the target unit's precision.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;

import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 单据计量单位与数量换算
 */
public class BillUnitAndQtytHelper {

    /**
     * 按物料的单位换算率把源单位数量换算为目标单位数量，按目标单位精度和舍入方式取整；
     * 单位相同、缺少单位或没有换算率时原样返回
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        if (srcQty == null || material == null || srcUnit == null || desUnit == null
                || srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return srcQty;
        }
        // Primary keys are cast to Long, so the material and both units must have long keys.
        DynamicObject conv = BaseDataServiceHelper.getMUConv((Long) material.getPkValue(), (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
        if (conv == null || conv.getBigDecimal("numerator").signum() == 0) {
            return srcQty;
        }
        String account = desUnit.getString("precisionaccount");
        // Multiplies by the numerator, then divides by the denominator at the target precision.
        // For example, 10 at ratio 1/3 with precision 2 gives 3.33 with mode 2 (DOWN) and 3.34
        // with mode 3 (UP). A blank precision account means mode 1, HALF_UP.
        return srcQty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"), desUnit.getInt("precision"),
                PrecisionAccountEnum.getEnumByVal(StringUtils.isBlank(account) ? 1 : Integer.parseInt(account)));
    }
}
