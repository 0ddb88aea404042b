// Stand-in for the host platform: the main organisation property of a bill.
package kd.bos.entity.property;

import kd.bos.orm.query.QFilter;

public class MainOrgProp extends BasedataProp {
    public MainOrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    /** Only business units may be the main org. */
    public QFilter getBizOrgFilter() {
        return new QFilter("isbizunit", "=", Boolean.TRUE);
    }
}
