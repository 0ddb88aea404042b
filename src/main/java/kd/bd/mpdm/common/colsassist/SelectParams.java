package kd.bd.mpdm.common.colsassist;

import java.util.HashMap;
import java.util.Map;

/**
 * 字段树选择界面的参数
 */
public class SelectParams {

    private static final String JSON_TREE = "jsontree";

    private String jsonTree;

    public void setJsonTree(String jsonTree) {
        this.jsonTree = jsonTree;
    }

    /**
     * 作为界面自定义参数传递
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(2);
        map.put(JSON_TREE, jsonTree);
        return map;
    }
}
