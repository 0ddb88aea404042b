/*
 * Finds the replacement plans an organization may use whose main-material entries match every
 * given row. Audited, enabled plans are loaded once under the organization's base-data filter.
 * Each plan's main entries become comparison strings under a shared replacement configuration, and
 * each row is built into a string the same way and looked up among them. A plan's id is kept only
 * when all rows find a match.
 */
package kd.bd.mpdm.business.bom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 替代方案（mpdm_replaceplan）的查找。
 */
public class ReplacePlanBusiness {

    /**
     * 组织可用的、已审核启用的替代方案中，主物料分录能匹配每一行数据的方案 id。
     * 每行数据含 entrymaterialid（物料主档），可含 entryversion、entryauxproperty、entryqtynumerator、entryqtydenominator。
     *
     * @param type 方案的使用场景（如 bom）
     */
    public List<Long> getReplacePlanIdByMat(long orgId, JSONArray rows, String type) {
        // One configuration feeds both key builders, so that plan keys and row keys are built by
        // the same rules and can be compared.
        Map<String, Boolean> config = StockCulUtils.getRepConfigSet();
        QFilter filter = new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"));
        DynamicObject[] plans = BusinessDataServiceHelper.load("mpdm_replaceplan", "id,mainmaterentry",
            new QFilter[]{filter, BaseDataServiceHelper.getBaseDataFilter("mpdm_replaceplan", orgId)});
        List<Long> ids = new ArrayList<>();
        for (DynamicObject plan : plans) {
            List<String> mainKeys = new ArrayList<>();
            for (DynamicObject mainEntry : plan.getDynamicObjectCollection("mainmaterentry")) {
                mainKeys.add(StockCulUtils.getReplaceCompareString(mainEntry, config));
            }
            // An empty row array matches no plan, because all starts false. Otherwise the loop
            // stops at the first row without a matching key.
            boolean all = !rows.isEmpty();
            for (int i = 0; i < rows.size() && all; i++) {
                JSONObject row = rows.getJSONObject(i);
                // Quantities are read as BigDecimal. Absent optional fields are passed on as null.
                all = mainKeys.contains(StockCulUtils.getCompareString(row.get("entrymaterialid"), row.get("entryversion"),
                    row.get("entryauxproperty"), row.getBigDecimal("entryqtynumerator"), row.getBigDecimal("entryqtydenominator"), config));
            }
            if (all) {
                ids.add(plan.getLong("id"));
            }
        }
        return ids;
    }
}
