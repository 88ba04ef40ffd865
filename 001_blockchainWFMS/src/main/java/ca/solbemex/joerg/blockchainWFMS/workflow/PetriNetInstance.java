/*
 * Holds one running case of a workflow Petri net: a token count for every place, plus the net's
 * initial data values copied through BlockChainUtils.deepCopy, identified by a case UUID. The
 * constructor puts a single token in the source place. getEnabled, fire, isDone, isInitial and
 * isDeadlocked read or change that marking using the net's presets and postsets. isReachableFrom
 * tests whether this marking follows from another instance's marking by one firing, and restores
 * that instance afterwards. checkConstraints generates, compiles and invokes a Java class whose
 * method takes the data values as arguments and ANDs the net's constraint expressions.
 */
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

/**
 * An instance of a Petri net, i.e. with its own marking, and implementing several functions related to
 * firing of transitions. 
 *
 */
public class PetriNetInstance implements Serializable {
  
  /** The marking. */
  private TreeMap<Place, Integer> marking;
  
  /** The Petri net. */
  private PetriNet net;
  
  /** The unique ID of the case. **/
  private UUID id;
  
  /**
   * Case data keyed by variable name; the keys become parameter names in the generated constraint
   * class, and the TreeMap's key order fixes the parameter order.
   */
  private TreeMap<String, Serializable> values;

  
  /**
   * Instantiates a new petri net instance.
   *
   * @param net the net
   * @param caseID the ID of the case
   */
  public PetriNetInstance(PetriNet net, UUID caseID) {
    this.id = caseID;
    this.net = net;
    this.marking = new TreeMap<>();
    this.values = (TreeMap<String, Serializable>) BlockChainUtils.deepCopy(net.getInitialValues());
    // initial marking: one token in the source place only
    for (Place p: this.net.getPlaces()) {
      this.marking.put(p, 0);
    }
    // Overwrites the zero just stored for the source place.
    this.marking.put(net.getSource(), 1);
  }
  

