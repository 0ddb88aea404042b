// Stand-in for the host platform: the applications of the developer portal; a form belongs to the app its number starts with.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNum) {
        return formNum == null || !formNum.contains("_") ? null : formNum.substring(0, formNum.indexOf('_'));
    }
}
