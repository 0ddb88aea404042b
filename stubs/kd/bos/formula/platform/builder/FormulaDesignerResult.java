// Stand-in for the host platform: what the formula designer gives back.
package kd.bos.formula.platform.builder;

public class FormulaDesignerResult {
    private String formulaAliasStr;
    private String formulaStr;

    public String getFormulaAliasStr() {
        return formulaAliasStr;
    }

    public void setFormulaAliasStr(String formulaAliasStr) {
        this.formulaAliasStr = formulaAliasStr;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr;
    }
}
