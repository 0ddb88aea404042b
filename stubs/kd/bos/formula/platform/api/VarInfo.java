// Stand-in for the host platform: a variable offered in the formula designer.
package kd.bos.formula.platform.api;

public class VarInfo {
    private final String name;
    private final String caption;

    public VarInfo(String name, String caption, String type, String defaultValue, String direction, String group) {
        this.name = name;
        this.caption = caption;
    }

    @Override
    public String toString() {
        return name + ":" + caption;
    }
}
