/*
 * Each query first turns the model's display number into an id filter through modelFilter, so a
 * blank or unknown number throws before any dimension or member lookup. Results come back as plain
 * maps built by query, one per row, keyed by the listed field names.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预算体系（EPM）的维度与成员查询。体系按显示编码（shownumber）定位，找不到时抛出业务异常。
 */
public class EpmBudgetApiHelper {

    /** 体系的维度：每项含 id、number、name。 */
    public static List<Map<String, Object>> queryDimensions(String modelNumber) {
        return query("epm_dimension", "id,number,name", modelFilter(modelNumber));
    }

    /** 体系某维度的成员：每项含 number、name、parent.number；维度不存在时为空。 */
    public static List<Map<String, Object>> queryMembers(String modelNumber, String dimNumber) {
        // modelFilter runs here and again below, so the model is looked up twice per call.
        DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension", "id",
                new QFilter[] { modelFilter(modelNumber).and(new QFilter("number", QCP.equals, dimNumber)) });
        // Only a missing dimension gives an empty list; a missing model still throws.
        if (dim == null) {
            return new ArrayList<>();
        }
        return query("epm_member", "number,name,parent.number",
                modelFilter(modelNumber).and(new QFilter("dimension", QCP.equals, dim.get("id"))));
    }

    private static QFilter modelFilter(String modelNumber) {
        // A blank number skips the lookup and goes straight to the exception.
        DynamicObject model = StringUtils.isBlank(modelNumber) ? null : QueryServiceHelper.queryOne("epm_model", "id",
                new QFilter[] { new QFilter("shownumber", QCP.equals, modelNumber) });
        if (model == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("预算体系“%1$s”不存在",
                    "EpmBudgetApiHelper_0", "bd-mpdm-formplugin", new Object[0]), modelNumber));
        }
        return new QFilter("model", QCP.equals, model.get("id"));
    }

    private static List<Map<String, Object>> query(String entity, String fields, QFilter filter) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, new QFilter[] { filter })) {
            Map<String, Object> item = new HashMap<>();
            for (String field : fields.split(",")) {
                // Keys are the field strings exactly as written, so a member's parent number is
                // stored under parent.number.
                item.put(field, row.get(field));
            }
            result.add(item);
        }
        return result;
    }
}
