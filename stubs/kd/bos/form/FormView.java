// Stand-in of the host platform (kd.bos): a form view that records what the plug-ins ask of it. Not the real API.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FormView implements IFormView {
    private final IDataModel model;
    private final FormShowParameter formShowParameter;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    /** "error: text" / "tip: text", in order. */
    public final List<String> messages = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    /** "refresh", "updateView:key", "setVisible:true|false:keys". */
    public final List<String> viewCalls = new ArrayList<>();

    public FormView(IDataModel model, FormShowParameter formShowParameter) {
        this.model = model;
        this.formShowParameter = formShowParameter;
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /**
     * This stub only appends the text to messages and shows nothing to the user, unlike the host's
     * view, which displays the notification.
     */
    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        viewCalls.add("setVisible:" + visible + ":" + String.join(",", keys));
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void refresh() {
        viewCalls.add("refresh");
    }

    @Override
    public void updateView(String key) {
        viewCalls.add("updateView:" + key);
    }

    /**
     * This stub only records the parameter in shownForms and opens no form, unlike the host's
     * view, which opens it.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }
}
