// Stand-in for the host platform: reads design metadata, kept as bos_formmeta rows in the store.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.runner.Store;

public class MetadataDao {
    /** The form metadata with this id, its controls from the row's entry "items" (key, name); null when none. */
    public static FormMetadata readMeta(String id, MetaCategory category) {
        DynamicObject row = Store.find("bos_formmeta", id);
        if (row == null) {
            return null;
        }
        FormMetadata meta = new FormMetadata();
        for (DynamicObject item : row.getDynamicObjectCollection("items")) {
            ControlAp<?> ap = new ControlAp<>();
            ap.setKey(item.getString("key"));
            ap.setName(new LocaleString(item.getString("name")));
            meta.getItems().add(ap);
        }
        return meta;
    }
}
