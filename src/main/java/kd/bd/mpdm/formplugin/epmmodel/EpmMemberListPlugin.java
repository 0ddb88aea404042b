/*
 * Fills an entry grid with the members that EpmBudgetApiHelper.queryMembers returns for the model
 * and dimension numbers passed in as custom parameters, then lets the user pick one. Each load, on
 * open and on every search, fetches the whole list again and filters it locally, with an optional
 * leaf-only rule and keyword matching on number and name. The search box turns its keywords into
 * two sets that go through loadMembers and filterMembers before fillEntryData rebuilds the grid.
 * The "ok" operation and a row double-click both run doOk, which returns the first selected row's
 * number and name to the parent form and closes the view.
 */
package kd.bd.mpdm.formplugin.epmmodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.EpmBudgetApiHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 成员列表界面插件：展示选中的维度成员，支持通过模糊查询过滤成员编码/名称。
 */
public class EpmMemberListPlugin extends AbstractFormPlugin implements SearchEnterListener, RowClickEventListener {

    private static final Log log = LogFactory.getLog(EpmMemberListPlugin.class);

    /**
     * The same key names both the entry in the model and the grid control fetched from the view.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    private static final String ENTRY_MEMBER_NO = "memberno";

    private static final String ENTRY_MEMBER_NAME = "membername";

    private static final String SEARCH_CONTROL = "searchap";

    private static final String PARAM_MODEL_NUMBER = "modelNumber";

    private static final String PARAM_DIM_NUMBER = "dimNumber";

    /**
     * Read as a String and parsed with Boolean.parseBoolean, so an absent value or anything but
     * "true" (any case) means false.
     */
    private static final String PARAM_LEAF_ONLY = "leafOnly";

    private static final String OPERATION_OK = "ok";

    /**
     * The null checks let the plugin run on a form that lacks the grid or the search box; the
     * matching events then never fire.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
        Search search = this.getView().getControl(SEARCH_CONTROL);
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();
        // Matching is case-insensitive, so "OK" and "ok" both run doOk, which returns the data and
        // closes the view.
        if (OPERATION_OK.equalsIgnoreCase(key)) {
            doOk();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String modelNumber = (String) showParameter.getCustomParam(PARAM_MODEL_NUMBER);
        String dimNumber = (String) showParameter.getCustomParam(PARAM_DIM_NUMBER);
        // With either parameter blank, nothing is queried and the grid stays empty.
        if (StringUtils.isBlank(modelNumber) || StringUtils.isBlank(dimNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("缺少体系编码或维度编码参数。", "EpmMemberListPlugin_0", "bd-mpdm-formplugin"));
            return;
        }
        boolean leafOnly = Boolean.parseBoolean((String) showParameter.getCustomParam(PARAM_LEAF_ONLY));
        loadMembers(modelNumber, dimNumber, leafOnly, null, null);
    }

    /**
     * Loads every member with no leaf rule and no keywords, the same as the five-argument form
     * with false and two nulls.
     */
    private void loadMembers(String modelNumber, String dimNumber) {
        loadMembers(modelNumber, dimNumber, false, null, null);
    }

