// Stand-in for the host platform: the spreadsheet-style formula engine.
package kd.bos.formula;

import java.util.List;
import java.util.Map;

import kd.bos.runner.Formula;

public class FormulaEngine {
    public static String[] extractVariables(String expression) {
        return Formula.variables(expression);
    }

    public static Object execExcelFormula(String expression, Map<String, Object> values) {
        return Formula.eval(expression, values, List.of());
    }
}
