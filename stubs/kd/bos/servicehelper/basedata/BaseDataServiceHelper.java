// Stand-in for the host platform: base-data control: the rows an organisation may use, and unit conversions.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class BaseDataServiceHelper {
    /** Rows created by the organisation or assigned to it for use. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("useorg", "=", orgId));
    }

    /**
     * The material's conversion from one unit to the other (numerator, denominator), from the store's
     * "bd_measureunitconv" rows {material, srcunit, desunit, numerator, denominator}; a row without a
     * material holds for every material. Null when there is none.
     */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        DynamicObject general = null;
        for (DynamicObject conv : Store.rows("bd_measureunitconv")) {
            if (conv.getLong("srcunit") == srcUnitId && conv.getLong("desunit") == desUnitId) {
                if (conv.getLong("material") == materialId) {
                    return conv;
                }
                general = conv.getLong("material") == 0L ? conv : general;
            }
        }
        return general;
    }
}
