// Stand-in of the host platform (kd.bos): the event that chooses a tree or a flat report list. Not the real API.
package kd.bos.report.events;

public class TreeReportListEvent {
    private boolean treeReportList;

    public TreeReportListEvent(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }

    public boolean isTreeReportList() {
        return treeReportList;
    }

    public void setTreeReportList(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }
}
