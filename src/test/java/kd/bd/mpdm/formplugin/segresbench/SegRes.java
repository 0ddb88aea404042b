package kd.bd.mpdm.formplugin.segresbench;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.runner.Runner;

/** The workbench pages opened on the shared data set segres.json. */
final class SegRes {
    static final String PRODUCT = "pom_restructure_product";
    static final String INVENT = "pom_restructure_invent";
    static final String SEGMENT = "pom_segmentation_product";

    private SegRes() {
    }

    /** The page, its opening lines already read. */
    static Runner open(String form, Object pk) {
        Runner r = Runner.open("{'data':'src/test/resources/segres.json','form':'" + form + "'" + (pk == null ? "" : ",'pk':" + pk) + "}");
        r.seen();
        return r;
    }

    static void has(List<String> seen, String... lines) {
        assertTrue(seen.containsAll(List.of(lines)), seen::toString);
    }
}
