/*
 * Blocks the form from opening unless the PRO_MMC_AS perform group is licensed, after swapping
 * that group code in the denial message for a localized name.
 */
package kd.bd.mpdm.formplugin.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 高级替代授权校验
 */
public class LicenseAdvancedReplaceCheckPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // The check runs first so that the message shown on cancel already has the readable name
        // in place of the group code.
        LicenseCheckResult checkResult = getReplaceLicenseCheckResult();
        // 判断没有授权，则控制不允许打开界面
        if (!checkResult.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        }
    }

    /**
     * Each occurrence of the group code in the message is replaced with the resource string
     * LicenseAdvancedReplaceCheckPlugin_0. The same result object is updated and returned, and an
     * empty or null message is left untouched.
     */
    private LicenseCheckResult getReplaceLicenseCheckResult() {
        String groupNumber = "PRO_MMC_AS";
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(groupNumber);
        String msg = checkResult.getMsg();
        if (StringUtils.isNotEmpty(msg)) {
            String resMsg = msg.replace(groupNumber,
                    ResManager.loadKDString("高级替代",
                            "LicenseAdvancedReplaceCheckPlugin_0",
                            "bd-mpdm-formplugin", new Object[0]));
            checkResult.setMsg(resMsg);
        }
        return checkResult;
    }
}
