package ca.solbemex.joerg.blockchainWFMS.workflow;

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

/**
 * This class represents an instance of an activity
 * (a transition is a specific activity).
 * 
 *
 */
public class ActivityInstance implements Serializable {
    
    private Transition t;
    private PetriNetInstance pni;
    private Map<String, Serializable> inputValues;
    // the case's values and marking before execute, kept out of the serialized form for undo
    private transient TreeMap<String, Serializable> valuesBefore;
    private transient TreeMap<Place, Integer> markingBefore;
    
    public ActivityInstance(PetriNetInstance pni, Transition t) {
        this.pni = pni;
        this.t = t;
        // save the values for these input variables, deep copying it is crucial!
        inputValues = new TreeMap<String, Serializable>();
        for(String inName : t.getActivity().getInputs()) {
            // The snapshot is taken when the instance is created, so later writes to the net's
            // values cannot change what this activity runs with.
            inputValues.put(inName, BlockChainUtils.deepCopy(pni.getValues().get(inName)));
        }
    }
    
    protected PetriNetInstance getPNI() {
        return pni;
    }
    
    protected void setPNI(PetriNetInstance pni) {
        this.pni = pni;
    }
    
    protected Transition getTransition() {
        return t;
    }
    
    protected String getPNName() {
        return pni.getNet().getName();
    }
    
    protected UUID getCaseId() {
        return pni.getId();
    }
    
    protected Map<String, Serializable> getInputValues() {
        return inputValues;
    }
    
    protected Set<String> getOutputVariables() {
        return t.getActivity().getOutputs();
    }
    
    /**
     * Writes this activity's output values into the case's instance and fires the transition there.
     */
    void execute(PetriNetInstance target) {
        if (target == null) return;
        valuesBefore = new TreeMap<String, Serializable>(target.getValues());
        markingBefore = new TreeMap<Place, Integer>(target.getMarking());
        for (String out : getOutputVariables()) {
            target.getValues().put(out, BlockChainUtils.deepCopy(pni.getValues().get(out)));
        }
        target.fire(t);
    }
    
    /**
     * Puts the values and tokens of the case back as they were before execute.
     */
    void undo(PetriNetInstance target) {
        if (target == null || markingBefore == null) return;
        target.getValues().clear();
        target.getValues().putAll(valuesBefore);
        target.getMarking().clear();
        target.getMarking().putAll(markingBefore);
        valuesBefore = null;
        markingBefore = null;
    }
    
    /**
     * @return true if the net's constraints hold on the values after this activity
     */
    boolean checkConstraints() {
        return pni.checkConstraints();
    }
    
    protected void setOutputValues(Map<String, Serializable> outputs) {
        for(Map.Entry<String, Serializable> e : outputs.entrySet()) {
            // Each output overwrites any existing net value of the same name, and the copy keeps
            // the caller's map from sharing objects with the net.
            pni.getValues().put(e.getKey(), BlockChainUtils.deepCopy(e.getValue()));
        }
    }
    
    @Override
	public int hashCode() {
	    // Only case, net name and transition name are hashed, so input values play no part in
	    // hashing or in equals below.
	    return Objects.hash(getCaseId(), getPNName(), t.getName());
	}
	
	@Override
	public boolean equals(Object obj) {
	    if (obj == null)
	        return false;
	    if (this == obj)
	        return true;
	    if (getClass() != obj.getClass())
	        return false;
	    ActivityInstance other = (ActivityInstance) obj;
	    return Objects.equals(getCaseId(), other.getCaseId()) && Objects.equals(getPNName(), other.getPNName())
	            && Objects.equals(t.getName(), other.t.getName());
	}
	
	@Override
	public String toString() {
	    return new String("Instance of " + t.getName() + " for PN " + getPNName() + " for case " + getCaseId().toString());
	}

