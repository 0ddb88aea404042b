// Stand-in for the host platform: an import starts: the source bills and the import options.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> sourceDataList;
    private final Map<String, Object> option;

    public InitImportDataEventArgs(Object model, List<Map<String, Object>> sourceDataList, Map<String, Object> option) {
        super(model);
        this.sourceDataList = sourceDataList;
        this.option = option;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
