/*
 * Adds resource-check buttons and result columns to a bill list, shows each row's latest check
 * remark, lets users filter on that remark, and runs the check as a background job. On the first
 * column build, the plugin queries the check configs for the list's entity. For each config it
 * stores the op number, id tag, result field numbers, config id and caption in the page cache as
 * JSON keyed by op number, and the other hooks read that cache rather than query again.
 * ResourceCheckResultDataProvider fills the result column page by page and applies an operator and
 * value that setFilter lifts out of the query. A button click goes through beforeItemClick,
 * itemClick and confirmCallBack to createExecCheckJob, and closedCallBack passes the job's return
 * to handleTaskCallBack.
 */
package kd.bd.mpdm.formplugin.resourcecheck;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * List plugin that keeps its per-op state in the page cache as strings, not in instance fields.
 * The control keys held in fields default to standard list keys, and the public setters can change
 * them.
 */
public class BizResouceCheckCommonListPlugin extends AbstractListPlugin {

	private static final Log logger = LogFactory.getLog(BizResouceCheckCommonListPlugin.class);

	/**
	 * Page cache keys. The op key entry holds a JSON list of op numbers. The result column, id, id
	 * tag and column name entries each hold a JSON map from op number to value. The two flag
	 * entries hold plain true or false text, and the two filter entries hold plain strings for one
	 * lifted filter.
	 */
	private static final String KEY_CACHE_RESOURCECHECK_OPKEY = "pagecacheResoueceCheckOpKey";

	/**
	 * Holds the full result field number as configured, which is used to read and write the row
	 * property.
	 */
	private static final String KEY_CACHE_RESOURCECHECK_RESULTCOLUMNA = "pagecacheResourceCheckResultColumnA";

	/**
	 * Holds the result field number with its first dotted segment removed, which is used as the
	 * list column's field key.
	 */
	private static final String KEY_CACHE_RESOURCECHECK_RESULTCOLUMNB = "pagecacheResourceCheckResultColumnB";

	private static final String KEY_CACHE_RESOURCECHECKID = "pagecacheResourceCheckId";

	private static final String KEY_CACHE_RESOURCECHECK_IDSETTAG = "pagecacheResourceIdSetTag";

	/**
	 * Set to true after a pass over the configs, so later column builds on the same page skip the
	 * query.
	 */
	private static final String KEY_CACHE_ISADDBUTTONANDCOLUMN = "pagecacheIsAddButtonAndColumn";

	private static final String KEY_CACHE_ISEXISTRESULTCOLUMN = "pagecacheIsExistsResourceResultColumn";

	/**
	 * Holds the operator and the value of a result-column filter that setFilter took out of the
	 * query; the op number it belongs to is kept under a separate literal key.
	 */
	private static final String KEY_CACHE_RESOURCECHECKFILTER_QCP = "pagecacheResourceColumnFilterQCP";

	private static final String KEY_CACHE_RESOURCECHECKFILTER_VALUE = "pagecacheResourceColumnFilterValue";

	private static final String KEY_CACHE_COLUMNFIELDNAME = "pagecacheColumnFieldName";

	/**
	 * The boolean getters compare against this case-insensitively, so a missing entry or any other
	 * text reads as false.
	 */
	private static final String KEY_ISTRUE_STR = "true";

	/**
	 * Keys used to find the toolbar, the close button, the grid view and the bill list on the
	 * view.
	 */
	private String toolBarAp = "toolbarap";

	private String tblCloseAp = "tblclose";

	private String gridViewAp = "gridview";

	private String billListAp = "billlistap";

	public String getBillListAp() {
		return billListAp;
	}

	public void setBillListAp(String billlistAp) {
		this.billListAp = billlistAp;
	}

	/**
	 * Returns the primary keys of the rows selected in the bill list; createExecCheckJob casts
	 * each one to Long.
	 */
	public Object[] getSelectIdValues() {
		BillList billList = this.getView().getControl(getBillListAp());
		ListSelectedRowCollection selects = billList.getSelectedRows();
		return selects.getPrimaryKeyValues();
	}

	/**
	 * Resource project name passed to ResManager.loadKDString for every localized message in this
	 * class.
	 */
	public static final String APPPARAM = "bd-mpdm-formplugin";

	/**
	 * Dispatches a realtime scheduled job that runs the check task in the background and shows a
	 * progress form on this view. The job carries the page id, the tag id from buildResultData,
	 * the source map and the check ids as parameters. Any exception is logged and rethrown as a
	 * KDBizException with the same message.
	 */
	public void createJob(Long tagId, Set<Long> allResourceCheckIdSet, String operateKey,
			Map<Long, Set<Long>> srcMap) {
		try {
			String formNum = ((ListView) this.getView()).getBillFormId();
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
			// The app id comes from the show parameter when it is set, otherwise from the app that
			// owns the bill form; it reaches the task through the appId parameter.
			String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum
					: this.getView().getFormShowParameter().getAppId();
			// Falls back to a fixed app id when neither source gives one.
			appId = StringUtils.isEmpty(appId) ? "msplan" : appId;
			JobInfo jobInfo = new JobInfo();
			jobInfo.setRunByLang(Lang.get());
			jobInfo.setAppId("msplan");
			jobInfo.setJobType(JobType.REALTIME);
			jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
			jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
			jobInfo.setName("msplan-resourcecheck-task-job");
			// A fresh UUID on each dispatch, so every run is a separate job.
			String jobId = UUID.randomUUID().toString();
			jobInfo.setId(jobId);
			jobInfo.setTaskClassname("kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckTask");
			Map<String, Object> params = new HashMap<>(16);
			params.put("appId", appId);
			params.put("formNum", formNum);
			params.put("pageId", this.getPageCache().getPageId());
			params.put("tagid", tagId);
			params.put("srcmap", srcMap);
			// The check ids are sent as the Set's toString text, such as [101, 102], not as a
			// collection.
			params.put("resourcecheckids", allResourceCheckIdSet.toString());
			jobInfo.setParams(params);
			// operateKey becomes the close callback's action id, which closedCallBack checks
			// against the cached op keys to route the result here.
			CloseCallBack closeCallBack = new CloseCallBack(this, operateKey);
			JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
			jobFormInfo.setCaption(ResManager.loadKDString("资源检查异步任务的执行", "BizResouceCheckCommonListPlugin_06", APPPARAM));
			jobFormInfo.setCloseCallBack(closeCallBack);
			// Lets the user send the job to the background or stop it from the progress form.
			jobFormInfo.setCanBackground(true);
			jobFormInfo.setCanStop(true);
			jobFormInfo.setClickClassName("kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckClickTask");
			JobForm.dispatch(jobFormInfo, this.getView());
		} catch (Exception e1) {
			logger.warn("ResourceCheckListFormPlugin.execcheck error", e1);
			throw new KDBizException(new ErrorCode("0", e1.getMessage()), new Object[0]);
		}
	}

