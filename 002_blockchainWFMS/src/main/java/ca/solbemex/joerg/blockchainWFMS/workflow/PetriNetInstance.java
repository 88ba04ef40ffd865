package ca.solbemex.joerg.blockchainWFMS.workflow;

import ca.solbemex.joerg.blockchainWFMS.PetriNet.PetriNet;
import ca.solbemex.joerg.blockchainWFMS.PetriNet.Place;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.ToolProvider;

/** This class represents one execution case for a Petri net.
 */
public class PetriNetInstance implements Serializable {
	private TreeMap<Place, Integer> marking; // the current marking
	private PetriNet net;                    // the Petri net whose execution this instance represents
	private UUID id;                         // the ID of this case
	private TreeMap<String, Serializable> values;  // the values of the process variables

	/** Create a new instance for a given Petri net and case ID and put the tokens in their initial position.
	 *
	 * @param net The Petri net whose execution this instance represents.
	 * @param caseID The ID of this case.
	 */
	public PetriNetInstance(PetriNet net, UUID caseID) {
		this.id = caseID;
		this.net = net;
		marking = new TreeMap<Place,Integer>();
		// deep copy of the initial values of the process variables
		values = (TreeMap) BlockChainUtils.deepCopy(net.getInitialValues());
		for (Place p : this.net.getPlaces()) {
			marking.put(p, 0);
		}
		marking.put(net.getSource(), 1);
	}

	/** Return set of transitions that are enabled under the current marking.
	 *
	 * @return The Set of enabled transitions in the current marking.
	 */
	public Set<Transition> getEnabled() {
		Set<Transition> enabledSet = new HashSet<Transition>();
		for (Transition t : net.getTransitions()) {
			boolean e = true;
			Set<Place> preset = net.getPreset(t);
			for (Place p : preset) {
				if (marking.get(p) < 1) {
					// transition not enabled
					e = false;
					break;
				}
			}
			if (e) {
				enabledSet.add(t);
			}
		}
		return enabledSet;
	}

	/** Return the ID of this case.
	 *
	 * @return The ID of this case.
	 */
	public UUID getId() {
		return this.id;
	}

	/** Return the Petri net of which this instance is an execution.
	 *
	 * @return The Petri net that this case belongs to.
	 */
	public PetriNet getNet() {
		return this.net;
	}

	/** Return the values of the process variables for this instance.
	 *
	 * @return The values of the process variables of this instance.
	 */
	public TreeMap<String, Serializable> getValues() {
		return this.values;
	}

	/** Test whether the marking is stuck (i.e., deadlocked), that is, there are tokens in places
	 * but no transitions are enabled. If the final marking has the sink
	 * enabled, the marking is not stuck, but done.
	 *
	 * @return True if the current marking is deadlocked
	 */
	public boolean isDeadlocked() {
		if ((getEnabled().size() == 0) && (!isDone())) {
			return true;
		}
		return false;
	}

	/** Execute a transition according to marking update rule.
	 *
	 * @param t The transition to fire; nothing happens if it is not enabled.
	 */
	public void fire(Transition t) {
		boolean e = true;
		for (Place p : net.getPreset(t)) {
			if (marking.get(p) < 1) {
				// transition not enabled
				e = false;
				break;
			}
		}
		if (e) {
			// pick out tokens from input places
			for (Place p : net.getPreset(t)) {
				marking.put(p, marking.get(p) - 1);
			}
			// add tokens to output places
			for (Place p : net.getPostset(t)) {
				marking.put(p, marking.get(p) + 1);
			}
		}
		return;
	}

	/** Test whether the PN instance is done (i.e., sink has a token).
	 *
	 * @return True if the PN execution has advanced to the final marking.
	 */
	public boolean isDone() {
		if (marking.get(net.getSink()) == 1) {
			return true;
		} else {
			return false;
		}
	}

	/** Test whether the PN has the initial marking, that is, a single token in the source place.
	 *
	 * @return True if only the source place holds a token, and exactly one.
	 */
	public boolean isInitial() {
		boolean d = true;
		for (Place p : net.getPlaces()) {
			if (p == net.getSource()) {
				if (marking.get(p) == 1) {
					continue;
				} else {
					d = false;
					break;
				}
			}
			if (marking.get(p) == 0) {
				continue;
			} else {
				d = false;
				break;
			}
		}
		return d;
	}

	@Override
	public int hashCode() {
		return Objects.hash(net.getName(), id);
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
        PetriNetInstance other = (PetriNetInstance) obj;
        return Objects.equals(net.getName(), other.net.getName()) && Objects.equals(id, other.id);
    }

    /** Deep comparison of PetriNetInstances for equal ID and same Petri net.
     * It tests whether two PetriNetInstances have the same marking.
     * 
     * @param obj The object to compare with
     * @return True if the two PetriNetInstance objects have the same ID and belong to the same Petri net and have the same marking.
     */
    public boolean deepEquals(Object obj) {
    	if ((equals(obj) && (markingsEqual(marking, ((PetriNetInstance)obj).marking)))) {
    		return true;
    	}
    	return false;
    }

