// Stand-in for the host platform: a filter grid: the columns of an entity and the condition shown in it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterRow;
import kd.bos.mvc.form.FormView;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private String entityNumber;

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** Shows the condition; the person's edits of it are the grid's state. */
    public void SetValue(FilterCondition condition) {
        state.condition = condition;
        List<String> rows = new ArrayList<>();
        for (FilterRow row : condition.getFilterRow()) {
            rows.add(row.getFieldName() + " " + row.getCompareType() + " " + row.getValue());
        }
        ((FormView) view).log("filter grid: " + key + " " + entityNumber + " columns " + filterColumns.size() + " rows " + rows);
    }

    /** What the grid holds now. */
    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