	/**
	 * Reads a finished task from the returned map: returnData must be a Map whose taskinfo entry
	 * is a TaskInfo JSON string, and the task must have ended. The task data is JSON with msg and
	 * msgType. msgType picks an error notice, a message box or a success notice, and only the
	 * success case refreshes the list so the new remarks show. An unfinished task or an unknown
	 * msgType does nothing, and any exception is only logged as a warning.
	 */
	public void handleTaskCallBack(Object returnData) {
		try {
			if (returnData instanceof Map) {
				Map<String, Object> result = (Map<String, Object>) returnData;
				if (result.containsKey("taskinfo")) {
					String taskInfoStr = (String) result.get("taskinfo");
					if (!StringUtils.isBlank(taskInfoStr)) {
						TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
						if (taskInfo.isTaskEnd()) {
							String data = taskInfo.getData();
							Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
							IFormView view = this.getView();
							// String.valueOf turns a missing key into the text null instead of
							// failing, so a missing msgType falls to the default branch.
							String msg = String.valueOf(dataMap.get("msg"));
							String msgType = String.valueOf(dataMap.get("msgType"));
							switch (msgType) {
							case "errorNotice":
								view.showErrorNotification(msg);
								break;
							case "showMess":
								view.showMessage(msg);
								break;
							case "successNotice":
								// showTime must be an Integer in the parsed data; any other type
								// fails the cast and ends in the warning log.
								Integer showTime = (Integer) dataMap.get("showTime");
								view.showSuccessNotification(msg, showTime);
								BillList billList = this.getView().getControl(getBillListAp());
								billList.refresh();
								break;
							default:
								break;
							}
						}
					}
				}
			}
		} catch (Exception e1) {
			logger.warn("ResourceCheckExecBaseFormPlugin.handleTaskCallBack error", e1);
		}
	}

	public String getToolBarAp() {
		return toolBarAp;
	}

	public void setToolBarAp(String toolBarap) {
		this.toolBarAp = toolBarap;
	}

	public String getTblCloseTag() {
		return tblCloseAp;
	}

	public void setTblCloseTag(String tblclose) {
		this.tblCloseAp = tblclose;
	}

	public String getGridViewAp() {
		return gridViewAp;
	}

	public void setGridViewAp(String gridvp) {
		this.gridViewAp = gridvp;
	}

	/**
	 * Entity number of the list's bill form; the view must be a ListView for this cast to succeed.
	 */
	public String getBizEntityId() {
		return ((ListView) this.getView()).getBillFormId();
	}

