/*
 * Fills the "entryentity" grid with the other "mpdm_workcentre" records whose resource entries use
 * the resource given in the "resouce" custom parameter. The work centre given in "workcentid" is
 * left out. Both parameters are cast to Long, so the caller must pass them as Long values.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.EventObject;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MPDMSharingResouce extends AbstractFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.initialize();
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Map<String, Object> custom = showParameter.getCustomParams();
		Long workCentid = (Long) custom.get("workcentid");
		Long resourceId = (Long) custom.get("resouce");
		Integer entryIndex = (Integer) custom.get("entryIndex");
		// other work centres that use the same resource
		QFilter resourceFilter[] = new QFilter[] {
				new QFilter("entryresouce.resource", "=", resourceId),
				new QFilter("id", "!=", workCentid) };
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.bd.mpdm.formplugin.routebasedata.MPDMSharingResouce.afterCreateNewData",
				"mpdm_workcentre", "id", resourceFilter, null)) {
			// Existing rows are cleared first, so the grid holds only the query result. Because of
			// that, the new rows start at index 0.
			this.getModel().deleteEntryData("entryentity");
			int i=0;
			for (Row row : queryDataSet) {
				this.getModel().createNewEntryRow("entryentity");
				// i follows the row just created. With two matching work centres, rows 0 and 1 get
				// their ids in turn.
				this.getModel().setValue("workcentnumber", row.getLong("id"), i);
				i++;
			}
		}
	}

}