  /**
   * Gets the enabled.
   *
   * @return the enabled transitions in the marking
   */
  public Set<Transition> getEnabled() {
    Set<Transition> enabledSet = new HashSet<Transition>();
    // A transition is enabled when each place in its preset holds at least one token, so a
    // transition with an empty preset is always enabled.
    for (Transition t: net.getTransitions()) {
      boolean e = true;
      Set<Place> preset = net.getPreset(t);
      for (Place p: preset) {
        if (marking.get(p) < 1) {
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


  public UUID getId() {
    return this.id;
  }
  
  public PetriNet getNet() {
    return this.net;
  }

  public TreeMap<String, Serializable> getValues() {
    return values;
  }

  TreeMap<Place, Integer> getMarking() {
    return marking;
  }

  
  public boolean isDeadlocked() {
    // A case that has reached its final marking has nothing enabled but is not counted as
    // deadlocked.
    if (getEnabled().size() == 0 && !isDone()) {
      return true;
    }
    return false;
  }

  /**
   * If the transition is not enabled, nothing changes and the caller is not told. Example: preset
   * {p1} holding 1 token and postset {p2, p3} leaves p1 at 0 and adds one token each to p2 and p3.
   */
  public void fire(Transition t) {
    boolean e = true;
    for (Place p: net.getPreset(t)) {
      if (marking.get(p) < 1) {
        e = false;
        break;
      }
    }
    if (e) {
      for (Place p: net.getPreset(t)) {
        marking.put(p, marking.get(p) - 1);
      }
      for (Place p: net.getPostset(t)) {
        marking.put(p, marking.get(p) + 1);
      }
    }
  }



  /**
   * Checks if is done.
   *
   * @return true, if is done
   */
  public boolean isDone() {
    // Done means exactly one token in the sink and none anywhere else; a sink holding 1 while
    // another place also holds 1 gives false. The sink is matched by reference (==).
    boolean d = true;
    for (Place p: net.getPlaces()) {
      if (p == net.getSink()) {
        if (marking.get(p) != 1) {
          d = false;
          break;
        }
      } else {
        if (marking.get(p) != 0) {
          d = false;
          break;
        }
      }
    }
    return d;
  }

  
  
  
  /**
   * Mirrors isDone, using the source place instead of the sink.
   */
  public boolean isInitial() {
    boolean d = true;
    for (Place p: net.getPlaces()) {
      if (p == net.getSource()) {
        if (marking.get(p) != 1) {
          d = false;
          break;
        }
      } else {
        if (marking.get(p) != 0) {
          d = false;
          break;
        }
      }
    }
    return d;
  }
  
  
  
  @Override
  public int hashCode() {
    // Uses only the net name and case id, matching equals, so the same case at two different
    // markings counts as equal.
    return Objects.hash(net.getName(), this.id);
  }

  
  @Override
  public boolean equals(Object obj) {
    if (obj == null) { return false; }
    if (this == obj) { return true; }
    if (this.getClass() != obj.getClass()) { return false; }
    
    PetriNetInstance other = (PetriNetInstance) obj;
    return Objects.equals(net.getName(), other.net.getName()) && Objects.equals(this.id, other.id);
  }

  
  @Override
  public String toString() {
    // Ids are shortened through BlockChainUtils.right with length 4, and the last entry also gets
    // a trailing ", ".
    String r = "PNI: " + net.getName() + "/" + BlockChainUtils.right(this.id.toString(),4) + " (";
    for (Map.Entry<Place,Integer> e: marking.entrySet()) {
      r += BlockChainUtils.right(e.getKey().getId().toString(),4) + "=" + e.getValue().toString() + ", ";
    }
    r += ")";
    return r;
  }
  
  /**
   * Markings match when they cover the same places and every place has an equal Integer count.
   */
  private static boolean markingsEqual(TreeMap<Place, Integer> a, TreeMap<Place, Integer> b) {
    if (a == b) {
      return true;
    }
    if (a.size() != b.size()) {
      return false;
    }
    if (!a.keySet().equals(b.keySet())) {
      return false;
    }
    
    for (Place p: a.keySet()) {
      if (!a.get(p).equals(b.get(p))) {
        return false;
      }
    }
    return true;
  }


  /**
   * Covers only zero or one step: an identical object returns true, and a marking that needs two
   * or more firings returns false. The net name and case id are checked before identity.
   */
  public boolean isReachableFrom(PetriNetInstance oldPNI) {
    if (!oldPNI.getNet().getName().equals(this.getNet().getName())) {
      return false;
    }
    if (!oldPNI.getId().equals(this.getId())) {
      return false;
    }
    if (oldPNI == this) {
      return true;
    }
    
    // fire changes oldPNI.marking in place, so a copy is kept for restoring it; the Integer counts
    // are immutable, so a shallow clone is enough.
    TreeMap<Place, Integer> originalMarking = (TreeMap<Place, Integer>) oldPNI.marking.clone();
    for (Transition t: oldPNI.getEnabled()) {
      oldPNI.fire(t);
      if (markingsEqual(oldPNI.marking, marking)) {
        oldPNI.marking = (TreeMap<Place, Integer>) originalMarking.clone();
        return true;        
      }
      // A fresh clone for each restore keeps originalMarking unchanged for the next transition
      // tried.
      oldPNI.marking = (TreeMap<Place, Integer>) originalMarking.clone();
    }
    return false;
  }


  public boolean checkConstraints() {
    // With no constraints, true is returned without needing a compiler.
    if (getNet().getConstraints().isEmpty()) {
      return true;
    }
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    // A runtime without a system compiler cannot check constraints and reports failure.
    if (compiler == null) {
      System.err.println("No system Java compiler");
      return false;
    }
    DiagnosticCollector<JavaFileObject> diagnostics
    = new DiagnosticCollector<>();
    StringWriter writer = new StringWriter();
    PrintWriter out = new PrintWriter(writer);
    out.println("import java.io.Serializable;");
    for (Serializable s: values.values()) { out.println("import " + s.getClass().getName() + ";"); }
    out.println("public class ConstraintEval {");
    out.print("  public static boolean eval(");
    // Example: values {amount=5, ok=true} and the constraint "amount > 0" produce
    // eval(java.lang.Integer amount, java.lang.Boolean ok) containing r = r && (amount > 0);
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
    for (String c: getNet().getConstraints()) {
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
    if (success) {
      try {
        Vector<Class> inputClasses = new Vector<Class>();
        // Argument types are the runtime classes of the values, in the same key order as the
        // generated parameters, so getDeclaredMethod finds eval.
        iter = values.keySet().iterator();
        while (iter.hasNext()) {
          String name = iter.next();
          inputClasses.add(values.get(name).getClass());
        }
        // The loader looks for the compiled ConstraintEval class under the current working
        // directory.
        URLClassLoader classLoader = URLClassLoader.newInstance(new URL[] { new File("").toURI().toURL() });
        Boolean r = (Boolean) Class.forName("ConstraintEval", true, classLoader)
                                    .getDeclaredMethod("eval", inputClasses.toArray(new Class[0]))
                                    .invoke(null, values.values().toArray());
        return r.booleanValue();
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
      // Any reflective failure is logged and treated as a failed constraint.
      return false;
    } else {
      // A constraint that does not compile also counts as failed.
      System.err.println("Error compiling constraint: " + diagnostics.getDiagnostics());
      return false;
    }
  }
  
  
  
}
