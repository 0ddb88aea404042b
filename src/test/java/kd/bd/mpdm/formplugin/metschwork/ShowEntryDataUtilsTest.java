/*
 * Tests ShowEntryDataUtils against bill 900's data. getDataByEntityNameAndFilters yields rows of
 * an entity that pass a QFilter list, read here as algo Rows. showEntryData writes one entry row
 * per DataSet row into the model, taking each listed field from the same-named column.
 */
package kd.bd.mpdm.formplugin.metschwork;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Runner;
import kd.bos.servicehelper.QueryServiceHelper;

class ShowEntryDataUtilsTest {
    private final IDataModel m = Runner.open("{'data':'src/test/resources/metschwork/movematerials.json','form':'pom_movematerials','pk':900}").model();

    @Test
    void rowsOfEntityPassingFilters() {
        List<String> billnos = new ArrayList<>();
        // Filtering on billno ST-2 yields a single row, with orderentryid 511.
        for (Row row : ShowEntryDataUtils.getDataByEntityNameAndFilters("pom_mftstock", List.of(new QFilter("billno", "=", "ST-2")))) {
            billnos.add(row.getString("billno") + "/" + row.getLong("orderentryid"));
        }
        assertEquals(List.of("ST-2/511"), billnos);
    }

    @Test
    void oneEntryRowPerDataRow() {
        // Aliases billno and id to the entry field names, so each data column meets its field;
        // ordering by id puts bill 602, ST-2, second.
        DataSet data = QueryServiceHelper.queryDataSet("t", "pom_mftstock", "billno estockbillno,id estockid", null, "id");
        ShowEntryDataUtils.showEntryData(m, "stockentry", new String[] {"estockbillno", "estockid"}, data);
        assertEquals(2, m.getEntryRowCount("stockentry"));
        assertEquals("ST-2", m.getValue("estockbillno", 1));
        assertEquals(602L, m.getValue("estockid", 1));
    }
}
