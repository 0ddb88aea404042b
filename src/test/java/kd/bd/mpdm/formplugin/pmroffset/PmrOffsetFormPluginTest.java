/*
 * Tests the offset settings form with entity metadata given inline. A new record gets requisition
 * field defaults. Changing an entity or clearing a field resets dependent order text and keys.
 * Filter, sort and field picker dialogs need a business object first, and their returned values
 * are written as display text plus key. Entry-row pickers write name and key onto the row.
 */
package kd.bd.mpdm.formplugin.pmroffset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class PmrOffsetFormPluginTest {
    /**
     * pmts_materialreqlist is the offset-side entity used by default, so offset pickers work
     * without setting osentity.
     */
    private final Runner r = Runner.open("{'form':'mpdm_pmroffset','data':{'bos_entityobject':[{'id':'pmts_materialreqlist'},"
        + "{'id':'pmts_pmroffsetlog','number':'pmts_pmroffsetlog'},{'id':'pom_sampleorder'}],'pom_sampleorder':[{'id':1,'billno':'MO1','qty':5}]}}");
    /**
     * Captured once at field setup, before any step, so it holds only the opening messages.
     */
    private final List<String> opened = r.seen();

    @Test
    void newRecordGetsRequisitionDefaults() {
        assertEquals("requiretypeid", r.model().getValue("osrequiretypefieldkey"));
        assertEquals("actualqty", r.model().getValue("ospassqtyfield"));
        // The eleventh opening message sets the log entity; the check depends on message order.
        assertEquals(List.of("value: oslogentity = pmts_pmroffsetlog"), opened.subList(10, 11));
    }

    @Test
    void entityChangeAndClearingResetKeys() {
        r.step("{'set':'bizorder','value':'qty 正序'}");
        r.step("{'set':'bizorderkey','value':'qty asc'}");
        // A new business entity clears the order text to null and its key to an empty string.
        assertEquals(List.of("value: bizentity = pom_sampleorder", "value: bizorder = null", "value: bizorderkey = "),
            r.step("{'set':'bizentity','value':'pom_sampleorder'}"));
        r.step("{'set':'osorder','value':'billno 正序'}");
        // Changing osentity clears osorder, and no key message follows.
        assertEquals(List.of("value: osentity = pom_sampleorder", "value: osorder = null"),
            r.step("{'set':'osentity','value':'pom_sampleorder'}"));
        // Clearing a field empties its key as well.
        assertEquals(List.of("value: oswbsfield = null", "value: oswbsfieldkey = "), r.step("{'set':'oswbsfield','value':null}"));
    }

    @Test
    void filterDialogTextIsShown() {
        assertEquals(List.of("error: 请选择业务对象。"), r.step("{'click':'biztriggercond'}"));
        r.step("{'set':'bizentity','value':'pom_sampleorder'}");
        // The dialog gets the current condition text (empty) and the entity, with callback key
        // biztriggercond.
        assertEquals(List.of("show: mpdm_billfilter {billfilterstr=, entityNumber=pom_sampleorder} [biztriggercond]"),
            r.step("{'click':'biztriggercond'}"));
        String filter = "{\"filterRow\":[{\"fieldName\":\"qty\",\"compareType\":\">\",\"value\":\"3\"},"
            + "{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":\"MO1\"}]}";
        // Each condition is rendered as field, operator and quoted value, joined by 并且; the raw
        // JSON is kept in biztriggercondjson_tag.
        assertEquals(List.of("value: biztriggercond = qty > '3' 并且 billno = 'MO1'", "value: biztriggercondjson_tag = " + filter),
            r.step("{'close':{'filter':'" + filter + "'}}"));
    }

    @Test
    void sortDialogTextAndKeyAreStored() {
        assertEquals(List.of("error: 请选择业务对象。"), r.step("{'click':'bizorder'}"));
        // The offset-side sort dialog opens without an error because that side already has an
        // entity.
        assertEquals(List.of("show: mpdm_fieldsortway {entityNumber=pmts_materialreqlist, orderback=} [osorder]"),
            r.step("{'click':'osorder'}"));
        // The returned map fills osorder with displayValue and osorderkey with backValue.
        assertEquals(List.of("value: osorder = billno 倒序", "value: osorderkey = billno desc"),
            r.step("{'close':{'displayValue':'billno 倒序','backValue':'billno desc'}}"));
    }

    @Test
    void requireTypePickerOffersRequireTypeFieldsOnly() {
        assertEquals(List.of("error: 请选择业务对象。"), r.step("{'click':'bizexeqtyfield'}"));
        // The tree for the require-type field offers only requiretypeid, with callback key
        // mainFieldSelect_osrequiretypefield.
        assertEquals(List.of("show: mpdm_billfieldselect {treenodes={\"children\":[{\"id\":\"requiretypeid\",\"parentid\":"
            + "\"pmts_materialreqlist\",\"text\":\"requiretypeid\"}],\"id\":\"pmts_materialreqlist\",\"parentid\":\"\",\"text\":"
            + "\"pmts_materialreqlist\"}} [mainFieldSelect_osrequiretypefield]"), r.step("{'click':'osrequiretypefield'}"));
        r.step("{'click':'ospassqtyfield'}");
        // The picked key remainqty fills both the field and its key.
        assertEquals(List.of("value: ospassqtyfield = remainqty", "value: ospassqtyfieldkey = remainqty"), r.step("{'close':'remainqty'}"));
    }

    @Test
    void entryPickerWritesNameAndKeyOnRow() {
        r.step("{'addRow':'entryentity'}");
        assertEquals(List.of("error: 请选择业务对象。"), r.step("{'click':'bizentityname'}"));
        // Everything up to the last space is stripped, leaving only the callback key.
        assertEquals("[entryOsField]", r.step("{'click':'osentityname'}").get(0).replaceAll(".* ", ""));
        // The entry pick is written to row 0, the row added above.
        assertEquals(List.of("value: osentityname[0] = billno", "value: osentitykey[0] = billno"), r.step("{'close':'billno'}"));
    }
}
