// Stand-in for the host platform: the formula engine: runs a script over variables with the registered function sets.
package kd.bos.formula.platform.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.runner.Formula;

public class FormulaEngine {
    private static final List<Object> FUNCTIONS = new ArrayList<>();

    public static void registerFunctions(Object functionSet) {
        FUNCTIONS.removeIf(f -> f.getClass() == functionSet.getClass());
        FUNCTIONS.add(functionSet);
    }

    public static Object runFormula(String formula, Map<String, Object> values) {
        try {
            return Formula.eval(formula, values, FUNCTIONS);
        } catch (IllegalArgumentException | ClassCastException e) {
            throw new RunFormulaException(e.getMessage(), e);
        }
    }
}
