/*
 * Tests component replacement on the stock bill with stock.json. The checks cover hidden advanced
 * columns, replacement rows placed under their parents on unsaved bills, and row-click mirrors.
 * They also cover delete guards, replacement deletion, applying a replacement plan through a
 * picker, cost centre filling and audit. open is shared with ManuftechStockEditTest; it does not
 * read the opening messages, so tests here can check them through seen.
 */
package kd.bd.mpdm.formplugin.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;

class ReplaceStockEditTest {
    static Runner open(String more) {
        return Runner.open("{'data':'src/test/resources/mftorder/stock.json','form':'pom_mftstock'," + more + "}");
    }

    @Test
    void advancedColumnsHiddenWhenOff() {
        // On record 600 the five advanced replacement columns are hidden together in one message.
        assertTrue(open("'pk':600").seen().contains("visible false: entrybyratio,replaceratio,repbynum,grouprepclass,kittingrepclass"));
    }

    @Test
    void unsavedBillHangsReplacementRowsUnderParents() {
        // On an unsaved bill, replacement row 3 gets pid 613, its parent row.
        assertEquals(613L, open("'pk':610,'status':'NEW'").model().getValue("pid", 3));
    }

    @Test
    void rowClickShowsReplacement() {
        // Row 0 of record 610 carries a replacement, so its plan, priority and main flag are
        // mirrored and enabled.
        assertTrue(open("'pk':610").step("{'rowClick':'stockentry','row':0}").containsAll(List.of(
            "enable true: replaceplanfield,priorityfield,ismainreplacefield", "value: replaceplanfield = RP1",
            "value: priorityfield = 1", "value: ismainreplacefield = true")));
    }

    @Test
    void replacedRowIsNotDeleted() {
        Runner r = open("'pk':610");
        r.step("{'rowClick':'stockentry','row':0}");
        // A row with a replacement relation cannot be deleted; the tip numbers it one-based as
        // [1], and deleteentry is cancelled.
        assertEquals(List.of("tip: 第[1]行分录存在组件替代关系。", "cancel: deleteentry"), r.step("{'op':'deleteentry'}"));
    }

    @Test
    void replacementDeleted() {
        Runner r = open("'pk':610");
        r.step("{'rowClick':'stockentry','row':0}");
        // Deleting the replacement restores row 0 to ratio 100 and standqty 30, removes
        // replacement row 1, and tells the user to recalc kitted sets by hand.
        assertTrue(r.step("{'op':'replacedelbtn'}").containsAll(List.of("value: useratio[0] = 100", "value: standqty[0] = 30.0000",
            "rows deleted: stockentry [1]", "tip: 替代删除成功，请手工执行生产工单的【计算已领套数】")));
        r.step("{'rowClick':'stockentry','row':1}");
        // After the delete, row 1 (shown as row 2) has no relation, so a second delete is refused.
        assertEquals(List.of("tip: 第2行分录不存在组件替代关系。", "cancel: replacedelbtn"), r.step("{'op':'replacedelbtn'}"));
    }

    @Test
    void planAppliedInsertsReplacementRow() {
        Runner r = open("'pk':620");
        r.step("{'rowClick':'stockentry','row':0}");
        // Applying a plan opens a list picker of replacement plans filtered to 701, with callback
        // key replacesetbtn.
        assertEquals(List.of("show: bos_listf7 of mpdm_replaceplan where [id in [701]] [replacesetbtn]"), r.step("{'op':'replacesetbtn'}"));
        // Closing with plan 701 links row 0 to RP1 and inserts replacement row 1 with material,
        // numerator and warehouse, and its use ratio enabled.
        assertTrue(r.step("{'close':[701]}").containsAll(List.of("value: replaceplan[0] = RP1", "rows added: stockentry [1]",
            "value: materialid[1] = C12", "value: qtynumerator[1] = 6", "value: warehouseid[1] = W41", "enable true: useratio row 1")));
        // The new row's mirrors show supply org M2 with warehouse W42, and out org M1 with
        // warehouse W41.
        assertTrue(r.step("{'rowClick':'stockentry','row':1}").containsAll(List.of("value: supplyorgfield = M2", "value: warehousefield = W42",
            "value: outorgunitfield = M1", "value: outwarehousefield = W41")));
        r = open("'pk':610");
        r.step("{'rowClick':'stockentry','row':0}");
        // Row 0 of record 610 is already replaced, so the button only tips and opens no picker.
        assertEquals(List.of("tip: 第1行分录已经做过组件替代。"), r.step("{'op':'replacesetbtn'}"));
    }

    @Test
    void costCentreFilledOnSubmittedBill() {
        Runner r = open("'pk':600");
        // With status B set first, the inserted replacement row 1 gets cost centre 901.
        r.step("{'set':'billstatus','value':'B'}");
        r.step("{'rowClick':'stockentry','row':0}");
        r.step("{'op':'replacesetbtn'}");
        r.step("{'close':[701]}");
        assertEquals(901L, ((DynamicObject) r.model().getValue("costcenter", 1)).getPkValue());
    }

    @Test
    void auditRefreshes() {
        Runner r = open("'pk':600");
        r.seen();
        // Audit returns a single success message, and the model then holds status C.
        assertEquals(List.of("success: audit"), r.step("{'op':'audit'}"));
        assertEquals("C", r.model().getValue("billstatus"));
    }
}
