// Stand-in for the host platform: a search: the text typed, or per field group its field names and typed values.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<Map<String, Object>> searchFields;
    private String text;

    public SearchEnterEvent(Object source, List<Map<String, Object>> searchFields) {
        super(source);
        this.searchFields = searchFields;
    }

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public List<Map<String, Object>> getSearchFields() {
        return searchFields;
    }

    public String getText() {
        return text;
    }
}
