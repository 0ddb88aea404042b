// Stand-in for the host platform: the formula designer, a modal form that gives back a FormulaDesignerResult as JSON.
package kd.bos.formula.platform.builder;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class FormulaDesigner {
    public static void showModal(IFormView view, CloseCallBack closeCallBack, FormulaDesignerParameter parameter) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_formuladesigner");
        p.setCustomParam("designer", parameter.toString());
        p.setCloseCallBack(closeCallBack);
        view.showForm(p);
    }
}
