// Stand-in for the host platform: a text in the user's language (one language here).
package kd.bos.dataentity.entity;

public class LocaleString {
    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    /** The text in the language named (one language here). */
    public String get(String lang) {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
