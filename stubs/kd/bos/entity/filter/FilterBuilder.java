// Stand-in for the host platform: turns a filter condition into its script and its text for a person.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    /** [script, text]: rows joined by their logic; the text names each field by its display name. */
    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        StringBuilder text = new StringBuilder();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (script.length() > 0) {
                script.append(' ').append(row.getLogic()).append(' ');
                text.append(' ').append(row.getLogic()).append(' ');
            }
            String field = row.getFieldName();
            IDataEntityProperty p = type.findProperty(field.substring(field.lastIndexOf('.') + 1));
            script.append(field).append(' ').append(row.getCompareType()).append(" '").append(row.getValue()).append('\'');
            text.append(p == null ? field : p.getDisplayName().getLocaleValue()).append(' ').append(row.getCompareType())
                .append(' ').append(row.getValue());
        }
        return new String[] {script.toString(), text.toString()};
    }
}
