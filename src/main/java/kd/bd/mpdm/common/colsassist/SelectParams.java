/*
 * Carries the field tree JSON and the single or multiple choice to the picker form. The caller
 * fills jsonTree and calls toMap for the custom parameters, and the opened form reads them back
 * with fillByFormShowParameter.
 */
package kd.bd.mpdm.common.colsassist;

import java.util.HashMap;
import java.util.Map;

/**
 * 字段树选择界面的参数：字段树 JSON 与单选/多选，经界面的自定义参数传递
 */
public class SelectParams {
    private static final String KEY_JSON_TREE = "jsontree";
    private static final String KEY_MULTI = "multi";

    private String jsonTree;
    private boolean multi;

    public void fillByFormShowParameter(Map<String, Object> customParams) {
        this.jsonTree = (String) customParams.get(KEY_JSON_TREE);
        Object multiValue = customParams.get(KEY_MULTI);
        // Accepts a Boolean or its text form; a missing value, or any text other than true
        // ignoring case, means single choice.
        this.multi = multiValue != null && Boolean.parseBoolean(multiValue.toString());
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(2);
        map.put(KEY_JSON_TREE, jsonTree);
        // multi has no setter, so a map built without first filling from parameters always carries
        // false.
        map.put(KEY_MULTI, multi);
        return map;
    }

    public String getJsonTree() {
        return jsonTree;
    }

    public void setJsonTree(String jsonTree) {
        this.jsonTree = jsonTree;
    }

    public boolean isMulti() {
        return multi;
    }
}
