// Stand-in for the host platform: the cache of loaded entities of a type; the stand-in keeps none.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    public DataEntityCacheManager(IDataEntityType type) {
    }

    public void removeByDt() {
    }
}
