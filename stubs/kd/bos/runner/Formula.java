// Stand-in for the host platform: the expression evaluator behind both formula engines.
package kd.bos.runner;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class Formula {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\d+(?:\\.\\d+)?|[A-Za-z_\\u4e00-\\u9fa5][\\w.\\u4e00-\\u9fa5]*|\"[^\"]*\"|>=|<=|<>|!=|==|[-+*/(),<>=])");
    private final List<String> tokens = new ArrayList<>();
    private final Map<String, Object> vars;
    private final List<Object> functions;
    private int pos;

    private Formula(String text, Map<String, Object> vars, List<Object> functions) {
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!text.substring(end).isBlank()) {
            throw new IllegalArgumentException("bad formula near: " + text.substring(end));
        }
        this.vars = vars;
        this.functions = functions;
    }

    /** Evaluates the last statement of a ";"-separated formula. */
    public static Object eval(String text, Map<String, Object> vars, List<Object> functions) {
        Object result = null;
        for (String statement : text.split(";")) {
            if (!statement.isBlank()) {
                Formula f = new Formula(statement, vars, functions);
                result = f.compare();
                if (f.pos != f.tokens.size()) {
                    throw new IllegalArgumentException("unexpected " + f.tokens.get(f.pos));
                }
            }
        }
        return result;
    }

    /** Names that the formula reads, in order of appearance, without function names. */
    public static String[] variables(String text) {
        Formula f = new Formula(text.replace(";", " "), null, null);
        Set<String> names = new LinkedHashSet<>();
        for (int i = 0; i < f.tokens.size(); i++) {
            String t = f.tokens.get(i);
            boolean call = i + 1 < f.tokens.size() && "(".equals(f.tokens.get(i + 1));
            if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
                if (!call) {
                    names.add(t);
                }
            }
        }
        return names.toArray(new String[0]);
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("formula ends too early");
        }
        return tokens.get(pos++);
    }

    private Object compare() {
        Object left = sum();
        String op = peek();
        if (op.matches(">=|<=|<>|!=|==|[<>=]")) {
            next();
            int c = num(left).compareTo(num(sum()));
            switch (op) {
                case ">": return c > 0;
                case "<": return c < 0;
                case ">=": return c >= 0;
                case "<=": return c <= 0;
                case "<>": case "!=": return c != 0;
                default: return c == 0;
            }
        }
        return left;
    }

    private Object sum() {
        Object v = product();
        while ("+".equals(peek()) || "-".equals(peek())) {
            BigDecimal r = num(v);
            v = "+".equals(next()) ? r.add(num(product())) : r.subtract(num(product()));
        }
        return v;
    }

    private Object product() {
        Object v = unary();
        while ("*".equals(peek()) || "/".equals(peek())) {
            BigDecimal r = num(v);
            v = "*".equals(next()) ? r.multiply(num(unary())) : r.divide(num(unary()), MathContext.DECIMAL64);
        }
        return v;
    }

    private Object unary() {
        if ("-".equals(peek())) {
            next();
            return num(unary()).negate();
        }
        String t = next();
        if ("(".equals(t)) {
            Object v = compare();
            expect(")");
            return v;
        }
        if (t.startsWith("\"")) {
            return t.substring(1, t.length() - 1);
        }
        if (Character.isDigit(t.charAt(0))) {
            return new BigDecimal(t);
        }
        if ("(".equals(peek())) {
            next();
            List<Object> args = new ArrayList<>();
            while (!")".equals(peek())) {
                args.add(compare());
                if (",".equals(peek())) {
                    next();
                }
            }
            expect(")");
            return call(t, args);
        }
        return variable(t);
    }

    private void expect(String t) {
        if (!t.equals(next())) {
            throw new IllegalArgumentException("expected " + t);
        }
    }

    /** A name is looked up whole first, then as "variable.property.property" on a data entity. */
    private Object variable(String name) {
        if (vars.containsKey(name)) {
            return vars.get(name);
        }
        String[] path = name.split("\\.");
        if (!vars.containsKey(path[0])) {
            throw new IllegalArgumentException("unknown variable " + name);
        }
        Object v = vars.get(path[0]);
        for (int i = 1; i < path.length; i++) {
            v = ((DynamicObject) v).get(path[i]);
        }
        return v;
    }

    private Object call(String name, List<Object> args) {
        for (Object set : functions) {
            for (Method m : set.getClass().getMethods()) {
                if (m.getName().equalsIgnoreCase(name) && m.getParameterCount() == args.size()) {
                    try {
                        return m.invoke(set, args.toArray());
                    } catch (ReflectiveOperationException | IllegalArgumentException e) {
                        throw new IllegalArgumentException(name + ": " + e.getMessage(), e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("unknown function " + name);
    }

    private static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v == null) {
            throw new IllegalArgumentException("null operand");
        }
        return new BigDecimal(v.toString());
    }
}
