// Stand-in for the host platform: an item of a toolbar button's drop-down.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class DropdownItem {
    private String key;
    private LocaleString title;
    private int index;

    public void setKey(String key) {
        this.key = key;
    }

    public void setId(String id) {
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return index + " " + key + " " + title;
    }
}
