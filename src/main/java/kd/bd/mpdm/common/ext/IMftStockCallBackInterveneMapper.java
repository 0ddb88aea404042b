/*
 * Extension point whose implementations get the form view and model to run extra rules.
 */
package kd.bd.mpdm.common.ext;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 扩展点：用料清单选定替代方案并写入分录之后执行的规则。
 */
public interface IMftStockCallBackInterveneMapper {

    void runRuleAfterCallBackStock(IFormView view, IDataModel model);
}
