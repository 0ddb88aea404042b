// Stand-in for the host platform: deletes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int before = Store.rows(entity).size();
        Store.rows(entity).removeIf(row -> QFilter.testAll(filters, row));
        return before - Store.rows(entity).size();
    }

    public static void delete(String entity, Object[] pks) {
        for (Object pk : pks) {
            Store.remove(entity, pk);
        }
    }
}
