/*
 * Opens the pages used around segmentation/restructure operations. One is a modal progress form
 * that answers through the caller's close callback. The other is the log list, optionally narrowed
 * to a single log.
 */
package kd.bd.mpdm.business.helper;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 分割改制：任务进度与日志页面
 */
public class SegResLookLogHelper {

    /**
     * 打开任务进度页面，关闭时返回日志Id
     */
    public static void showSyncProcess(IFormView view, FormOperate op, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pom_segresprogress");
        // The entity id and operation key go to the progress form as custom parameters, so it
        // knows which operation it tracks.
        parameter.setCustomParam("entity", view.getEntityId());
        parameter.setCustomParam("operatekey", op.getOperateKey());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /**
     * 打开分割改制日志列表
     * @param logId 日志Id，为空时不过滤
     * @param isModal 是否模态打开
     */
    public static void showSegResLogPage(IFormView view, String logId, boolean isModal) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("pom_segreslog");
        // A non-null logId must be numeric text, or Long.parseLong throws NumberFormatException.
        if (logId != null) {
            parameter.getListFilterParameter().setFilter(new QFilter("id", "=", Long.parseLong(logId)));
        }
        // A non-modal call opens the list as a new main tab.
        parameter.getOpenStyle().setShowType(isModal ? ShowType.Modal : ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
