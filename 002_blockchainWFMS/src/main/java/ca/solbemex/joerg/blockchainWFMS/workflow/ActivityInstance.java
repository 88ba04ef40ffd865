package ca.solbemex.joerg.blockchainWFMS.workflow;

import ca.solbemex.joerg.blockchainWFMS.PetriNet.Transition;
import ca.solbemex.joerg.blockchainWFMS.main.BlockChainUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;

import javax.lang.model.SourceVersion;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.ToolProvider;

/** Represents the information for one activity, i.e. the PN and case it belongs to, the activity name, the
 * input parameters, and the callback method.
 */
public class ActivityInstance implements Serializable {
	private Transition t;                  // the transition associated with this activity
	private PetriNetInstance pni;          // the Petri net instance that contains this activity
	private Map<String, Serializable> inputValues;  // the input parameters of this activity

	public ActivityInstance(PetriNetInstance pni, Transition t) {
		this.pni = pni;
		this.t = t;

		inputValues = new TreeMap<String, Serializable>();
		for (String inName : t.getActivity().getInputs()) {
			inputValues.put(inName, BlockChainUtils.deepCopy(pni.getValues().get(inName)));
		}
	}

	/** Return the reference to the PetriNetInstance of which this activity is a member.
	 *
	 * @return The PetriNetInstance of which this activity is a member.
	 */
	public PetriNetInstance getPNI() {
		return this.pni;
	}

	/** Set the PetriNetInstance.
	 *
	 * @param pni The PetriNetInstance to be associated with this activity.
	 */
	public void setPNI(PetriNetInstance pni) {
		this.pni = pni;
	}

	/** Return a reference to the transition associated with this activity.
	 *
	 * @return The Transition for which this object represents an ActivityInstance.
	 */
	public Transition getTransition() {
		return this.t;
	}

	/** Return the name of the PetriNet.
	 *
	 * @return The name of the PetriNet of which the Transition associated with this Activity instance is a member.
	 */
	protected String getPNName() {
		return this.pni.getNet().getName();
	}

	/** Return the ID of the case that this transition belongs to.
	 *
	 * @return The ID of the case to which this Transition belongs.
	 */
	protected UUID getCaseId() {
		return this.pni.getId();
	}

	/** Return the values to be used for execution of this activity.
	 *
	 * @return A map from variable name to serializable object that serve as inputs for this activity.
	 */
	protected Map<String, Serializable> getInputValues() {
		return this.inputValues;
	}

	/** Return the names of the output variables.
	 *
	 * @return The names of the output variables that this Transition returns.
	 */
	protected Set<String> getOutputVariables() {
		return this.t.getActivity().getOutputs();
	}

	/** Set new values for the process variables.  These values are copies (deep == Java serialized) of the
	 * parameter values, so subsequent changes to the parameter values do not affect the instance variables.
	 *
	 * @param outputs The new output values.
	 */
	protected void setOutputValues(Map<String, Serializable> outputs) {
		for (Map.Entry<String, Serializable> e : outputs.entrySet()) {
			// store a copy without a reference to the original object
			this.pni.getValues().put(e.getKey(), BlockChainUtils.deepCopy(e.getValue()));
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(getCaseId(), getPNName(), t.getName());
	}

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        ActivityInstance other = (ActivityInstance) obj;
        return Objects.equals(getCaseId(), other.getCaseId()) && Objects.equals(getPNName(), other.getPNName())
                && Objects.equals(t.getName(), other.t.getName());
    }

	/** Return a readable representation of the ActivityInstance.
	 *
	 * @return A String representing this ActivityInstance
	 */
	public String toString() {
		return new String("Instance of " + t.getName()
				+ " for PN " + getPNName() + " for case " + getCaseId().toString());
	}

