/*
 * Tests the filter condition dialog for entity pom_sampleorder given as inline data. On open the
 * grid is drawn, then filled with the condition passed in billfilterstr. OK returns the grid's
 * condition and closes the dialog; cancel only closes it.
 */
package kd.bd.mpdm.formplugin.pmroffset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class BillFilterPluginTest {
    private static Runner open(String filter) {
        // The filter JSON uses escaped double quotes so it nests inside the single-quoted option
        // string as billfilterstr.
        return Runner.open("{'form':'mpdm_billfilter','data':{'pom_sampleorder':[{'id':1,'billno':'MO1','qty':5}]},"
            + "'params':{'entityNumber':'pom_sampleorder','billfilterstr':'" + filter + "'}}");
    }

    @Test
    void openShowsGridWithPassedCondition() {
        // The grid is drawn twice: empty at first, then with the passed row qty > 3.
        assertEquals(List.of("filter grid: filtergridap pom_sampleorder columns 2 rows []",
            "filter grid: filtergridap pom_sampleorder columns 2 rows [qty > 3]"),
            open("{\"filterRow\":[{\"fieldName\":\"qty\",\"compareType\":\">\",\"value\":\"3\"}]}").seen());
    }

    @Test
    void okReturnsConditionAndCancelCloses() {
        Runner r = open("");
        r.seen();
        // With an empty passed filter, OK returns an empty filterRow list under key filter.
        assertEquals(List.of("return: {filter={\"filterRow\":[]}}", "close"), r.step("{'click':'btnok'}"));
        assertEquals(List.of("close"), r.step("{'click':'btncancel'}"));
    }
}
