// Stand-in for the host platform: a column of a list's filter panel.
package kd.bos.filter;

import kd.bos.entity.filter.FilterField;

public class FilterColumn {
    private final String fieldName;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public FilterField getFilterField() {
        return new FilterField(fieldName);
    }
}
