// Stand-in for the host platform: unit conversion of a material's quantities.
// Rates are the store's bd_measureunitconv rows {material, measureunit, desmuid, numerator, denominator}:
// 1 measureunit = numerator/denominator desmuid.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class UnitConvertHelper {
    /** The quantity, given in oldUnit, in newUnit; null with a message when the material has no such rate. */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long newUnitId, Long oldUnitId, Long materialId, StringBuilder msg) {
        if (qty == null || newUnitId.equals(oldUnitId)) {
            return qty;
        }
        for (Long[] pair : new Long[][] {{oldUnitId, newUnitId}, {newUnitId, oldUnitId}}) {
            QFilter f = new QFilter("material", "=", materialId).and("measureunit", "=", pair[0]).and("desmuid", "=", pair[1]);
            DynamicObject rate = QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator", f.toArray());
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
