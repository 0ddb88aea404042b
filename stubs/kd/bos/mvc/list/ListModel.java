// Stand-in for the host platform: the data side of a list: the entity it shows.
package kd.bos.mvc.list;

public class ListModel {
    private final String entityId;

    public ListModel(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