	/** Return the result of the transition's callback method.
	 *
	 * @return A map from the first output variable name to the value returned by the callback method, or null if the call failed.
	 */
	public Map<String, Serializable> callExecute() {
		// The exec class, the exec method and the inputs are named in the generated source, so each
		// must be a plain Java name; with any other name nothing is compiled and null is returned.
		if (!SourceVersion.isName(String.valueOf(getTransition().getActivity().getExecClass()))
				|| !SourceVersion.isName(String.valueOf(getTransition().getActivity().getExecMethod()))
				|| !inputValues.keySet().stream().allMatch(SourceVersion::isName)) {
			System.err.println("Invalid name in the activity of " + getTransition().getName());
			return null;
		}
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null) {
			System.err.println("No system Java compiler");
			return null;
		}
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		StringWriter writer = new StringWriter(); PrintWriter out = new PrintWriter(writer);
		out.println("import java.io.Serializable;");
		for (@SuppressWarnings("rawtypes") Class cl : getPNI().getNet().getVariables().values()) {
			out.println("import " + cl.getName() + ";");
		}
		out.println("import " + getTransition().getActivity().getExecClass() + ";");
		out.println("public class CallExecute {");
		out.print("  public static Serializable exec(");
		Iterator<String> iter = inputValues.keySet().iterator();
		while (iter.hasNext()) {
			String name = iter.next();
			out.print(getPNI().getNet().getVariables().get(name).getName() + " " + name);
			if (iter.hasNext()) {
				out.print(", ");
			}
		}
		out.println(") {");
		out.print("    Serializable r = "
				+ getTransition().getActivity().getExecClass() + "."
				+ getTransition().getActivity().getExecMethod() + "(");
		iter = inputValues.keySet().iterator();
		while (iter.hasNext()) {
			String name = iter.next();
			out.print(name);
			if (iter.hasNext()) {
				out.print(", ");
			}
		}
		out.println(");");
		out.println("    return r;");
		out.println("  }");
		out.println("}");
		out.close();
		JavaFileObject file = new BlockChainUtils.JavaSourceFromString("CallExecute", writer.toString());
		Iterable<? extends JavaFileObject> compilationUnits = Arrays.asList(file);
		JavaCompiler.CompilationTask task = compiler.getTask(null, null, diagnostics, null, null, compilationUnits);
		boolean success = task.call();
		TreeMap<String, Serializable> r = new TreeMap<String,Serializable>(); //empty
		if (success) {
			try {
				@SuppressWarnings("rawtypes")
				Vector<Class> inputClasses = new Vector<Class>();
				iter = inputValues.keySet().iterator();
				while (iter.hasNext()) {
					String name = iter.next();
					inputClasses.add(getPNI().getNet().getVariables().get(name));
				}
				URLClassLoader classLoader;
				classLoader = URLClassLoader.newInstance(new URL[] { 
						new File("").toURI().toURL() 
				});
				@SuppressWarnings({ "rawtypes", "unchecked" })
				Class c = Class.forName("CallExecute", true, classLoader);
				Serializable obj = null;
				if (c != null) {
					@SuppressWarnings("unchecked")
					Method m = c.getDeclaredMethod("exec", inputClasses.toArray(new Class[0]));
					if (m != null) {
						obj = (Serializable) m.invoke(null, inputValues.values().toArray());
					} else {
						System.err.println("Call execution method not found");
					}
				} else {
					System.err.println("Call execution class not found");
				}
				r.put(getTransition().getActivity().getOutputs().toArray(new String[0])[0], obj);
			} catch (ClassNotFoundException e) {
				System.err.println("Class not found: " + e);
			} catch (NoSuchMethodException e) {
				System.err.println("No such method: " + e);
			} catch (IllegalAccessException e) {
				System.err.println("Illegal access: " + e);
			} catch (InvocationTargetException e) {
				System.err.println("Invocation target: " + e);
			} catch (MalformedURLException e) {
				System.err.println("Malformed URL: " + e);
			}
		}
		return r.isEmpty() ? null : r;
	}

}
