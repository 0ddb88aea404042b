// Stand-in for the host platform: the field a filter column filters on.
package kd.bos.entity.filter;

public class FilterField {
    private final String srcFieldKey;

    public FilterField(String srcFieldKey) {
        this.srcFieldKey = srcFieldKey;
    }

    public String getSrcFieldKey() {
        return srcFieldKey;
    }
}
