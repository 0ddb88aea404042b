// Stand-in for the host platform: a common filter column with its caption, choices and default.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private LocaleString caption;
    private Object defaultValue;
    private List<ComboItem> comboItems = new ArrayList<>();
    private EntityType entityType;

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(getFieldName());
        comboItems.forEach(i -> s.append(s.indexOf("[") < 0 ? " [" : ", ").append(i));
        return s + (comboItems.isEmpty() ? "" : "]") + (defaultValue == null ? "" : " default " + defaultValue);
    }
}
