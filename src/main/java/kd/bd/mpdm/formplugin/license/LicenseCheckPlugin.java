/*
 * Gates list and form pages before they open, by the license group each form belongs to. A static
 * table maps group keys to form ids. preOpenForm resolves the id being opened, finds its group,
 * falls back to "pdm" when no list holds it, and dispatches. PRO_MMC_ECE and PRO_MMC_PC are
 * checked as perform groups through LicenseServiceHelper, with the group code in the message
 * swapped for a localized name. "prop", "pdm" and unlisted forms go through
 * BaseDataLicenseCheck.checkLicense. A failed check cancels the open.
 */
package kd.bd.mpdm.formplugin.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/***
 * 服务端列表页面权限校验plugin
 *
 */
public class LicenseCheckPlugin extends AbstractListPlugin {

    /**
     * Static, filled once by the static block and only read afterwards. Its keys double as the
     * license type handed to the checks, so each form id belongs in just one list; otherwise the
     * group picked depends on HashMap iteration order.
     */
    private static Map<String, List<String>> licenseCheckForms = new HashMap<>(4);

    /*
    这里要什么授权，在这里配置
     */
    static {
        List<String> proMMCECEFormIds = new ArrayList<>(16);
        proMMCECEFormIds.add("pdm_initdata"); // 影响范围计算数据初始化表单
        proMMCECEFormIds.add("pdm_ecoeffectorderbill");//影响范围执行
        proMMCECEFormIds.add("pdm_planprogram_eco");//变更目标商品	
        proMMCECEFormIds.add("pdm_ecocal_log");//影响范围计算日志
        proMMCECEFormIds.add("pdm_eco_changeplatform");//执行变更商品目录
        proMMCECEFormIds.add("pdm_ecochange_platform");//执行变更商品目录
        proMMCECEFormIds.add("pdm_er_processrecord");//工程变更过程记录
        proMMCECEFormIds.add("pdm_ecochangelog");//变更日志	
        proMMCECEFormIds.add("pdm_ecoestimate_exec");//工程变更评估执行
        proMMCECEFormIds.add("pdm_ecoeffectrange_result");//影响范围结果
        proMMCECEFormIds.add("pdm_ecoestimate_result");//评估报告
        proMMCECEFormIds.add("pdm_ecorequirefilter");//affectObjFilterForm

        // Forms in this list are checked against the PRO_MMC_ECE perform group rather than by app.
        licenseCheckForms.put("PRO_MMC_ECE", proMMCECEFormIds);

        List<String> propFormIDs = new ArrayList<>(1);
        propFormIDs.add("fmm_programe");
        propFormIDs.add("fmm_batchmodifyprograme");
        licenseCheckForms.put("prop", propFormIDs);

        //产品选配FormID
        List<String> proMMCPCFormIDs = new ArrayList<>(1);
        proMMCPCFormIDs.add("pdm_productconfig");
        proMMCPCFormIDs.add("pdm_productconfigure");
        proMMCPCFormIDs.add("mpdm_configmatrix");
        proMMCPCFormIDs.add("mpdm_featuretype");
        proMMCPCFormIDs.add("pdm_featuredefinition");
        proMMCPCFormIDs.add("pdm_chararule");
        proMMCPCFormIDs.add("pdm_proconfigscheme");
        proMMCPCFormIDs.add("pdm_simulamatch");
        proMMCPCFormIDs.add("pdm_chararule_rpt");//特征规则分析
        proMMCPCFormIDs.add("pdm_featuretype_rpt");//特征类型分析
        licenseCheckForms.put("PRO_MMC_PC", proMMCPCFormIDs);

        List<String> pdmFormIDs = new ArrayList<>(1);
        pdmFormIDs.add("mpdm_replaceplanreport");
        pdmFormIDs.add("pdm_bomcomparerpt");//BOM特征比较
        pdmFormIDs.add("pdm_bomforwardsearch");
        pdmFormIDs.add("pdm_batchbomforwardsearch");
        pdmFormIDs.add("pdm_batchbombacksearch");
        pdmFormIDs.add("pdm_batchmftbom");//批量生产bom
        pdmFormIDs.add("pdm_bombacksearch");
        pdmFormIDs.add("pdm_mftbom");
        pdmFormIDs.add("pdm_route");

        licenseCheckForms.put("pdm", pdmFormIDs);
    }