    @Override
    public String toString() {
    	String r = "PNI: " + net.getName() + "/" + BlockChainUtils.right(id.toString(),4) + " (";
    	for (Map.Entry<Place,Integer> e : marking.entrySet()) {
    		r = r + BlockChainUtils.right(e.getKey().getId().toString(),4) + "=" + e.getValue().toString() + ", ";
    	}
    	r = r + ")";
    	return r;
    }

    /** Compare two markings for equality
     *
     * @param a The first marking
     * @param b The second marking
     * @return True if both markings have the same places with the same token counts.
     */
	private static boolean markingsEqual(TreeMap<Place,Integer> a, TreeMap<Place,Integer> b) {
		if (a == b) {
			return true;
		}
		if (a.size() != b.size()) {
			return false;
		}
		if (!a.keySet().equals(b.keySet())) {
			return false;
		}
		for (Place p : a.keySet()) {
			if (!(a.get(p).equals(b.get(p)))) {
				return false;
			}
		}
		return true;
	}

	/** Test whether the Petri net instance is reachable from a given PetriNetInstance, given the transitions of the
	 * Petri net.  This is a naive implementation that tests for all transitions enabled in the old PetriNetInstance
	 * whether the new PetriNetInstance is the result when firing that transition.  It will only be reachable if it is one
	 * firing away from the old instance.
	 *
	 * @param oldPNI The PetriNetInstance which is checked as to whether we can reach this object from it by firing a single transition.
	 * @return True if this PetriNetInstance can be reached from oldPNI with a single firing of a single transition from the Petri net.
	 */
	public boolean isReachableFrom(PetriNetInstance oldPNI) {
		if (!oldPNI.getNet().getName().equals(getNet().getName())) {
			return false;
		}
		if (!oldPNI.getId().equals(getId())) {
			return false;
		}
		if (oldPNI == this) {
			// trivial case: same marking
			return true;
		}

		TreeMap<Place, Integer> originalMarking = (TreeMap<Place, Integer>) oldPNI.marking.clone();

		// check whether this PetriNetInstance is reachable from the oldPNI by enabling any of its transitions and firing it
		for (Transition t : oldPNI.getEnabled()) {
			oldPNI.fire(t);
			if (markingsEqual(oldPNI.marking, this.marking)) {
				oldPNI.marking = (TreeMap) originalMarking.clone();
				return true;
			}
			oldPNI.marking = (TreeMap) originalMarking.clone();
		}
		return false;
	}

	/** Check whether this PetriNetInstance satifies its constraints
	 *
	 * @return True if all constraints of this PetriNetInstance are satisfied; false otherwise
	 */
	public boolean checkConstraints() {
		if (getNet().getConstraints().isEmpty()) {
			// no constraints are true
			return true;
		}
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null) {
			System.err.println("No system Java compiler");
			return false;
		}
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		StringWriter writer = new StringWriter();
		PrintWriter out = new PrintWriter(writer);
		out.println("import java.io.Serializable;");
		for (Serializable s : values.values()) {
			out.println("import " + s.getClass().getName() + ";");
		}
		out.println("public class ConstraintEval {");
		out.print("  public static boolean eval(");
		Iterator<String> iter = values.keySet().iterator();
		while (iter.hasNext()) {
			String name = iter.next();
			out.print(values.get(name).getClass().getName() + " " + name);
			if (iter.hasNext()) {
				out.print(", ");
			}
		}
		out.println(") {");
		out.println("    boolean r = true;");
		for (String c : getNet().getConstraints()) {
			out.println("    r = r && (" + c + ");");
		}
		out.println("    return r;");
		out.println("  }");
		out.println("}");
		out.close();
		JavaFileObject file = new BlockChainUtils.JavaSourceFromString("ConstraintEval", writer.toString());
		Iterable<? extends JavaFileObject> compilationUnits = Arrays.asList(file);
		JavaCompiler.CompilationTask task = compiler.getTask(null, null, diagnostics, null, null, compilationUnits);
		boolean success = task.call();
		//TODO need to collect errors and return
		if (success) {
			try {
				Vector<Class> inputClasses = new Vector<Class>();
				iter = values.keySet().iterator();
				while (iter.hasNext()) {
					String name = iter.next();
					inputClasses.add(values.get(name).getClass());
				}
				URLClassLoader classLoader = URLClassLoader.newInstance(new URL[] { 
						new File("").toURI().toURL() 
				});
				Class c = Class.forName("ConstraintEval", true, classLoader);
				if (c != null) {
					@SuppressWarnings("unchecked")
					Method m = c.getDeclaredMethod("eval", inputClasses.toArray(new Class[0]));
					if (m != null) {
						Boolean r = (Boolean) m.invoke(null, values.values().toArray());
						return r;
					} else {
						System.err.println("Constraint evaluation method not found");
					}
				} else {
					System.err.println("Constraint evaluation class not found");
				}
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
		} else { // compilation unsuccessful
			System.err.println("Error compiling constraint: " + diagnostics.getDiagnostics());
		}
		return false;
	}

}
