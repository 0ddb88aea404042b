package kd.bd.mpdm.formplugin.segresbench;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class RestructTplFormPluginTest {
    private static final String DATA = "{'pom_mftorder':[{'id':50,'treeentryentity':[{'id':501}]}],"
        + "'bd_warehouse':[{'id':11,'isopenlocation':true}],'pom_restructure_product':[{'id':1,'endrestrucorder':["
        + "{'splitorderseq':{'id':501},'splitcostwarehouse':11},{'splitorderseq':{'id':999}}]}]}";
    private final Runner r = Runner.open("{'form':'pom_restructure_product','pk':1,'data':" + DATA + "}");

    @Test
    void missingCostFieldsCancelRestructure() {
        assertEquals(List.of("tip: 工单信息第1行需录入“成本结转物料”。\n工单信息第1行需录入“成本结转组织“。\n"
            + "工单信息第1行需录入“成本结转仓位”。\n工单信息第1行需录入“改制工序号”。\n", "cancel: dorestruc"), r.step("{'op':'dorestruc'}"));
    }

    @Test
    void restructureShowsProgressThenLog() {
        r.step("{'deleteRow':'endrestrucorder','row':0}");
        assertEquals(List.of("success: dorestruc", "show: pom_segresprogress {entity=pom_restructure_product, operatekey=dorestruc} [taskcloseback]"),
            r.step("{'op':'dorestruc'}"));
        assertEquals(List.of("show: bos_list of pom_segreslog where [id = 7]"), r.step("{'close':'7'}"));
    }
}
