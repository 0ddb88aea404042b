/*
 * Checks the outsourcing variant of the transaction-type edit form. Its type picker lists only
 * domain 5 types. outconversionrule is required only while isautocreat is on. A new record opened
 * from list node 12 gets defaults. opened keeps the lines emitted while opening, captured in the
 * field initializer before any step runs.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class TransactionProductOMEditPluginTest {
    private final Runner r = PropTransactProductListPluginTest.open("mpdm_transactom");
    private final List<String> opened = r.seen();

    @Test
    void typePickerListsOutsourcingTypes() {
        // Only types 12 and 15 pass the domain 5 filter.
        assertEquals(List.of("picker: bd_biztype [domain = '5'] rows [12, 15]"), r.step("{'f7':'transactiontype'}"));
    }

    @Test
    void ruleRequiredWithAutoCreate() {
        assertEquals("mustinput false: outconversionrule", opened.get(5));
        assertEquals(List.of("value: isautocreat = true", "mustinput true: outconversionrule"), r.step("{'set':'isautocreat','value':true}"));
        assertEquals(List.of("value: isautocreat = false", "mustinput false: outconversionrule"), r.step("{'set':'isautocreat','value':false}"));
    }

    @Test
    void newRecordDefaults() {
        List<String> seen = TransactionProductEditPluginTest.newFromList("mpdm_transactom_list", "12");
        // Node 12 shows transactiontype 402 and makes the rule required at once.
        assertEquals(List.of("value: transactiontype = 402", "mustinput true: outconversionrule"), List.of(seen.get(0), seen.get(3)));
        assertEquals(List.of("value: pomorom = O", "visible false: reportautodirectsend"), seen.subList(4, 6));
    }
}
