/*
 * Gathers the control items of every form metadata whose parent is the given form. It queries
 * bos_formmeta for the child ids, reads each child's full metadata, and merges all of their items
 * into one map keyed by control key.
 */
package kd.bd.mpdm.common.state.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 表单扩展元数据的工具。
 */
public class MetaExtFieldUtils {

    /** 各扩展表单（父表单为 formId 的表单元数据）加入的字段，按标识；没有时为空。 */
    public static Map<String, ControlAp<?>> getExtensionFields(String formId) {
        Map<String, ControlAp<?>> fields = new LinkedHashMap<>();
        QFilter filter = new QFilter("parentid", QCP.equals, formId);
        // Each matching row costs a full metadata read, so the work grows with the number of child
        // forms.
        for (DynamicObject ext : QueryServiceHelper.query("bos_formmeta", "id", new QFilter[] { filter })) {
            FormMetadata meta = MetadataDao.readMeta(ext.getString("id"), MetaCategory.Form);
            for (ControlAp<?> item : meta.getItems()) {
                // When two child forms share a key, the later item replaces the earlier value, but
                // the LinkedHashMap keeps the key at its first position. With no child forms the
                // map is empty.
                fields.put(item.getKey(), item);
            }
        }
        return fields;
    }
}