    private void loadMembers(String modelNumber, String dimNumber, boolean leafOnly, Set<String> filterMemberNos, Set<String> filterMemberNames) {
        try {
            List<Map<String, Object>> members = EpmBudgetApiHelper.queryMembers(modelNumber, dimNumber);
            // An empty result returns before the grid is cleared, so rows from an earlier load
            // stay visible.
            if (members == null || members.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("该维度下未查询到成员数据，请维护体系维度的成员或者使用体系管理员账号重试。", "EpmMemberListPlugin_1", "bd-mpdm-formplugin"));
                return;
            }
            // 本地过滤：根据 leafOnly、编码/名称模糊匹配关键字过滤
            List<Map<String, Object>> filtered = filterMembers(members, leafOnly, filterMemberNos, filterMemberNames);

            if (filtered.isEmpty()) {
                // Clearing the grid here keeps rows from an earlier search from showing beside a
                // "no match" message.
                this.getModel().deleteEntryData(ENTRY_ENTITY);
                this.getView().updateView(ENTRY_ENTITY);
                this.getView().showTipNotification(ResManager.loadKDString("未找到匹配的成员数据。", "EpmMemberListPlugin_2", "bd-mpdm-formplugin"));
                return;
            }
            fillEntryData(filtered);
        } catch (Exception e) {
            log.error(ResManager.loadKDString("查询维度成员失败：%1$s。", "EpmMemberListPlugin_4", "bd-mpdm-formplugin"), modelNumber + ",dimNumber=" + dimNumber, e);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("查询维度成员失败：%1$s。", "EpmMemberListPlugin_4", "bd-mpdm-formplugin"), e.getMessage()));
        }
    }

    /**
     * 本地过滤成员列表。
     *
     * @param members 原始成员列表
     * @param leafOnly 仅显示叶子节点
     * @param filterMemberNos 成员编码过滤关键字集合（空或 null 表示不过滤）
     * @param filterMemberNames 成员名称过滤关键字集合（空或 null 表示不过滤）
     * @return 过滤后的成员列表
     */
    private List<Map<String, Object>> filterMembers(List<Map<String, Object>> members,
                                                    boolean leafOnly,
                                                    Set<String> filterMemberNos,
                                                    Set<String> filterMemberNames) {
        boolean noKeyword = (filterMemberNos == null || filterMemberNos.isEmpty())
                && (filterMemberNames == null || filterMemberNames.isEmpty());
        boolean hasNoFilter = !leafOnly && noKeyword;
        if (hasNoFilter) {
            // With no leaf rule and no keywords the caller gets the same list instance back, not a
            // copy.
            return members;
        }
        Set<String> parentNumbers = null;
        // A member counts as a leaf when no member names it as "parent.number". For example, A (no
        // parent), B (parent A) and C (parent B) give parent set {A, B}, so only C is kept.
        if (leafOnly) {
            parentNumbers = new HashSet<>(members.size());
            for (Map<String, Object> member : members) {
                Object parentNo = member.get("parent.number");
                if (parentNo != null) {
                    parentNumbers.add(parentNo.toString());
                }
            }
        }
        List<Map<String, Object>> filtered = new ArrayList<>();
        for (Map<String, Object> member : members) {
            // 叶子过滤：只保留父编码列表中没有的成员
            if (leafOnly) {
                Object number = member.get("number");
                // A member with no number is never dropped by the leaf rule.
                if (number != null && parentNumbers.contains(number.toString())) {
                    continue;
                }
            }
            // Null number or name becomes "" so the substring tests below never see null.
            String memberNo = member.get("number") != null ? member.get("number").toString() : "";
            String memberName = member.get("name") != null ? member.get("name").toString() : "";
            // 模糊匹配：编码或名称任一匹配即保留（OR关系）
            boolean matchNo = noKeyword
                    || filterMemberNos != null && filterMemberNos.stream().anyMatch(kw -> memberNo.toLowerCase().contains(kw.toLowerCase()));
            // Matching is a case-insensitive substring test; for example, keyword "ab" matches
            // "XAB01". With no keyword at all every member matches.
            boolean matchName = noKeyword
                    || filterMemberNames != null && filterMemberNames.stream().anyMatch(kw -> memberName.toLowerCase().contains(kw.toLowerCase()));
            // The two tests are ORed, and an empty set never matches. With number keywords {"01"}
            // and no name keywords, "X01" is kept and "X02" is dropped, whatever its name.
            if (!matchNo && !matchName) {
                continue;
            }
            filtered.add(member);
        }
        return filtered;
    }

    private void fillEntryData(List<Map<String, Object>> members) {
        // The grid is cleared first, so each call replaces all rows rather than adding to them.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        for (Map<String, Object> member : members) {
            int row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
            Object number = member.get("number");
            Object name = member.get("name");
            // A missing number or name is stored as null in its cell.
            this.getModel().setValue(ENTRY_MEMBER_NO, number != null ? number.toString() : null, row);
            this.getModel().setValue(ENTRY_MEMBER_NAME, name != null ? name.toString() : null, row);
        }
        // The view is refreshed once, after all rows are set.
        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void search(SearchEnterEvent e) {
        // 使用 getSearchFields() 获取搜索字段：每个元素为一个字段组，
        // fieldName 是字段列表，value 是该组的关键字列表。
        List<Map<String, Object>> searchFields = e.getSearchFields();
        // When no keyword survives parsing, both sets stay empty and filterMembers treats the
        // search as unfiltered.
        Set<String> filterMemberNos = new HashSet<>();
        Set<String> filterMemberNames = new HashSet<>();
        if (searchFields != null && !searchFields.isEmpty()) {
            // 从搜索字段中提取关键词，按目标字段分组到对应的过滤集合
            for (Map<String, Object> fieldMap : searchFields) {
                List<String> fieldNames = (List<String>) fieldMap.get("fieldName");
                List<String> values = (List<String>) fieldMap.get("value");
                if (fieldNames == null || values == null) {
                    continue;
                }
                for (String fieldName : fieldNames) {
                    for (String value : values) {
                        if (StringUtils.isBlank(value)) {
                            continue;
                        }
                        // Splitting on a single space can yield empty pieces, which are skipped;
                        // "ab  cd" gives the keywords "ab" and "cd".
                        for (String keyword : value.split(" ")) {
                            if (StringUtils.isBlank(keyword)) {
                                continue;
                            }
                            // A keyword goes into the set for each recognised field listed in its
                            // group; other field names add nothing.
                            if ("filter_memberno".equalsIgnoreCase(fieldName)) {
                                filterMemberNos.add(keyword);
                            } else if ("filter_membername".equalsIgnoreCase(fieldName)) {
                                filterMemberNames.add(keyword);
                            }
                        }
                    }
                }
            }
        }
        String modelNumber = getModelNumber();
        String dimNumber = getDimNumber();
        // The leaf-only flag is reread from the show parameters on every search, so it matches the
        // value used when the form opened.
        boolean leafOnly = Boolean.parseBoolean(
                (String) this.getView().getFormShowParameter().getCustomParam(PARAM_LEAF_ONLY));
        // With a blank model or dimension number the search does nothing and shows no message.
        if (StringUtils.isNotBlank(modelNumber) && StringUtils.isNotBlank(dimNumber)) {
            loadMembers(modelNumber, dimNumber, leafOnly, filterMemberNos, filterMemberNames);
        }
    }

    /**
     * 从显示参数中获取体系编码。
     *
     * @return 体系编码，不存在时返回 null
     */
    private String getModelNumber() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object val = showParameter.getCustomParam(PARAM_MODEL_NUMBER);
        return val != null ? val.toString() : null;
    }

    /**
     * 从显示参数中获取维度编码。
     *
     * @return 维度编码，不存在时返回 null
     */
    private String getDimNumber() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object val = showParameter.getCustomParam(PARAM_DIM_NUMBER);
        return val != null ? val.toString() : null;
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // A double-click does the same as the "ok" operation, returning the first selected row and
        // closing.
        doOk();
    }

    private void doOk() {
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条成员数据。", "EpmMemberListPlugin_3", "bd-mpdm-formplugin"));
            return;
        }
        // When several rows are selected, only the first index in the returned array is used.
        int selectRow = selectRows[0];
        DynamicObject entryEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectRow);
        if (entryEntity == null) {
            return;
        }
        String memberNo = entryEntity.getString(ENTRY_MEMBER_NO);
        String memberName = entryEntity.getString(ENTRY_MEMBER_NAME);
        // Keys are the entry field names "memberno" and "membername", so the parent form reads the
        // result under those keys.
        Map<String, Object> returnData = new HashMap<>(4);
        returnData.put(ENTRY_MEMBER_NO, memberNo);
        returnData.put(ENTRY_MEMBER_NAME, memberName);
        // Data is handed back before close; closing first would leave the parent with nothing to
        // read.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
