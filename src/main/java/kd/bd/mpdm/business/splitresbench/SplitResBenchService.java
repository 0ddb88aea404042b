/*
 * Helpers for the split/restructure workbench. They open a lot list that writes the chosen number
 * straight into the current row, map logical field keys to the field names of the before-entry or
 * the after-entries, and answer transaction-type and production-department checks.
 */
package kd.bd.mpdm.business.splitresbench;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.lotmain.LotMainSelectListPlugin;
import kd.bd.mpdm.business.productdept.ProductDeptQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 拆分改制工作台服务
 */
public class SplitResBenchService {

    /**
     * 打开批号主档列表，按当前行物料过滤，所选批号由LotMainSelectListPlugin写入当前行的批号字段
     * @param entry 分录
     * @param key 批号字段
     */
    public static void showPageLotMainfileList(AbstractFormPlugin plugin, IFormView view, IDataModel model, String entry, String key) {
        // The return and feed entries have their own material fields, and any other entry uses
        // splitmaterial.
        String materialKey = "endrestrucreturn".equals(entry) ? "retmftmaterial" : "endrestrucfeed".equals(entry) ? "feedmftmaterial" : "splitmaterial";
        int row = model.getEntryCurrentRowIndex(entry);
        DynamicObject material = (DynamicObject) model.getValue(materialKey, row);
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bd_lot", false);
        // With no material, the list is left unfiltered, unlike the order lot selection, which
        // filters on id 0.
        if (material != null) {
            parameter.getListFilterParameter().getQFilters().add(new QFilter("material", "=", material.getDynamicObject("masterid").getPkValue()));
        }
        // Setting lotnumberfield makes the plugin write the number into the parent directly. No
        // close callback is set, so nothing else comes back.
        parameter.setCustomParam("lotnumberfield", key);
        // row is boxed as an Integer, which matches the plugin's cast.
        parameter.setCustomParam("row", row);
        parameter.addCustPlugin(LotMainSelectListPlugin.class.getName());
        view.showForm(parameter);
    }

    /**
     * 分录的字段名：改制前分录（beforesegmentrestruc）用工单字段，改制后/分割后分录用split*字段
     */
    public static Map<String, String> getChangeFields(String entryName) {
        // Any name other than the before-entry gets the split field names.
        boolean before = "beforesegmentrestruc".equals(entryName);
        // Each triple holds a logical key, the before-entry field and the after-entry field. org
        // is the same for both.
        String[][] keys = {{"materialKey", "mftmaterial", "splitmaterial"}, {"masteridKey", "material", "splitmftmaster"},
            {"unitKey", "unit", "splitunit"}, {"baseunitKey", "baseunit", "splitbaseunit"}, {"auxptyunitKey", "auxptyunit", "splitauxptyunit"},
            {"auxpropertyKey", "auxproperty", "splitauxproperty"}, {"producedeptKey", "orderproducedept", "splitproducedept"},
            {"transactiontypeKey", "transactiontype", "splittransactiontype"}, {"requiretypeKey", "requiretype", "splitrequiretype"},
            {"wbsKey", "wbs", "splitwbs"}, {"processRouteKey", "processroute", "splitprocessroute"}, {"bomKey", "bomid", "splitbomid"},
            {"orgKey", "org", "org"}, {"bomtimeKey", "expendbomtime", "splitexpendbomtime"}, {"manuversionKey", "manuversion", "splitmanuversion"},
            {"configuredcodeKey", "configuredcode", "splitconfiguredcode"}};
        Map<String, String> fields = new HashMap<>(keys.length);
        for (String[] key : keys) {
            // Example: producedeptKey maps to orderproducedept for the before-entry and to
            // splitproducedept otherwise.
            fields.put(key[0], before ? key[1] : key[2]);
        }
        return fields;
    }

    /**
     * 生产事务类型启用工序时需要工艺路线
     */
    public static boolean checkProcessRoute(DynamicObject transactionType) {
        // A null transaction type means no route is required.
        return transactionType != null && transactionType.getBoolean("isprocedure");
    }

    /**
     * 生产组织的生产部门
     */
    public static Set<Long> queryProduceDeptList(DynamicObject org) {
        // The result is copied into a new HashSet the caller may change, and a null organization
        // gives an empty set.
        return org == null ? new HashSet<>() : new HashSet<>(ProductDeptQueryHelper.getProductDeptIds(org.getLong("id")));
    }

    /**
     * 部门是否为生产组织的生产部门
     */
    public static boolean queryProduceDeptBoolean(Long deptId, DynamicObject org) {
        // A null organization always gives false.
        return queryProduceDeptList(org).contains(deptId);
    }
}
