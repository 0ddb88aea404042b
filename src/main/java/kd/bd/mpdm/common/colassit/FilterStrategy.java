/*
 * Field filter for the field tree that drops a field when either its key or its display text in
 * the current language is in the given list. For example, a list holding "qty" hides field qty
 * whatever its caption.
 */
package kd.bd.mpdm.common.colassit;

import java.util.List;

import kd.bd.mpdm.common.colsassist.IColsSelectStrategy;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 排除已选字段：字段标识或名称在排除列表中的字段
 */
public class FilterStrategy implements IColsSelectStrategy {

    private final List<String> excludedFieldKeys;

    public FilterStrategy(List<String> excludedFieldKeys) {
        this.excludedFieldKeys = excludedFieldKeys;
    }

    @Override
    public boolean filterPro(IDataEntityProperty property) {
        return !excludedFieldKeys.contains(property.getName())
                && !excludedFieldKeys.contains(property.getDisplayName().getLocaleValue());
    }
}
