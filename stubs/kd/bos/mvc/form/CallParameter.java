// Stand-in for the host platform: the arguments of a call sent to the client.
package kd.bos.mvc.form;

import java.util.Arrays;

public class CallParameter {
    private final Object[] args;

    public CallParameter(Object... args) {
        this.args = args;
    }

    public Object[] getargs() {
        return args;
    }

    @Override
    public String toString() {
        return Arrays.toString(args);
    }
}
