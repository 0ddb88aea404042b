// Stand-in for the host platform: hears changes of a form's data.
package kd.bos.entity.datamodel.events;

public interface IDataModelListener {
    void propertyChanged(PropertyChangedArgs e);
}