    /**
     * Calls the exec method of the Java class for the wrapped transition.
     * @return Mapping of output parameter names to Serializable (should be used to call the corresponding "set" methods for the variables), or null if the call failed
     */
    public Map<String, Serializable> callExecute() {
        
        // class, method and parameter names are placed into generated source and must be plain Java names
        String execClassName = String.valueOf(getTransition().getActivity().getExecClass());
        String execMethodName = String.valueOf(getTransition().getActivity().getExecMethod());
        // isName accepts dotted names, so a package-qualified exec class passes, while method and
        // variable names must be a single identifier.
        if(!SourceVersion.isName(execClassName)) {
            System.err.println("Invalid class name: " + execClassName);
            // Any rejected name gives null: nothing is compiled or fired.
            return null;
        }
        if(!isJavaIdentifier(execMethodName)) {
            System.err.println("Invalid method name: " + execMethodName);
            return null;
        }
        for(String inName : inputValues.keySet()) {
            if(!isJavaIdentifier(inName)) {
                System.err.println("Invalid variable name: " + inName);
                return null;
            }
        }
        
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if(compiler == null) {
            System.err.println("No system Java compiler");
            return null;
        }
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        
        // create source code for wrapper class, calls the exec method of the activity
        StringWriter writer = new StringWriter();
        PrintWriter out = new PrintWriter(writer);
        
        // import necessary Java classes
        out.println("import java.io.Serializable;");
        // Every variable class of the net is imported, whether or not this activity uses it.
        for(Class cl : getPNI().getNet().getVariables().values()) {
            out.println("import " + cl.getName() + ";");
        }
        out.println("import " + getTransition().getActivity().getExecClass() + ";");
        
        // class declaration
        out.println("public class CallExecute {");
        
        // function declaration
        out.print("  public static Serializable exec(");
        // Parameters follow the TreeMap's sorted key order; inputs "b" and "a" give exec(A a, B
        // b). The call arguments, the reflective lookup and the invoke values all iterate the same
        // map, so they stay aligned.
        Iterator<String> iter = inputValues.keySet().iterator();
        String name;
        while(iter.hasNext()) {
            name = iter.next();
            out.print(getPNI().getNet().getVariables().get(name).getName() + " " + name);
            if(iter.hasNext()) {
                out.print(", ");
            }
        }
        out.println(") {");
        
        // implementation
        out.print("    Serializable r = " + getTransition().getActivity().getExecClass() + "." + getTransition().getActivity().getExecMethod() + "(");
        iter = inputValues.keySet().iterator();
        while(iter.hasNext()) {
            name = iter.next();
            out.print(name);
            if(iter.hasNext()) {
                out.print(", ");
            }
        }
        out.println(");");
        out.println("    return r;");
        
        // end function declaration
        out.println("  }");
        
        // end class declaration
        out.println("}");
        
        out.close();
        
        // The source name must be CallExecute to match the public class it declares.
        JavaFileObject file = new BlockChainUtils.JavaSourceFromString("CallExecute", writer.toString());
        Iterable<? extends JavaFileObject> compilationUnits = Arrays.asList(file);
        JavaCompiler.CompilationTask task = compiler.getTask(null, null, diagnostics, null, null, compilationUnits);
        // A failed compile leaves r empty, so the caller gets null.
        boolean success = task.call();
        
        TreeMap<String, Serializable> r = new TreeMap<String, Serializable>();
        if(success) {
            try {
                // the parameter types of the exec method are the classes of the input variables
                Vector<Class> inputClasses = new Vector<Class>();
                iter = inputValues.keySet().iterator();
                while(iter.hasNext()) {
                    name = iter.next();
                    inputClasses.add(getPNI().getNet().getVariables().get(name));
                }
                // get a classloader for the current directory, where the compiled class is written
                URLClassLoader classLoader = URLClassLoader.newInstance(new URL[]{new File("").toURI().toURL()});
                // get a reference to the CallExecute class
                Class clCallExecute = Class.forName("CallExecute", true, classLoader);
                // get a reference to the exec method
                Method m = clCallExecute.getDeclaredMethod("exec", inputClasses.toArray(new Class[0]));
                // and finally, execute the method to obtain the result
                Serializable obj = (Serializable)m.invoke(null, inputValues.values().toArray());
                // we associate this object with the first output parameter
                r.put(getTransition().getActivity().getOutputs().toArray(new String[0])[0], obj);
            }
            catch(ClassNotFoundException e) {
                // On any reflection failure the error is printed and null is returned.
                System.err.println("Class not found: " + e);
            }
            catch(NoSuchMethodException e) {
                System.err.println("No such method: " + e);
            }
            catch(IllegalAccessException e) {
                System.err.println("Illegal access: " + e);
            }
            catch(InvocationTargetException e) {
                System.err.println("Invocation target: " + e);
            }
            catch(MalformedURLException e) {
            	System.err.println("Malformed URL: " + e);
			}
        }
        
        return r.isEmpty() ? null : r;
    }
    
    private static boolean isJavaIdentifier(String s) {
        // isIdentifier accepts keywords such as "class" as syntactically valid, so keywords are
        // excluded separately.
        return s != null && SourceVersion.isIdentifier(s) && !SourceVersion.isKeyword(s);
    }
}
