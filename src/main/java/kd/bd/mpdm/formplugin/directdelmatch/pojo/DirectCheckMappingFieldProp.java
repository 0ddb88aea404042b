/*
 * Plain holder for five string fields: an id plus two name pairs, targetobjcol/targetobjcolno and
 * sourcebillcol/sourcebillcolno, each with a getter and setter.
 */
package kd.bd.mpdm.formplugin.directdelmatch.pojo;

public class DirectCheckMappingFieldProp {
    private static final long serialVersionUID = -436283988122884086L;

    private String id;
    private String targetobjcol;
    private String targetobjcolno;
    private String sourcebillcolno;
    private String sourcebillcol;

    /**
     * Argument order differs from field order: sourcebillcol comes before sourcebillcolno here, so
     * callers must pass the values in the parameter order.
     */
    public DirectCheckMappingFieldProp(String id, String targetobjcol,String targetobjcolno, String sourcebillcol,String sourcebillcolno) {
        this.id = id;
        this.targetobjcol = targetobjcol;
        this.targetobjcolno = targetobjcolno;
        this.sourcebillcolno = sourcebillcolno;
        this.sourcebillcol = sourcebillcol;
    }

    /**
     * Leaves every field null until its setter is called.
     */
    public DirectCheckMappingFieldProp() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    public String getTargetobjcol() {
        return targetobjcol;
    }

    public void setTargetobjcol(String targetobjcol) {
        this.targetobjcol = targetobjcol;
    }

    public String getTargetobjcolno() {
        return targetobjcolno;
    }

    public void setTargetobjcolno(String targetobjcolno) {
        this.targetobjcolno = targetobjcolno;
    }

    public String getSourcebillcolno() {
        return sourcebillcolno;
    }

    public void setSourcebillcolno(String sourcebillcolno) {
        this.sourcebillcolno = sourcebillcolno;
    }

    public String getSourcebillcol() {
        return sourcebillcol;
    }

    public void setSourcebillcol(String sourcebillcol) {
        this.sourcebillcol = sourcebillcol;
    }

}
