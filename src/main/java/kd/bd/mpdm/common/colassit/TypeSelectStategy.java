/*
 * Field filter that keeps only fields able to take the value of one target field.
 */
package kd.bd.mpdm.common.colassit;

import java.util.Objects;

import kd.bd.mpdm.common.colsassist.IColsSelectStrategy;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * 只可选与目标字段类型一致的字段：基础资料须指向同一基础资料，其它字段须值类型相同
 */
public class TypeSelectStategy implements IColsSelectStrategy {

    private final IDataEntityProperty targetProperty;

    public TypeSelectStategy(IDataEntityProperty targetProperty) {
        this.targetProperty = targetProperty;
    }

    @Override
    public boolean filterPro(IDataEntityProperty property) {
        // With a base data target, a field must also be base data and point to the same base
        // entity id; Objects.equals makes two null ids count as equal.
        if (targetProperty instanceof BasedataProp) {
            return property instanceof BasedataProp && Objects.equals(((BasedataProp) targetProperty).getBaseEntityId(),
                    ((BasedataProp) property).getBaseEntityId());
        }
        // For any other target, base data fields are always rejected, and the rest must report the
        // very same property type object.
        return !(property instanceof BasedataProp) && targetProperty.getPropertyType() == property.getPropertyType();
    }
}
