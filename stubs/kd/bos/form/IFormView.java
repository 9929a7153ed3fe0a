// Stand-in of the host platform (kd.bos): the view of an open form. Not the real API.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    /** The control with that key, or null. */
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void setVisible(Boolean visible, String... keys);

    FormShowParameter getFormShowParameter();

    void refresh();

    void updateView(String key);

    void showForm(FormShowParameter parameter);
}
