// Stand-in for the host platform: the languages a person may use.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /** The signed-in person's language. */
    public static Lang get() {
        return zh_CN;
    }
}
