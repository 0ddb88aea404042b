// Stand-in for the host platform: reads design metadata, kept as bos_formmeta rows in the store.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class MetadataDao {
    /**
     * The form metadata with this id, its controls from the row's entry "items" (key, name, type); null when none.
     * Types: "baritem" (with index), "listcolumn" (with listfieldid), "basedataform" (with listmeta, the id of its list's metadata).
     */
    public static FormMetadata readMeta(String id, MetaCategory category) {
        DynamicObject row = id == null ? null : Store.find("bos_formmeta", id);
        if (row == null) {
            return null;
        }
        FormMetadata meta = new FormMetadata();
        for (DynamicObject item : row.getDynamicObjectCollection("items")) {
            ControlAp<?> ap;
            String type = item.getString("type");
            if ("baritem".equals(type)) {
                ap = new BarItemAp();
                ((BarItemAp) ap).setIndex(item.getInt("index"));
            } else if ("listcolumn".equals(type)) {
                ap = new ListColumnAp();
                ((ListColumnAp) ap).setListFieldId(item.getString("listfieldid"));
            } else if ("basedataform".equals(type)) {
                ap = new BasedataFormAp();
                ((BasedataFormAp) ap).setListMeta(readMeta(item.getString("listmeta"), category));
            } else {
                ap = new ControlAp<>();
            }
            ap.setKey(item.getString("key"));
            ap.setName(new LocaleString(item.getString("name")));
            meta.getItems().add(ap);
        }
        return meta;
    }

    /** The metadata as the running form uses it: the same as designed. */
    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }

    /** The id of the metadata of the form with this number, or null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        for (DynamicObject row : Store.rows("bos_formmeta")) {
            if (QFilter.testAll(new QFilter("number", "=", number).toArray(), row)) {
                return row.getString("id");
            }
        }
        return null;
    }
}
