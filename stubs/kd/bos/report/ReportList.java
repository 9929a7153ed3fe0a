// Stand-in of the host platform (kd.bos): the list control of a report form. Not the real API.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    /** The rows of the last query. */
    private final List<DynamicObject> rows = new ArrayList<>();

    public ReportList(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public IReportListModel getReportModel() {
        return rows::get;
    }
}
