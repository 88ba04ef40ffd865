/*
 * Prints a trace line, then returns the value's natural logarithm, boxed as Serializable.
 */
import java.io.Serializable;

public class CallExecute {
    public static Serializable exec(Double value) {
        System.out.println("Call execution");
        return Math.log(value);
    }
}
