// Stand-in for the host platform: the design metadata of a toolbar button, with its drop-down items.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Object> {
    private int index;
    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public void setId(String id) {
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }

    /** The button as the toolbar takes it. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", getKey());
        control.put("name", getName());
        control.put("index", index);
        if (!dropdownItems.isEmpty()) {
            control.put("items", dropdownItems);
        }
        return control;
    }
}
