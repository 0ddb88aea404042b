package kd.bd.mpdm.formplugin.license;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 按应用校验授权
 */
public class BaseDataLicenseCheck {

    /**
     * @param bizAppId 界面所属应用
     * @param formId 当前打开的界面
     * @return 授权服务的校验结果
     */
    public static LicenseCheckResult checkLicense(String bizAppId, String formId) {
        return LicenseServiceHelper.checkByAppAndBizObj(bizAppId, formId);
    }
}
