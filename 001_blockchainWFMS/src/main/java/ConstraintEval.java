/**
 * Returns false only when the value's absolute value is exactly 10.0, true otherwise.
 */
public class ConstraintEval {
    public static boolean eval(Double value) {
    	boolean result = true;
    	
    	result = result && Math.abs(value) != 10.0;
        return result;
    }
}