    /**
     * 在弹出界面前，进行服务端权限校验
     * @param e 参数事件
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String formId = "";

        // 获取打开的界面id
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // A list page carries the id of the bill it lists, so opening the pdm_mftbom list is
        // checked the same as opening the pdm_mftbom form.
        if (formShowParameter instanceof ListShowParameter) {
            formId = ((ListShowParameter) formShowParameter).getBillFormId();
        } else {
            formId = e.getFormShowParameter().getFormId();
        }

        // 根据formId获取所属应用组，未配置的界面按pdm校验
        String licenseType = "pdm";
        // The first list containing formId decides the group. For example, pdm_simulamatch
        // resolves to PRO_MMC_PC, while an id found in no list keeps "pdm".
        for (Map.Entry<String, List<String>> typeToForms : licenseCheckForms.entrySet()) {
            String typeKey = typeToForms.getKey();
            List<String> checkFormIDs = typeToForms.getValue();
            if (checkFormIDs.contains(formId)) {
                licenseType = typeKey;
                break;
            }
        }

        // "prop", "pdm" and any other value share the base-data path; only the two perform groups
        // take the other one.
        switch (licenseType) {
            case "PRO_MMC_ECE":
            case "PRO_MMC_PC":
                ckeckPropMMCEceLisence(e, licenseType, formId);
                break;
            case "prop":
            case "pdm":
            default:
                ckeckPdmLisence(e, licenseType, formId);
                break;
        }
    }

    /**
     * 按应用校验授权
     * @param e          参数事件
     * @param bizAppId  licenseType 每个界面所属bizAppId，快速校准授权
     * @param formId   当前打开FormId 校准授权appEntityMap
     */
    private void ckeckPdmLisence(PreOpenFormEventArgs e,String bizAppId,String formId) {
        // bizAppId is the resolved group key, so "prop" forms are checked under "prop" and
        // unlisted forms under "pdm".
        LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense(bizAppId, formId);
        if (!lr.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(lr.getMsg());
            e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
        }

    }

    /**
     * groupNumber here is only PRO_MMC_ECE or PRO_MMC_PC, as chosen by preOpenForm.
     */
    private void ckeckPropMMCEceLisence(PreOpenFormEventArgs e,String groupNumber,String formId) {
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(groupNumber);
        if(!checkResult.getHasLicense()){
            boolean hasLicense = checkResult.getHasLicense();
            // hasLicense is false inside this branch, so this always cancels.
            e.setCancel(!hasLicense);
            // 重设错误提示信息中的编码为名称 PRO_MMC_ECE->工程变更评估
            String msg = checkResult.getMsg();
            // The message and cancel form parameter are set only when the check returned a
            // non-empty message.
            if (StringUtils.isNotEmpty(msg)) {
                String resMsg = transfMessage(msg, groupNumber, checkResult);
                e.setCancelMessage(resMsg);
                e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
            }
        }
    }

    /**
     * 修改提示信息 PRO_MMC_ECE->工程变更评估
     * @param msg 原提示信息
     * @param groupNumber 授权分组编码
     * @param checkResult 授权校验结果
     */
    private String transfMessage(String msg,String groupNumber,LicenseCheckResult checkResult) {
        // Replacement happens only when the code occurs in the message; otherwise the original
        // text is returned and checkResult is left as it was. For example, a message containing
        // PRO_MMC_PC gets that code replaced by resource LicenseCheckPlugin_1.
        if(msg.contains(groupNumber)){
            String resMsg = "";
            switch (groupNumber) {
                case "PRO_MMC_ECE":
                    resMsg = msg.replace("PRO_MMC_ECE",
                        ResManager.loadKDString("工程变更评估",
                                "LicenseCheckPlugin_0",
                                "bd-mpdm-formplugin", new Object[0]));
                    break;
                case "PRO_MMC_PC":
                    resMsg = msg.replace("PRO_MMC_PC",
                            ResManager.loadKDString("产品选配",
                                    "LicenseCheckPlugin_1",
                                    "bd-mpdm-formplugin", new Object[0]));
                    break;
            }
            // The rewritten text is stored back into the check result as well as returned.
            checkResult.setMsg(resMsg);
            return resMsg;
        }
        return msg;
    }
}
