// Stand-in of the host platform (kd.bos): a property of a data entity. Not the real API.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    /** The field key. */
    String getName();

    /** The field's label. */
    String getDisplayName();
}
