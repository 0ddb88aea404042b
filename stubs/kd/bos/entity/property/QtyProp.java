// Stand-in for the host platform: a quantity property.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
    public QtyProp(String name) {
        super(name);
    }
}