	/**
	 * Comma-separated fields read from each check config by getResourceCheckObj.
	 */
	public String getSelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",").append("opnumber");
		sb.append(",").append("opname");
		sb.append(",").append("idsetfieldtag");
		sb.append(",").append("bizresultfieldname");
		sb.append(",").append("bizresultfieldnumber");
		return sb.toString();
	}

	/**
	 * Loads the check configs whose main entity is this list's bill form and that match the
	 * status, enable and default conditions. Each row can become one toolbar button and one result
	 * column.
	 */
	public DynamicObjectCollection getResourceCheckObj() {
		String entityId = getBizEntityId();
		QFilter qfilter = new QFilter("mainentity", "=", entityId);
		qfilter.and(new QFilter("status", "=", "C"));
		qfilter.and(new QFilter("enable", "=", "1"));
		qfilter.and(new QFilter("isdefault", "=", "1"));
		return QueryServiceHelper.query("msplan_resourcecheck", getSelectProperties(), qfilter.toArray());
	}

	/**
	 * Appends opKey to the cached JSON list with no duplicate check. The caller only runs while
	 * the add-control flag is unset, and it sets that flag in the same pass.
	 */
	public void setCacheResourceCheckOpKey(String opKey) {
		String cacheValue = this.getPageCache().get(KEY_CACHE_RESOURCECHECK_OPKEY);
		List<String> cacheValueList = new ArrayList<String>(8);
		if (cacheValue != null) {
			cacheValueList.addAll(JSON.parseObject(cacheValue, List.class));
		} else {
			cacheValueList = new ArrayList<String>(8);
		}
		cacheValueList.add(opKey);
		this.getPageCache().put(KEY_CACHE_RESOURCECHECK_OPKEY, JSON.toJSONString(cacheValueList));
	}

	/**
	 * Returns the cached op numbers, or a new empty list when nothing is cached.
	 */
	public List<String> getCacheResourceCheckOpKey() {
		String cacheValue = this.getPageCache().get(KEY_CACHE_RESOURCECHECK_OPKEY);
		if (cacheValue == null) {
			return new ArrayList<String>(8);
		}
		List<String> list = JSON.parseObject(cacheValue, List.class);
		return list;
	}

	/**
	 * Tests whether one op number is in the same cached list; with no cache it returns false.
	 */
	public boolean getCacheResourceCheckOpKey(String opKey) {
		String cacheValue = this.getPageCache().get(KEY_CACHE_RESOURCECHECK_OPKEY);
		if (cacheValue == null) {
			return false;
		}
		List<String> list = JSON.parseObject(cacheValue, List.class);
		return list.contains(opKey);
	}

	/**
	 * Read-modify-write of the cached map from op number to caption: it parses the current JSON,
	 * puts opKey and writes the whole map back, so an earlier entry for opKey is replaced.
	 */
	public void setCacheColumnFieldName(String opKey, String columnFieldName) {
		String cacheValue = this.getPageCache().get(KEY_CACHE_COLUMNFIELDNAME);
		Map<String, String> cacheValueMap = JSON.parseObject(cacheValue, Map.class);
		if (cacheValue != null) {
			cacheValueMap.putAll(JSON.parseObject(cacheValue, Map.class));
		} else {
			cacheValueMap = new HashMap<String, String>(8);
		}
		cacheValueMap.put(opKey, columnFieldName);
		this.getPageCache().put(KEY_CACHE_COLUMNFIELDNAME, JSON.toJSONString(cacheValueMap));
	}

	/**
	 * Returns the text after the last dot of the cached caption, so a.b.Result gives Result. A dot
	 * at index 0 is kept, and a missing cache or entry gives an empty string.
	 */
	public String getCacheColumnFieldName(String opKey) {
		String cacheValue = this.getPageCache().get(KEY_CACHE_COLUMNFIELDNAME);
		if (cacheValue == null) {
			return "";
		}
		Map<String, String> cacheValueMap = JSON.parseObject(cacheValue, Map.class);
		cacheValue = cacheValueMap.get(opKey);
		int index = cacheValue == null ? -1 : cacheValue.lastIndexOf(".");
		if (index > 0) {
			cacheValue = cacheValue.substring(index + 1);
		}
		return StringUtils.isEmpty(cacheValue) ? "" : cacheValue;
	}

	/**
	 * Stores the full result field number for opKey; the data provider and setFilter use this form
	 * to find the row property and the filter.
	 */
	public void setCacheResourceCheckResultColumnA(String opKey, String columnname) {
		String cacheValue = this.getPageCache().get(KEY_CACHE_RESOURCECHECK_RESULTCOLUMNA);
		Map<String, String> cacheValueMap = JSON.parseObject(cacheValue, Map.class);
		if (cacheValue != null) {
			cacheValueMap.putAll(JSON.parseObject(cacheValue, Map.class));
		} else {
			cacheValueMap = new HashMap<String, String>(8);
		}
		cacheValueMap.put(opKey, columnname);
		this.getPageCache().put(KEY_CACHE_RESOURCECHECK_RESULTCOLUMNA, JSON.toJSONString(cacheValueMap));
	}

	/**
	 * Returns an empty string when the cache or the entry for opKey is missing.
	 */
	public String getCacheResourceCheckResultColumnA(String opKey) {
		String cacheValue = this.getPageCache().get(KEY_CACHE_RESOURCECHECK_RESULTCOLUMNA);
		if (cacheValue == null) {
			return "";
		}
		Map<String, String> cacheValueMap = JSON.parseObject(cacheValue, Map.class);
		cacheValue = cacheValueMap.get(opKey);
		return StringUtils.isEmpty(cacheValue) ? "" : cacheValue;
	}

	/**
	 * Stores the shortened result field number. It becomes the column's list field key and the
	 * field name that billListHyperLinkClick matches.
	 */
	public void setCacheResourceCheckResultColumnB(String opKey, String columnname) {
		String cacheValue = this.getPageCache().get(KEY_CACHE_RESOURCECHECK_RESULTCOLUMNB);
		Map<String, String> cacheValueMap = JSON.parseObject(cacheValue, Map.class);
		if (cacheValue != null) {
			cacheValueMap.putAll(JSON.parseObject(cacheValue, Map.class));
		} else {
			cacheValueMap = new HashMap<String, String>(8);
		}
		cacheValueMap.put(opKey, columnname);
		this.getPageCache().put(KEY_CACHE_RESOURCECHECK_RESULTCOLUMNB, JSON.toJSONString(cacheValueMap));
	}

	public String getCacheResourceCheckResultColumnB(String opKey) {
		String cacheValue = this.getPageCache().get(KEY_CACHE_RESOURCECHECK_RESULTCOLUMNB);
		if (cacheValue == null) {
			return "";
		}
		Map<String, String> cacheValueMap = JSON.parseObject(cacheValue, Map.class);
		cacheValue = cacheValueMap.get(opKey);
		return StringUtils.isEmpty(cacheValue) ? "" : cacheValue;
	}

	/**
	 * Stores the config id for opKey as text in the cached JSON map.
	 */
	public void setCacheResourceCheckId(String opKey, String resourceCheckId) {
		String cacheValue = this.getPageCache().get(KEY_CACHE_RESOURCECHECKID);
		Map<String, String> cacheValueMap = JSON.parseObject(cacheValue, Map.class);
		if (cacheValue != null) {
			cacheValueMap.putAll(cacheValueMap);
		} else {
			cacheValueMap = new HashMap<String, String>(8);
		}
		cacheValueMap.put(opKey, resourceCheckId);
		this.getPageCache().put(KEY_CACHE_RESOURCECHECKID, JSON.toJSONString(cacheValueMap));
	}

	/**
	 * Parses the cached config id. 0 means no config, and beforeItemClick treats that as not
	 * loaded. A non-numeric entry makes Long.parseLong throw.
	 */
	public Long getCacheResourceCheckId(String opKey) {
		String cacheValue = this.getPageCache().get(KEY_CACHE_RESOURCECHECKID);
		if (cacheValue == null) {
			return 0L;
		}
		Map<String, String> cacheValueMap = JSON.parseObject(cacheValue, Map.class);
		cacheValue = cacheValueMap.get(opKey);
		return StringUtils.isEmpty(cacheValue) ? 0L : Long.parseLong(cacheValue);
	}

	/**
	 * Stores which row field holds the business id that is sent to the check and used to look up
	 * results.
	 */
	public void setCacheResourceIdSetTag(String opKey, String idSetTag) {
		String cacheValue = this.getPageCache().get(KEY_CACHE_RESOURCECHECK_IDSETTAG);
		Map<String, String> cacheValueMap = JSON.parseObject(cacheValue, Map.class);
		if (cacheValue != null) {
			cacheValueMap.putAll(JSON.parseObject(cacheValue, Map.class));
		} else {
			cacheValueMap = new HashMap<String, String>(8);
		}
		cacheValueMap.put(opKey, idSetTag);
		this.getPageCache().put(KEY_CACHE_RESOURCECHECK_IDSETTAG, JSON.toJSONString(cacheValueMap));
	}

	/**
	 * Defaults to id, meaning the row's primary key; any other value names a row property that is
	 * read as a long.
	 */
	public String getCacheResourceIdSetTag(String opKey) {
		String cacheValue = this.getPageCache().get(KEY_CACHE_RESOURCECHECK_IDSETTAG);
		if (cacheValue == null) {
			return "id";
		}
		Map<String, String> cacheValueMap = JSON.parseObject(cacheValue, Map.class);
		cacheValue = cacheValueMap.get(opKey);
		return StringUtils.isEmpty(cacheValue) ? "id" : cacheValue;
	}

	public void setCacheIsAddControl(String istrue) {
		this.getPageCache().put(KEY_CACHE_ISADDBUTTONANDCOLUMN, istrue);
	}

	/**
	 * The flag is stored as plain text, not JSON; only a case-insensitive true counts.
	 */
	public boolean getCacheIsAddControl() {
		String cacheValue = this.getPageCache().get(KEY_CACHE_ISADDBUTTONANDCOLUMN);
		return KEY_ISTRUE_STR.equalsIgnoreCase(cacheValue);
	}

	public void setCacheIsExistResultColumn(String istrue) {
		this.getPageCache().put(KEY_CACHE_ISEXISTRESULTCOLUMN, istrue);
	}

	/**
	 * Reads the flag written by beforeCreateListColumns, which holds the value for the last config
	 * that pass handled.
	 */
	public boolean getCacheIsExistResultColumn() {
		String cacheValue = this.getPageCache().get(KEY_CACHE_ISEXISTRESULTCOLUMN);
		return KEY_ISTRUE_STR.equalsIgnoreCase(cacheValue);
	}

	/**
	 * Stores the operator text from QFilter.getCP, such as = or like, which isMatchFilter
	 * compares.
	 */
	public void setCacheResourceFilterQCP(String qcp) {
		this.getPageCache().put(KEY_CACHE_RESOURCECHECKFILTER_QCP, qcp);
	}

	public String getCacheResourceFilterQCP() {
		return this.getPageCache().get(KEY_CACHE_RESOURCECHECKFILTER_QCP);
	}

	public void setCacheResourceFilterValue(String value) {
		this.getPageCache().put(KEY_CACHE_RESOURCECHECKFILTER_VALUE, value);
	}

	/**
	 * Returns an empty string when unset, so getData can call startsWith on it directly.
	 */
	public String getCacheResourceFilterValue() {
		String cacheValue = this.getPageCache().get(KEY_CACHE_RESOURCECHECKFILTER_VALUE);
		return StringUtils.isEmpty(cacheValue) ? "" : cacheValue;
	}

	/**
	 * True when the list is shown as a selection list, detected by listf7 in the form id; the
	 * column and data provider hooks skip their work in that mode.
	 */
	public boolean isF7OpenMode() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		if (formShowParameter instanceof ListShowParameter) {
			return formShowParameter.getFormId().contains("listf7");
		} else {
			return false;
		}
	}

	/**
	 * On a page's first build it loads the configs and caches each config's op number, id tag,
	 * result field numbers, id and caption. It then adds toolbar buttons for ops that have no
	 * button in the form's list metadata. Unless the result-column flag is set, it adds one result
	 * column per cached op key. Later builds skip the query and work from the cache.
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
		super.beforeCreateListColumns(e);
		if (this.isF7OpenMode()) {
			return;
		}
		// Both flags come from the page cache, so repeated builds on the same page reuse the first
		// pass.
		boolean isAddControl = getCacheIsAddControl();
		boolean isExistsResultColumn = getCacheIsExistResultColumn();
		long startTime = System.currentTimeMillis();
		if (!isAddControl) {
			DynamicObjectCollection resourceChecks = this.getResourceCheckObj();
			List<Map<String, String>> listColumnGroups = new ArrayList<>(8);
			for (DynamicObject resourceCheck : resourceChecks) {
				if (resourceCheck != null) {
					if (resourceCheck == null) {
						this.setCacheIsAddControl(KEY_ISTRUE_STR);
						return;
					}
					String opNumber = resourceCheck.getString("opnumber");
					String opName = resourceCheck.getString("opname");
					// A config without an op number or name ends the pass and marks the controls
					// as added. Configs after it in the result get no button or column on this
					// page, and configs before it keep their cached values.
					if (StringUtils.isEmpty(opNumber) || StringUtils.isEmpty(opName)) {
						this.setCacheIsAddControl(KEY_ISTRUE_STR);
						return;
					}
					String resultFieldNumber = resourceCheck.getString("bizresultfieldnumber");
					// For example, entry.result gives result; a value without a dot is used as is.
					String resultFieldNumberB = getLastStr(resultFieldNumber, ".");
					// Looks up the list metadata for a button keyed by the op number, for the
					// close button, and for a column bound to the short result field.
					Map<String, Object> existObjMap = getExistsDataMap(opNumber, resultFieldNumberB);
					// Only ops without a button already designed into the list get a generated
					// one.
					if (!existObjMap.containsKey(opNumber)) {
						Map<String, String> listColumnGroup = new HashMap<>(8);
						listColumnGroup.put("opNumber", opNumber);
						listColumnGroup.put("opName", opName);
						listColumnGroup.put("resultFieldNumberB", resultFieldNumberB);
						listColumnGroups.add(listColumnGroup);
					}
					// Overwritten for each config, so after the loop it holds the value for the
					// last config.
					isExistsResultColumn = existObjMap.containsKey(resultFieldNumberB);
					this.setCacheIsExistResultColumn(isExistsResultColumn ? "true" : "false");
					this.setCacheResourceCheckOpKey(opNumber);
					this.setCacheResourceIdSetTag(opNumber, resourceCheck.getString("idsetfieldtag"));
					this.setCacheResourceCheckResultColumnA(opNumber, resultFieldNumber);
					this.setCacheResourceCheckResultColumnB(opNumber, resultFieldNumberB);
					this.setCacheResourceCheckId(opNumber, resourceCheck.getString("id"));
					this.setCacheColumnFieldName(opNumber, resourceCheck.getString("bizresultfieldname"));
					// Set inside the loop, so an empty query result leaves the flag unset and the
					// query runs again on the next build.
					this.setCacheIsAddControl(KEY_ISTRUE_STR);
				}
			}
			if (!listColumnGroups.isEmpty()) {
				addResourceCheckButton(listColumnGroups);
			}
		}
		// Runs on both first and later builds using the cached op keys; with no cached ops nothing
		// is added.
		if (!isExistsResultColumn) {
			List<String> opKeys = this.getCacheResourceCheckOpKey();
			if (opKeys != null) {
				for (String opKey : opKeys) {
					String resultFieldNumber = this.getCacheResourceCheckResultColumnB(opKey);
					String columnFieldName = this.getCacheColumnFieldName(opKey);
					createResourceCheckResultColumn(e, resultFieldNumber, columnFieldName);
				}
			}
		}
		long endTime = System.currentTimeMillis() - startTime;
		logger.info("BizResouceCheckCommonListPlugin,addcolumn and addbutton cost:" + endTime + "ms,entityNumber = "
				+ getBizEntityId());
	}

	/**
	 * Builds a hyperlinked list column bound to columnFieldNumber, keyed by that number plus
	 * listap and captioned with the cached name. For example, field result gives the key
	 * resultlistap. ResourceCheckResultDataProvider supplies its values, and clicks on it reach
	 * billListHyperLinkClick.
	 */
	public void createResourceCheckResultColumn(BeforeCreateListColumnsArgs e, String columnFieldNumber,
			String columnFieldName) {
		ListColumn addColumn = new ListColumn();
		addColumn.setCaption(new LocaleString(columnFieldName));
		addColumn.setKey(columnFieldNumber + "listap");
		addColumn.setListFieldKey(columnFieldNumber);
		addColumn.setAutoTextWrap(true);
		addColumn.setColumnOrder(true);
		addColumn.setWidth(new LocaleString("8%"));
		addColumn.setVisible(63);
		addColumn.setDesignHidden(false);
		addColumn.setInvisible(true);
		addColumn.setParentViewKey(getGridViewAp());
		addColumn.setHyperlink(true);
		addColumn.setSeqColumnType("NotSeq");
		e.getListColumns().add(addColumn);
	}

	/**
	 * Replaces the data provider only outside selection mode, which matches the column hook, so a
	 * result column and its values appear together.
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
		super.beforeCreateListDataProvider(e);
		if (!this.isF7OpenMode()) {
			e.setListDataProvider(new ResourceCheckResultDataProvider());
		}
	}

	/**
	 * Fills the resource check result column from the latest check results and applies the cached result column filter.
	 */
	class ResourceCheckResultDataProvider extends ListDataProvider {
		/**
		 * For each cached op key it collects the business ids of the fetched page and runs one
		 * query for their latest remarks under that op's config. It then writes each remark into
		 * the row's full result property. An op is skipped when the first row lacks the id tag
		 * property or the result property. When setFilter stored a filter for this op, only the
		 * matching rows are kept.
		 */
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			DynamicObjectCollection colls = super.getData(start, limit);
			if (null != colls && !colls.isEmpty()) {
				List<String> opKeys = getCacheResourceCheckOpKey();
				if (opKeys != null) {
					for (String opKey : opKeys) {
						long startTime = System.currentTimeMillis();
						String idSetTag = getCacheResourceIdSetTag(opKey);
						// With the tag id the row's primary key is used; otherwise the row
						// property named by the tag, read as a long.
						boolean isIdTag = "id".equalsIgnoreCase(idSetTag);
						String resultColumn = getCacheResourceCheckResultColumnA(opKey);
						Set<Long> bizIdSet = new HashSet<Long>(colls.size());
						DynamicObject dyn0 = colls.get(0);
						// Only the first row is checked, because every row of the page shares the
						// collection's type.
						boolean isExistsIdtagColumn = isIdTag ? true : dyn0.containsProperty(idSetTag);
						boolean isExistsResultColumn = dyn0.containsProperty(resultColumn);
						if (isExistsIdtagColumn && isExistsResultColumn) {
							for (DynamicObject dyn : colls) {
								bizIdSet.add(isIdTag ? (Long) dyn.getPkValue() : dyn.getLong(idSetTag));
							}
							if (bizIdSet.isEmpty()) {
								return colls;
							}
							String qcp = getCacheResourceFilterQCP();
							String value = getCacheResourceFilterValue();
							// Filtering applies only to the op whose number setFilter stored under
							// the separate filter op key; the other ops just fill their values.
							boolean needFilter = !StringUtils.isEmpty(qcp) && opKey.equals(
									BizResouceCheckCommonListPlugin.this.getPageCache().get("pagecacheResourceColumnFilterOpKey"));
							// Percent signs at the ends pick the like mode: %ok% means contains,
							// ok% means starts with, and %ok means ends with. Every percent sign
							// is then removed before comparing.
							boolean isLeftLike = value.startsWith("%");
							boolean isRightLike = value.endsWith("%");
							if (isLeftLike || isRightLike) {
								value = value.replace("%", "");
							}
							// Gives a map from business id to remark for the whole page; an id
							// with no result maps to null, so its cell is set to null.
							Map<Long, String> resultMap = queryLastCheckResult(bizIdSet, idSetTag,
									getCacheResourceCheckId(opKey));
							DynamicObjectCollection newColls = new DynamicObjectCollection(colls.getDynamicObjectType(),
									colls.getParent());
							for (DynamicObject dyn : colls) {
								Long bizId = isIdTag ? (Long) dyn.getPkValue() : dyn.getLong(idSetTag);
								String objectValue = resultMap.get(bizId);
								dyn.set(resultColumn, resultMap.get(bizId));
								// When filtering, rows that fail are left out of newColls; without
								// a filter, newColls stays empty and is not used.
								if (needFilter) {
									if (isMatchFilter(qcp, value, objectValue, isLeftLike, isRightLike)) {
										newColls.add(dyn);
									}
								}
							}
							// The filter runs in memory on the page the superclass already
							// fetched, so a filtered page can hold fewer than limit rows. The
							// later op keys fill their result columns on the filtered page; an
							// empty one is returned at once.
							if (needFilter) {
								colls = newColls;
								if (colls.isEmpty()) {
									return colls;
								}
							}
						}
						long endTime = System.currentTimeMillis() - startTime;
						logger.info("BizResouceCheckCommonListPlugin,set resourcecheckresult column value cost:"
								+ endTime + "ms,entityNumber = " + getBizEntityId() + ",colls.size=" + colls.size());
					}
				}
			}
			return colls;
		}
	}

	/**
	 * Tests one filter operator against a row's remark text. is null and is not null treat an
	 * empty string like null, while = and != compare whole strings. like uses the percent flags:
	 * value ok with only the right flag matches okay but not look, and with neither flag it never
	 * matches. not like ignores the flags and tests containment. Any other operator lets the row
	 * through.
	 */
	private boolean isMatchFilter(String qcp, String value, String newValue, boolean isLeftLike, boolean isRightLike) {
		if (qcp.equals("is not null")) {
			return !StringUtils.isEmpty(newValue);
		} else if (qcp.equals("is null")) {
			return StringUtils.isEmpty(newValue);
		} else if (qcp.equals("=")) {
			return kd.bos.dataentity.utils.StringUtils.equals(newValue, value);
		} else if (qcp.equals("!=")) {
			return !kd.bos.dataentity.utils.StringUtils.equals(newValue, value);
		} else if (qcp.equals("like")) {
			if (newValue == null) {
				return false;
			}
			return isLeftLike && isRightLike ? newValue.contains(value)
					: isLeftLike ? newValue.endsWith(value) : isRightLike ? newValue.startsWith(value) : false;
		} else if (qcp.equals("not like")) {
			return newValue == null || !newValue.contains(value);
		}
		return true;
	}

	/**
	 * Queries result records by business ids, this list's entity, the id tag and the config id,
	 * and maps each bizbillid to its checkremark. When several records share a bizbillid, the last
	 * one read replaces the earlier ones in the map.
	 */
	private Map<Long, String> queryLastCheckResult(Set<Long> bizIdSet, String idSetTag, Long srcResourceCheckId) {
		QFilter qfilter = new QFilter("bizbillid", "in", bizIdSet);
		qfilter.and(new QFilter("bizentity", "=", getBizEntityId()));
		qfilter.and(new QFilter("bizidtag", "=", idSetTag));
		qfilter.and(new QFilter("srcresourcecheck", "=", srcResourceCheckId));
		DynamicObjectCollection bizResults = QueryServiceHelper.query("msplan_bizbillcheckresult",
				getBizResultProperties(), new QFilter[] { qfilter });
		Map<Long, String> resultMap = new HashMap<>(bizResults.size());
		for (DynamicObject bizResult : bizResults) {
			resultMap.put(bizResult.getLong("bizbillid"), bizResult.getString("checkremark"));
		}
		return resultMap;
	}

	/**
	 * Uses the same conditions for one business id and returns the record id. 0 stands for none,
	 * which billListHyperLinkClick reports as missing data.
	 */
	private Long queryLastCheckResultId(Long bizId, String idSetTag, Long srcResourceCheckId) {
		QFilter qfilter = new QFilter("bizbillid", "=", bizId);
		qfilter.and(new QFilter("bizentity", "=", getBizEntityId()));
		qfilter.and(new QFilter("bizidtag", "=", idSetTag));
		qfilter.and(new QFilter("srcresourcecheck", "=", srcResourceCheckId));
		DynamicObject bizResult = QueryServiceHelper.queryOne("msplan_bizbillcheckresult", "id", new QFilter[] { qfilter });
		return bizResult == null ? 0L : bizResult.getLong("id");
	}

	/**
	 * Fields read from each result record: bizbillid becomes the map key and checkremark the shown
	 * value.
	 */
	private String getBizResultProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",").append("bizbillid");
		sb.append(",").append("checkremark");
		return sb.toString();
	}

	/**
	 * For a resource-check button, asks for confirmation and uses the op number as the callback id
	 * so confirmCallBack can route the answer. Other buttons only get the base handling.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		List<String> resourceCheckOp = this.getCacheResourceCheckOpKey();
		if (resourceCheckOp.contains(evt.getItemKey())) {
			ConfirmCallBackListener listener = new ConfirmCallBackListener(evt.getItemKey(), this);
			String msg = ResManager.loadKDString("您确定要对选择的数据执行检查吗？", "BizResouceCheckCommonListPlugin_03", APPPARAM);
			this.getView().showConfirm(msg, MessageBoxOptions.YesNo, listener);
		}
	}

	/**
	 * Cancels a resource-check click with a tip when no row is selected, or when the cached config
	 * id for that op is 0 or missing.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		List<String> resourceCheckOp = this.getCacheResourceCheckOpKey();
		if (resourceCheckOp.contains(evt.getItemKey())) {
			Object[] pks = getSelectIdValues();
			if (pks == null || pks.length < 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择需要进行资源检查的数据行。", "BizResouceCheckCommonListPlugin_02", APPPARAM));
				evt.setCancel(true);
				return;
			}
			Long resourceCheckId = getCacheResourceCheckId(evt.getItemKey());
			if (resourceCheckId == null || resourceCheckId.equals(0L)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("未加载到符合条件的资源检查项目。", "BizResouceCheckCommonListPlugin_04", APPPARAM));
				evt.setCancel(true);
			}
		}
	}

	/**
	 * Starts the check only when the callback id is a cached op key and the user answered Yes.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		List<String> resourceCheckOp = this.getCacheResourceCheckOpKey();
		if (resourceCheckOp.contains(callBackId)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			if (MessageBoxResult.Yes.equals(result)) {
				createExecCheckJob(callBackId);
			}
		}
	}

	/**
	 * Runs the check for the selected rows in four steps. genSrcMap expands the op's config into
	 * itself and its sub-configs, the remote service prepares result data and returns a tag id,
	 * and a new check log is written for every involved config. Finally the job is dispatched with
	 * that tag id, so the dispatch has to come last.
	 */
	public void createExecCheckJob(String operateKey) {
		Object[] entryPrimaryKeyValues = getSelectIdValues();
		Set<Long> allResourceCheckIds = new HashSet<>(16);
		// Each selected key must be a Long; any other type throws ClassCastException.
		Set<Long> bizIdSet = Arrays.stream(entryPrimaryKeyValues).mapToLong((obj) -> {
			return (Long) obj;
		}).boxed().collect(Collectors.toSet());
		Long resourceCheckId = this.getCacheResourceCheckId(operateKey);
		Set<Long> resourceCheckIdSet = new HashSet<>(16);
		resourceCheckIdSet.add(resourceCheckId);
		Map<Long, Set<Long>> srcMap = new HashMap<>(16);
		// Fills allResourceCheckIds and srcMap starting from the one config id.
		genSrcMap(resourceCheckIdSet, allResourceCheckIds, srcMap);
		// Only the selected op's own config id is sent here, not the sub-config ids.
		Long tagId = buildResultData(bizIdSet, resourceCheckIdSet);
		buildCheckLog(allResourceCheckIds);
		createJob(tagId, allResourceCheckIds, operateKey, srcMap);
	}

	/**
	 * Creates and saves one new log per config, then points each config's checklog field at the
	 * saved log whose resourcecheck equals its id, and saves the configs. If the first save
	 * returns null, the configs are not updated.
	 */
	public static void buildCheckLog(Set<Long> resourceCheckIds) {
		QFilter qfilter = new QFilter("id", "in", resourceCheckIds);
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("msplan_resourcecheck", "id,checklog",
				new QFilter[] { qfilter });
		List<DynamicObject> resultList = new ArrayList<>(8);
		for (DynamicObject dyn : dynamicObjects) {
			resultList.add(createCheckLog(dyn));
		}
		Object[] savedLogs = SaveServiceHelper.save(resultList.toArray(new DynamicObject[resultList.size()]),
				OperateOption.create());
		if (savedLogs != null) {
			for (DynamicObject dyn : dynamicObjects) {
				for (Object o : savedLogs) {
					DynamicObject result = (DynamicObject) o;
					// getLong gives primitive longs, so equal ids compare as equal here.
					if (dyn.getLong("id") == result.getLong("resourcecheck")) {
						dyn.set("checklog", result);
					}
				}
			}
			SaveServiceHelper.save(dynamicObjects);
		}
	}

	/**
	 * Builds an unsaved log for one config, with a newly generated id that also serves as its
	 * number, the current user as creator and the current time as create time.
	 */
	private static DynamicObject createCheckLog(DynamicObject dyn) {
		Long tagId = ORM.create().genLongId("msplan_resourcechecklog");
		DynamicObject result = BusinessDataServiceHelper.newDynamicObject("msplan_resourcechecklog");
		result.set("id", tagId);
		result.set("number", tagId);
		result.set("resourcecheck", dyn.getPkValue());
		result.set("resourcecheckstatus", 'A');
		result.set("createtime", new Date());
		result.set("creator", RequestContext.get().getCurrUserId());
		result.set("status", "C");
		result.set("enable", '1');
		return result;
	}

	/**
	 * Calls the named remote service with the business ids and config ids and returns the Long it
	 * yields, which becomes the job's tag id.
	 */
	private Long buildResultData(Set<Long> bizIds, Set<Long> resourceCheckIds) {
		return (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
				"IResourceCheckBuildResult", "buildResultData",
				new Object[] { bizIds, resourceCheckIds });
	}

	/**
	 * Maps each queried config id to itself and adds it to allResourceCheckIds. A config whose
	 * checkrange is B also adds its subid, and the sub id maps back to the parent. For example,
	 * query rows (10, 20) and (10, 21) give all = {10, 20, 21} and srcMap 10→{10}, 20→{10},
	 * 21→{10}.
	 */
	private void genSrcMap(Set<Long> resourceCheckIds, Set<Long> allResourceCheckIds, Map<Long, Set<Long>> srcMap) {
		QFilter qfilter = new QFilter("id", "in", resourceCheckIds);
		DynamicObjectCollection coll = queryResourceCheckByFilter(qfilter);
		for (DynamicObject entry : coll) {
			Long itemId = entry.getLong("id");
			addToLongMap(itemId, itemId, srcMap);
			allResourceCheckIds.add(itemId);
			if ("B".equals(entry.getString("checkrange"))) {
				Long subItemId = entry.getLong("subid");
				allResourceCheckIds.add(subItemId);
				addToLongMap(subItemId, itemId, srcMap);
			}
		}
	}

	/**
	 * Adds value to the set under key and creates the set on first use; the put then stores the
	 * same set again for an existing key.
	 */
	private void addToLongMap(Long key, Long value, Map<Long, Set<Long>> map) {
		Set<Long> idSet = map.get(key);
		if (idSet == null) {
			idSet = new HashSet<Long>(16);
		}
		idSet.add(value);
		map.put(key, idSet);
	}

	/**
	 * The group entry's item field is aliased as subid for genSrcMap.
	 */
	private DynamicObjectCollection queryResourceCheckByFilter(QFilter qfilter) {
		String selectFields = "id,checkrange,groupcheckentry.resourcecheckitem subid, resultentitynumber,mainentity";
		return QueryServiceHelper.query("msplan_resourcecheck", selectFields, new QFilter[] { qfilter });
	}

	/**
	 * Maps each config id to its result entity number, falling back to the default through
	 * getResultEntityNumber.
	 */
	private Map<Long, String> queryResourceCheckResultEntityNumber(Set<Long> subIdset) {
		QFilter qfilter = new QFilter("id", "in", subIdset);
		DynamicObjectCollection coll = queryResourceCheckByFilter(qfilter);
		Map<Long, String> dataMap = new HashMap<Long, String>(16);
		for (DynamicObject entry : coll) {
			Long itemId = entry.getLong("id");
			String resultentitynumber = getResultEntityNumber(entry.getString("resultentitynumber"));
			dataMap.put(itemId, resultentitynumber);
		}
		return dataMap;
	}

	/**
	 * An empty configured number falls back to the default result entity.
	 */
	private String getResultEntityNumber(String oldEntityNumber) {
		return StringUtils.isEmpty(oldEntityNumber) ? "msplan_checkresult" : oldEntityNumber;
	}

	/**
	 * Ignores a close that returns no data. Only action ids that are cached op keys, which
	 * createJob sets on the close callback, reach handleTaskCallBack.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData == null) {
			return;
		}
		List<String> resourceCheckOp = this.getCacheResourceCheckOpKey();
		if (resourceCheckOp.contains(actionId)) {
			this.handleTaskCallBack(closedCallBackEvent.getReturnData());
		}
	}

	/**
	 * Builds a toolbar button keyed and identified by the op number and captioned with the op
	 * name. It deletes any control with that key so a rebuild does not add a second one, then
	 * inserts the button at addIndex - 1.
	 */
	public void addResourceCheckButton(int addIndex, String keyNumber, String keyName) {
		Toolbar toolbarap = this.getView().getControl(getToolBarAp());
		List<Map<String, Object>> items = new ArrayList<>(16);
		BarItemAp barItemAp = new BarItemAp();
		barItemAp.setKey(keyNumber);
		barItemAp.setId(keyNumber);
		barItemAp.setName(new LocaleString(keyName));
		items.add(barItemAp.createControl());
		toolbarap.deleteControls(new String[] { keyNumber });
		toolbarap.insertControls(addIndex - 1, items);
	}

	/**
	 * A single op gets one button placed from the close button's index. Two or more ops share one
	 * drop-down keyed resourcecheckitem, and each item is keyed and identified by its op number,
	 * which is the key the click handlers look up.
	 */
	public void addResourceCheckButton(List<Map<String, String>> list) {
		if (list.isEmpty()) {
			return;
		}
		if (list.size() == 1) {
			for (Map<String, String> map : list) {
				Map<String, Object> existObjMap = this.getExistsDataMap(map.get("opNumber"),
						map.get("resultFieldNumberB"));
				Object tblCloseObj = existObjMap.get(getTblCloseTag());
				// The position comes from the close button's designed index; for example, index 5
				// leads to an insert at 3 after the two subtractions.
				int addIndex = tblCloseObj == null ? 0 : ((BarItemAp) tblCloseObj).getIndex();
				this.addResourceCheckButton(addIndex - 1, map.get("opNumber"), map.get("opName"));
			}
		} else {
			Toolbar toolbarap = this.getView().getControl("toolbarap");
			List<Map<String, Object>> items = new ArrayList<>();
			BarItemAp barItemAp = new BarItemAp();
			barItemAp.setKey("resourcecheckitem");
			barItemAp.setId("resourcecheckitem");
			barItemAp.setName(new LocaleString(
					ResManager.loadKDString("资源检查", "BizResouceCheckCommonListPlugin_11", APPPARAM)));
			List<DropdownItem> dropdownItems = barItemAp.getDropdownItems();
			int size = 0;
			for (Map<String, String> map : list) {
				Map<String, Object> existObjMap = this.getExistsDataMap(map.get("opNumber"),
						map.get("resultFieldNumberB"));
				Object tblCloseObj = existObjMap.get(getTblCloseTag());
				int addIndex = tblCloseObj == null ? 0 : ((BarItemAp) tblCloseObj).getIndex();
				// Only the first op sets the drop-down's index, and the items are numbered 0, 1, 2
				// in list order.
				if (size == 0) {
					barItemAp.setIndex(addIndex - 1);
				}
				DropdownItem dropdownItem = new DropdownItem();
				dropdownItem.setKey(map.get("opNumber"));
				dropdownItem.setId(map.get("opNumber"));
				dropdownItem.setIndex(size);
				dropdownItem.setTitle(new LocaleString(map.get("opName")));
				dropdownItems.add(dropdownItem);
				size++;
			}
			items.add(barItemAp.createControl());
			// The drop-down is appended with addControls, and its place comes from the index set
			// on the bar item.
			toolbarap.addControls(items);
		}
	}

	/**
	 * Reads the runtime form metadata of the list's entity and scans the list metadata of each
	 * basedata form item. The map gets the close bar item under the close key, the op's bar item
	 * under its op number, and the column whose list field is resultFieldNumber under that number.
	 * Anything not found is simply absent.
	 */
	public Map<String, Object> getExistsDataMap(String resourceCheckOpNumber, String resultFieldNumber) {
		Map<String, Object> dataMap = new HashMap<>(16);
		String formId = MetadataDao.getIdByNumber(this.getBizEntityId(), MetaCategory.Form);
		FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
		List<ControlAp<?>> controlAps = formMetadata.getItems();
		String tblCloseTag = this.getTblCloseTag();
		for (ControlAp<?> control : controlAps) {
			if (control instanceof BasedataFormAp) {
				BasedataFormAp basedataFormAp = (BasedataFormAp) control;
				FormMetadata listMeta = basedataFormAp.getListMeta();
				List<ControlAp<?>> listControlAps = listMeta.getItems();
				for (ControlAp<?> listcontrol : listControlAps) {
					if (listcontrol instanceof BarItemAp) {
						BarItemAp toolbarAp = (BarItemAp) listcontrol;
						if (tblCloseTag.equals(toolbarAp.getKey())) {
							dataMap.put(tblCloseTag, toolbarAp);
						}
						if (resourceCheckOpNumber.equals(toolbarAp.getKey())) {
							dataMap.put(resourceCheckOpNumber, toolbarAp);
						}
					}
					if (listcontrol instanceof ListColumnAp) {
						ListColumnAp columnAp = (ListColumnAp) listcontrol;
						if (resultFieldNumber.equals(columnAp.getListFieldId())) {
							dataMap.put(resultFieldNumber, columnAp);
						}
					}
				}
			}
		}
		return dataMap;
	}

	/**
	 * A click on a field named like an op number is cancelled. A click on an op's result column is
	 * cancelled and opens that row's latest check result in a new main tab in view mode, or shows
	 * a tip when there is none. Clicks on other fields pass through.
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs e) {
		super.billListHyperLinkClick(e);
		if (e == null || e.getFieldName() == null)
			return;
		List<String> resourceCheckOp = getCacheResourceCheckOpKey();
		for (String resourceCheckOpNumber : resourceCheckOp) {
			String fieldName = e.getFieldName();
			if (resourceCheckOpNumber.equalsIgnoreCase(fieldName)) {
				e.setCancel(true);
				return;
			} else {
				String resultColumn = getCacheResourceCheckResultColumnB(resourceCheckOpNumber);
				if (resultColumn != null && resultColumn.equalsIgnoreCase(fieldName)) {
					e.setCancel(true);
					BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) e.getHyperLinkClickEvent();
					ListSelectedRow currentRow = event.getCurrentRow();
					String idSetTag = getCacheResourceIdSetTag(resourceCheckOpNumber);
					boolean isIdTag = "id".equalsIgnoreCase(idSetTag);
					// With a non-id tag, the row's entry primary key is used as the business id.
					Long bizId = isIdTag ? (Long) currentRow.getPrimaryKeyValue()
							: (Long) currentRow.getEntryPrimaryKeyValue();
					// A null or 0 business id ends the handler without a tip.
					if (bizId != null && !bizId.equals(0L)) {
						Long bizResultId = queryLastCheckResultId(bizId, idSetTag,
								getCacheResourceCheckId(resourceCheckOpNumber));
						if (bizResultId != null && !bizResultId.equals(0L)) {
							BillShowParameter showParameter = new BillShowParameter();
							showParameter.setFormId("msplan_bizbillcheckresult");
							showParameter.setPkId(bizResultId);
							showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
							showParameter.setStatus(OperationStatus.VIEW);
							this.getView().showForm(showParameter);
							continue;
						} else {
							this.getView().showTipNotification(ResManager.loadKDString(
									"未找到检查结果表的数据，请刷新后重试。", "BizResouceCheckCommonListPlugin_05", APPPARAM));
						}
					}
					return;
				}
			}
		}
	}

	/**
	 * Takes a condition on a result column out of the query and caches its operator and value for
	 * the data provider. The cached operator and value are cleared first, so filtering stops
	 * unless this search has such a condition again. The filter op key entry stays but is ignored
	 * while the operator is empty.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> filters = e.getQFilters();
		List<String> resourceCheckOp = this.getCacheResourceCheckOpKey();
		setCacheResourceFilterQCP("");
		setCacheResourceFilterValue("");
		for (String resourceCheckOpNumber : resourceCheckOp) {
			String resultColumn = getCacheResourceCheckResultColumnA(resourceCheckOpNumber);
			// An op without a cached result field ends the whole method, so the ops after it are
			// not examined.
			if (StringUtils.isEmpty(resultColumn)) {
				return;
			}
			QFilter resultColumnFilter = null;
			for (QFilter filter : filters) {
				String selectField = filter.getProperty();
				List<QFilter.QFilterNest> allFilters = filter.getNests(true);
				for (final QFilter.QFilterNest sub : allFilters) {
					QFilter qfSub = sub.getFilter();
					String subfieldNumber = qfSub.getProperty();
					// This is a substring match on the property name. Once it matches, only this
					// nested condition is taken out of the outer filter; its other nests stay, joined
					// with AND as the result condition is.
					if (subfieldNumber.contains(resultColumn)) {
						resultColumnFilter = qfSub;
						List<QFilter.QFilterNest> nests = filter.getNests(false);
						filter.clearNests();
						for (QFilter.QFilterNest nest : nests) {
							if (nest.getFilter() != qfSub) {
								filter.and(nest.getFilter());
							}
						}
						break;
					}
				}
				// The scan continues after a nested match, so a later filter can replace it; a
				// match on an outer filter's own property stops the scan.
				if (selectField.contains(resultColumn)) {
					resultColumnFilter = filter;
					break;
				}
			}
			if (resultColumnFilter != null) {
				// The value must be a String, null or an empty value; any other type fails the
				// cast below.
				setCacheResourceFilterQCP(resultColumnFilter.getCP());
				Object value = resultColumnFilter.getValue();
				setCacheResourceFilterValue((value == null) || (value instanceof QEmptyValue) ? "" : (String) value);
				// Removed from the event's filter list, and the data provider applies it in memory
				// instead.
				filters.remove(resultColumnFilter);
				// Conditions joined to the result condition stay in the query.
				for (QFilter.QFilterNest nest : resultColumnFilter.getNests(false)) {
					filters.add(nest.getFilter());
				}
				// Records which op the cached operator belongs to; getData reads this literal key
				// to decide where to filter.
				this.getPageCache().put("pagecacheResourceColumnFilterOpKey", resourceCheckOpNumber);
			}
		}
	}

	/**
	 * Returns the part after the first occurrence of chars; for example, a.b.c with a dot gives
	 * b.c, and without a match str comes back unchanged.
	 */
	private String getLastStr(String str, String chars) {
		int firstDotIndex = str.indexOf(chars);
		if (firstDotIndex != -1) {
			str = str.substring(firstDotIndex + 1);
		}
		return str;
	}

}
