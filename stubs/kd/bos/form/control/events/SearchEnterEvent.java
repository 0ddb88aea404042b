// Stand-in for the host platform: a search: the text typed and, per field group, its field names and typed values.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> searchFields;
    private final String text;

    public SearchEnterEvent(Object source, List<Map<String, Object>> searchFields) {
        this(source, searchFields, null);
    }

    public SearchEnterEvent(Object source, List<Map<String, Object>> searchFields, String text) {
        super(source);
        this.searchFields = searchFields;
        this.text = text;
    }

    public List<Map<String, Object>> getSearchFields() {
        return searchFields;
    }

    public String getText() {
        return text;
    }
}
