/*
 * Holds fixed field-name tables for the component list. Three public arrays name fields that stay
 * editable or get locked. A static map, built once at class load, translates right-panel field
 * keys to entry field keys for getEntryFieldName.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.util.HashMap;
import java.util.Map;

/**
 * 组件清单右侧明细面板字段与分录字段的对照及锁定字段
 */
public class ManufstockTplHelper {
    /**
     * 分录存在下游单据时仍可修改的表头(面板)字段
     */
    public static final String[] xentryfields = {"overissuecontrlfield", "issinhighlimitfield", "extraratioqtyfield",
            "issinlowlimitfield", "lackraitioqtyfield", "iskeypartfield", "considerminbatchfield", "leadtimefield",
            "demanddatefield", "setuplocationfield", "childremarksfield"};
    /**
     * 存在下游单据或跳层时锁定的分录字段
     */
    public static final String[] entryLockfields = {"materialid", "materialunitid", "entryconfiguredcode",
            "childbomversion", "childauxpropertyid", "qtytype", "qtynumerator", "qtydenominator", "useratio", "fixscrap",
            "scraprate", "wastagerateformula", "supplymode", "supplierid", "supplyorgid", "warehouseid", "location",
            "issuemode", "isbackflush"};
    /**
     * 跳层时另外锁定的分录字段
     */
    public static final String[] entryfields = {"entryrequiretype", "demanddate", "iscannegative", "overissuecontrl",
            "issinhighlimit", "extraratioqty", "issinlowlimit", "lackraitioqty", "leadtime", "setuplocation",
            "childremarks"};

    /**
     * Capacity 64 holds the 17 explicit pairs plus 16 suffix-derived keys, 33 entries, under the
     * 48-entry resize threshold of the default load factor.
     */
    private static final Map<String, String> PANEL_TO_ENTRY = new HashMap<>(64);

    static {
        // Flat key/value list: each even position is a panel key and the element after it is its
        // entry key, so the length must stay even or pairs[i + 1] runs past the end.
        String[] pairs = {"bomversionfield", "childbomversion", "auxpropertyfield", "childauxpropertyid",
                "supplymodefield", "supplymode", "supplierfield", "supplierid", "supplyorgfield", "supplyorgid",
                "warehousefield", "warehouseid", "locationfield", "location", "outorgunitfield", "outorgunitid",
                "outwarehousefield", "outwarehouseid", "outlocationfield", "outlocation", "issuemodefield", "issuemode",
                "backflushfield", "isbackflush", "backflushtimefield", "backflushtime", "beginworkbffield", "beginworkbf",
                "overissuecontrlfield", "overissuecontrl", "isbulkmaterialfield", "isbulkmaterial",
                "isstockallotfield", "isstockallot"};
        // Stepping by 2 pairs each panel key with the next element, e.g. i = 0 maps
        // bomversionfield to childbomversion.
        for (int i = 0; i < pairs.length; i += 2) {
            PANEL_TO_ENTRY.put(pairs[i], pairs[i + 1]);
        }
        // 其余面板字段去掉后缀field即为分录字段
        for (String key : new String[] {"iskeypart", "considerminbatch", "issinhighlimit", "extraratioqty",
                "issinlowlimit", "lackraitioqty", "leadtime", "demanddate", "setuplocation", "childremarks",
                "rejectedqty", "feedingqty", "scrapqty", "wipqty", "useqty", "cansendqty"}) {
            // e.g. leadtime maps leadtimefield to leadtime; since this loop runs second, a key
            // also listed in pairs would be overwritten here.
            PANEL_TO_ENTRY.put(key + "field", key);
        }
    }

    /**
     * 面板字段对应的分录字段，非面板字段返回null
     */
    public static String getEntryFieldName(String key) {
        // Returns null for any key not in the map, including entry keys themselves such as
        // leadtime.
        return PANEL_TO_ENTRY.get(key);
    }
}
