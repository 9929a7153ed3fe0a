// Stand-in of the host platform (kd.bos): the event that makes the filter summary text. Not the real API.
package kd.bos.report.events;

public class FormatShowFilterEvent {
    private String formatedFilterString;

    public String getFormatedFilterString() {
        return formatedFilterString;
    }

    public void setFormatedFilterString(String formatedFilterString) {
        this.formatedFilterString = formatedFilterString;
    }
}
