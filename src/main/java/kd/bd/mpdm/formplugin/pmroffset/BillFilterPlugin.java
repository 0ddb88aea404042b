/*
 * Backs a popup dialog in which the user edits a filter condition for one entity and hands it back
 * to the calling form as JSON. On new data it reads the entity identifier from the show
 * parameters, resets the filter grid with that entity's filter columns, and reloads any previously
 * saved filter JSON into the grid. The OK button serializes the grid's current condition under
 * "filter", adds the caller's "rowIndex" when one was passed, returns the map to the parent and
 * closes. Cancel closes without returning anything.
 */
package kd.bd.mpdm.formplugin.pmroffset;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 单据过滤条件弹窗界面插件
 */
public class BillFilterPlugin extends AbstractFormPlugin{
    /**
     * 实体标识参数
     */
    public static final String BillFilter_entityNumber = "entityNumber";
    /**
     * Custom parameter key under which the caller passes a previously saved filter condition as
     * JSON. It is applied only after the grid has been initialized for the entity.
     */
    public static final String BillFilterStr = "billfilterstr";
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String KEY_BTNOK = "btnok";
    private static final String Key_filtergridap = "filtergridap";
    /**
     * Result map kept on the plugin instance and filled only by returnDataToParent. It always gets
     * "filter" and gets "rowIndex" only when the caller supplied one.
     */
    private Map<String, Object> returnMap=new HashMap<>();
    /**
     * 注册监听
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_BTNCANCEL,KEY_BTNOK);
    }

    /**
     * 窗口初始化
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam(BillFilter_entityNumber);
        // Without an entity identifier there is no source for filter columns, so both grid
        // initialization and the echo of a saved filter are skipped.
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }
        // 初始化过滤栏
        this.initFilterCondition(entityNumber);
        String filterJson = (String) this.getView().getFormShowParameter().getCustomParam(BillFilterStr);
        // This must run after initFilterCondition, because the columns and entity number have to
        // be set before a saved condition can be shown. The saved condition then replaces the
        // emptied one set there.
        if(!StringUtils.isBlank(filterJson)){
            this.setDataFilter(filterJson);
        }
    }

    private void initFilterCondition(String entityNumber) {
        FilterGrid filterGrid = (FilterGrid)this.getControl(Key_filtergridap);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition fc = filterGridState.getFilterCondition();
        // The grid's existing condition has its rows cleared and is then set back as the value, so
        // the grid always opens empty before any echo.
        fc.getFilterRow().clear();
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // 获取数据实体的过滤字段
        List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
        // 设置过滤栏字段
        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber(entityNumber);
        filterGrid.SetValue(fc);
        // Pushes the new columns and value of the filter grid to the client view.
        this.getView().updateView(Key_filtergridap);
    }

    private void setDataFilter(String dataFilter){
        FilterCondition filterCondition = SerializationUtils.fromJsonString(dataFilter, FilterCondition.class);
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl(Key_filtergridap);
        filterGrid.SetValue(filterCondition);
    }
    /**
     * 按钮点击事件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key =((Control) evt.getSource()).getKey();
        if (KEY_BTNOK.equalsIgnoreCase(key)){
            //回传数据
            returnDataToParent();
        }else if(KEY_BTNCANCEL.equalsIgnoreCase(key)){
            this.getView().close();
        }
    }

    /**
     * 回传数据
     */
    private void returnDataToParent(){
        FilterGrid filterGrid=(FilterGrid)this.getView().getControl(Key_filtergridap);
        FilterGrid.FilterGridState filterGridState=filterGrid.getFilterGridState();
        String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        returnMap.put("filter",filterString);
        // rowIndex lets the parent tell which of its own rows opened this dialog. It is copied
        // through unchanged and omitted when absent.
        Integer rowIndex = (Integer)this.getView().getFormShowParameter().getCustomParam("rowIndex");
        if(rowIndex!=null){
            returnMap.put("rowIndex",rowIndex);
        }
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }
}
