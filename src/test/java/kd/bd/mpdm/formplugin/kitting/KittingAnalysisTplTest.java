/*
 * Drives the kitting analysis condition form for record 100: button state on bind, stock setup
 * effects, org inheritance on new rows, and the warehouse and location pickers.
 */
package kd.bd.mpdm.formplugin.kitting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class KittingAnalysisTplTest {
    private final Runner r = Runner.open("{'data':'examples/kitting-data.json','form':'mpdm_kittinganalysiscon','pk':100}");

    @Test
    void buttonsFollowStockSetupOnBind() {
        // The stored stock setup leaves the scope row buttons enabled on bind.
        assertEquals(List.of("enable true: newckentry,deleteckentry"), r.seen());
    }

    @Test
    void stockSetupEmptiesScopeAndHidesPriority() {
        r.seen();
        // Value 1 empties the scope entry, disables its buttons and shows priority; value 3 hides
        // priority.
        assertEquals(List.of("value: stocksetup = 1", "rows deleted: invscopeentity all", "enable false: newckentry,deleteckentry",
            "visible true: priority"), r.step("{'set':'stocksetup','value':'1'}"));
        assertTrue(r.step("{'set':'stocksetup','value':'3'}").contains("visible false: priority"));
    }

    @Test
    void newRowTakesOrgOfRowAbove() {
        r.step("{'addRow':'entryentity'}");
        // New row 1 copies inventory org id 1 from the row above.
        assertEquals(1L, r.model().getValue("inventoryorg_id", 1));
    }

    @Test
    void warehousePickerListsStartedWarehouses() {
        assertTrue(r.step("{'f7':'warehouse','row':0}").contains("picker: bd_warehouse [id in [11, 12]] rows [11, 12]"));
        r.step("{'addRow':'entryentity'}");
        r.step("{'set':'inventoryorg','value':null,'row':1}");
        // With no org the tip uses the 1-based row number 2 and the picker is cancelled.
        assertEquals(List.of("tip: 仓库设置第2行，请先选择库存组织。", "cancel: picker warehouse"), r.step("{'f7':'warehouse','row':1}"));
    }

    @Test
    void locationPickerListsWarehouseLocations() {
        assertTrue(r.step("{'f7':'location','row':0}").contains("tip: 仓库设置第1行，请先选择仓库。"));
        r.step("{'set':'warehouse','value':11,'row':0}");
        // Warehouse 11 offers only location 31.
        assertEquals(List.of("picker: bd_location [id in [31]] rows [31]"), r.step("{'f7':'location','row':0}"));
    }

    @Test
    void warehouseChangeClearsAndLocksLocation() {
        r.step("{'set':'warehouse','value':11,'row':0}");
        r.step("{'set':'location','value':31,'row':0}");
        // Moving from warehouse 11 to 12 clears the location and disables it on row 0.
        assertEquals(List.of("value: warehouse[0] = W12", "value: location[0] = null", "enable false: location row 0"),
            r.step("{'set':'warehouse','value':12,'row':0}"));
    }
}
