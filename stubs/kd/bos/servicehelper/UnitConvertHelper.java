// Stand-in for the host platform: unit conversion of a material's quantities.
// Rates are the ones BaseDataServiceHelper.getMUConv reads: 1 srcunit = numerator/denominator desunit.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class UnitConvertHelper {
    /** The quantity, given in oldUnit, in newUnit; null with a message when the material has no such rate. */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long newUnitId, Long oldUnitId, Long materialId, StringBuilder msg) {
        if (qty == null || newUnitId.equals(oldUnitId)) {
            return qty;
        }
        for (Long[] pair : new Long[][] {{oldUnitId, newUnitId}, {newUnitId, oldUnitId}}) {
            DynamicObject rate = BaseDataServiceHelper.getMUConv(materialId, pair[0], pair[1]);
            if (rate != null) {
                BigDecimal num = rate.getBigDecimal("numerator");
                BigDecimal den = rate.getBigDecimal("denominator");
                return pair[0].equals(oldUnitId) ? qty.multiply(num).divide(den, 10, RoundingMode.HALF_UP).stripTrailingZeros()
                    : qty.multiply(den).divide(num, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            }
        }
        msg.append("no unit rate for material ").append(materialId);
        return null;
    }
}
