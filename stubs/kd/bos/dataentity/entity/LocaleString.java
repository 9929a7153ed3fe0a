// Stand-in of the host platform (kd.bos): LocaleString, a text in one language. Not the real API.
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
