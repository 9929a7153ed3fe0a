// Stand-in of the host platform (kd.bos): the data entity a field edit reads its value from. Not the real API.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;

public class BindingContext {
    private final DynamicObject dataEntity;

    public BindingContext(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
