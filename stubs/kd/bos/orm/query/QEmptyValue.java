// Stand-in for the host platform: the value of a condition that compares with nothing.
package kd.bos.orm.query;

public class QEmptyValue implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
}
