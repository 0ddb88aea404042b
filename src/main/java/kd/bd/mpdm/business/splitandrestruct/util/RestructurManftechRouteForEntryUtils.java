/*
 * Copies the operations of a process route that come after a restructure operation number into the
 * restructure route of one restructured order row. Operations are matched to the old order's
 * operation plan, when one exists, to keep its work centers. Afterwards that order row becomes the
 * current row.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 改制：把工艺路线的工序引入改制后工单的本次改制工艺
 */
public class RestructurManftechRouteForEntryUtils {

    /**
     * 取工艺路线中工序号大于改制工序号的工序（改制工序号为"0"时取全部），写入改制后工单行的本次改制工艺，
     * 来源类型为引入（A）；工单已有工序计划时，工序的工作中心取工序计划中同工序号的工作中心
     * @param model 数据模型
     * @param manftech 改制前工单分录的工序计划，可为空
     * @param route 工艺路线
     * @param restructureOprNo 改制工序号
     * @param rowIndex 改制后工单行
     */
    public static void setToEntryentity(IDataModel model, DynamicObject manftech, DynamicObject route, String restructureOprNo, int rowIndex) {
        DynamicObject order = model.getEntryRowEntity("endrestrucorder", rowIndex);
        DynamicObjectCollection toRoutes = order.getDynamicObjectCollection("endrestrucroute");
        // The number must be integer text or parseInt throws. Example: "0020" becomes 20, so 0010
        // and 0020 are skipped and 0030 is copied. "0" takes every operation with a positive
        // number.
        int from = Integer.parseInt(restructureOprNo);
        for (DynamicObject opr : route.getDynamicObjectCollection("processentry")) {
            if (Integer.parseInt(opr.getString("oprno")) <= from) {
                continue;
            }
            // Rows are appended to what is already there, so calling twice for one row adds the
            // operations twice.
            DynamicObject to = toRoutes.addNew();
            to.set("tooprparent", opr.getString("processseq"));
            to.set("toprocessseqtype", opr.getString("processseqtype"));
            to.set("tooprno", opr.getString("oprno"));
            to.set("tooproperation", opr.get("operation"));
            to.set("toprocessseqname", opr.getString("processseqname"));
            to.set("tooprdescription", opr.getString("oprdescription"));
            // The unit comes from the route header, and the processing organization comes from the
            // form header.
            to.set("tooprnoutil", route.get("unit"));
            to.set("toprocessorg", model.getValue("org"));
            to.set("tooprworkcenter", workCenter(manftech, opr));
            to.set("tooprworkshop", opr.get("workshop"));
            to.set("tooprctrlstrategy", opr.get("oprctrlstrategy"));
            to.set("toroutesourcetype", "A");
        }
        // Making the row current makes the grid show that row's newly added route entries.
        model.setEntryCurrentRowIndex("endrestrucorder", rowIndex);
    }

    /**
     * Matches by exact oprno text, so "0010" and "10" differ here even though the filter above
     * compares numbers. The first match wins, and its work center is returned even when empty.
     */
    private static Object workCenter(DynamicObject manftech, DynamicObject opr) {
        if (manftech != null) {
            for (DynamicObject planned : manftech.getDynamicObjectCollection("oprentryentity")) {
                if (opr.getString("oprno").equals(planned.getString("oprno"))) {
                    return planned.get("oprworkcenter");
                }
            }
        }
        return opr.get("workcenter");
    }
}
