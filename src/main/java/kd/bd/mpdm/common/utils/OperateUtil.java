/*
 * Creates an operation option that tells the operation to ignore warnings, for calls that run with
 * no user present to confirm them.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.OperateOption;

/**
 * 后台执行操作的选项。
 */
public class OperateUtil {

    /** 后台执行的操作无人应答，故忽略警告。 */
    public static OperateOption createOperateOption() {
        OperateOption option = OperateOption.create();
        // The flag is stored as the string true, not as a Boolean.
        option.setVariableValue("ignorewarn", String.valueOf(true));
        return option;
    }
}
