// Stand-in of the host platform (kd.bos): how a form is opened. Not the real API.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage
}
