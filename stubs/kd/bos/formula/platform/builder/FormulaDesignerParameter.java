// Stand-in for the host platform: what the formula designer is opened with.
package kd.bos.formula.platform.builder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.formula.platform.api.VarInfo;

public class FormulaDesignerParameter {
    private int runMode;
    private boolean editable;
    private String formulaStr;
    private final List<String> entities = new ArrayList<>();
    private final List<VarInfo> vars = new ArrayList<>();
    private final List<String> functions = new ArrayList<>();

    public void setRunMode(int runMode) {
        this.runMode = runMode;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    public void addEntity(String entity) {
        entities.add(entity);
    }

    public void addVarInfo(VarInfo var) {
        vars.add(var);
    }

    /** The engine's own operators: arithmetic and comparison. */
    public void addBaseFormulaFunctions() {
        functions.add("+-*/<>=");
    }

    /** A function set: the public methods of the object. */
    public void addFormulaFunctions(Object functionSet) {
        functions.add(functionSet.getClass().getSimpleName());
    }

    @Override
    public String toString() {
        return "formula=" + formulaStr + ", runMode=" + runMode + ", editable=" + editable + ", entities=" + entities + ", vars=" + vars + ", functions=" + functions;
    }
}
