// Stand-in for the host platform: turns filter rows into a script and its readable form.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FilterBuilder {
    private final MainEntityType mainType;
    private final FilterCondition condition;

    public FilterBuilder(MainEntityType mainType, FilterCondition condition) {
        this.mainType = mainType;
        this.condition = condition;
    }

    /** The stand-in builds the scripts when they are asked for. */
    public void buildFilter(boolean ignoreEmpty) {
    }

    /** The script ("field op 'value'" joined by AND) and the same with field captions. */
    public String[] buildFilterScript() {
        List<String> script = new ArrayList<>();
        List<String> text = new ArrayList<>();
        for (FilterRow row : condition.getFilterRow()) {
            String field = row.getFieldName();
            IDataEntityProperty prop = mainType.findProperty(field.substring(field.lastIndexOf('.') + 1));
            String tail = " " + row.getCompareType() + " '" + row.getValue() + "'";
            script.add(field + tail);
            text.add((prop == null ? field : prop.getDisplayName().toString()) + tail);
        }
        return new String[] {String.join(" AND ", script), String.join(" AND ", text)};
    }
}
