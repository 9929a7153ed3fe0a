// Stand-in of the host platform (kd.bos): the edit control of a multi-basedata field. Not the real API.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit(String key, IDataEntityProperty property) {
        super(key, property);
    }
}
