package ca.solbemex.joerg.blockchainWFMS.PetriNet;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Class representing a Petri net.
 * 
 * This class also contains code that creates an example net, which is useful
 * for testing workflows and algorithms.
 */
public class PetriNet implements Serializable {
    private TreeSet<Transition> transitions;
    private TreeSet<Place> places;
    private TreeMap<Transition, TreeSet<Place>> presets;
    private TreeMap<Transition, TreeSet<Place>> postsets;
    private Place source;
    private Place sink;
    private String name;
    private List<String> constraints;
    
    private TreeMap<String, Class> variables;
    private TreeMap<String, Serializable> initialValues;

//constructor
    /**
     * Constructor.
     * 
     * @param name Name of the PetriNet
     */
    public PetriNet(String name) {
        this.name = name;
        init();
    }

    /**
     * Replaces every collection with a new empty one and clears source and sink, so nothing from
     * an earlier state remains.
     */
    void init() {
        this.transitions = new TreeSet<>();
        this.places = new TreeSet<>();
        this.presets = new TreeMap<>();
        this.postsets = new TreeMap<>();
        this.constraints = new ArrayList<>();
        this.variables = new TreeMap<>();
        this.initialValues = new TreeMap<>();
        this.source = null;
        this.sink = null;
    }
// getter and setter
    /**
     * Getter for name attribute.
     *
     * @return Name of PetriNet.
     */
    public String getName() {
        return name;
    }

    /**
     * Setter for name attribute.
     *
     * @param newName Name of PetriNet.
     */
    public void setName(String newName) {
        this.name = newName;
    }

   
    /**
     * Add a new transition to the PetriNet, including preset and postset.
     * 
     * @param t The transition to be added
     * @param preset The preset of the transition
     * @param postset The postset of the transition
     */
    public void addTransition(Transition t, Place[] preset, Place[] postset) {
        // A place enters the net only through a transition's preset or postset; places already in
        // the set are not added twice.
        transitions.add(t);
        places.addAll(Arrays.asList(preset));
        places.addAll(Arrays.asList(postset));
        // add preset
        TreeSet<Place> tmp = presets.get(t);
        // Adding the same transition again merges the new places into its existing preset instead
        // of replacing it.
        if (tmp == null) {
            presets.put(t, new TreeSet<Place>(Arrays.asList(preset)));
        } else {
            tmp.addAll(new TreeSet<Place>(Arrays.asList(preset)));
        }
        // add postset
        tmp = postsets.get(t);
        // The postset is merged the same way as the preset.
        if (tmp == null) {
            postsets.put(t, new TreeSet<Place>(Arrays.asList(postset)));
        } else {
            tmp.addAll(new TreeSet<Place>(Arrays.asList(postset)));
        }
    }
    /**
     * 
     * @param name name of the variable
     * @param type type of the variable
     * @param initialValue the initial value
     */
    public void addVariable (String name, String type, String initialValue) {
        try {        
            // A type that loads but is none of the wrappers or String below gets a type entry and
            // no initial value.
            variables.put(name, Class.forName(type));
            // set initial values
            if (type.equals("java.lang.Integer")) {
                Integer initValue = 0;
                try {
                    // Text that does not parse or is out of range falls back to 0, e.g. "12a" or
                    // "3000000000" both give 0, while "42" gives 42.
                    initValue = Integer.valueOf(initialValue);
                } catch (NumberFormatException e) {
                }
                initialValues.put(name, initValue);
            }
            if (type.equals("java.lang.Long")) {
                Long initValue = 0L;
                try {
                    initValue = Long.valueOf(initialValue);
                } catch (NumberFormatException e) {
                }
                initialValues.put(name, initValue);
            }
            if (type.equals("java.lang.Float")) {
                Float initValue = 0.0f;
                try {
                    initValue = Float.valueOf(initialValue);
                } catch (NumberFormatException e) {
                }
                initialValues.put(name, initValue);
            }
            if (type.equals("java.lang.Double")) {
                Double initValue = 0.0d;
                try {
                    initValue = Double.valueOf(initialValue);
                } catch (NumberFormatException e) {
                }
                initialValues.put(name, initValue);
            }
            if (type.equals("java.lang.Short")) {
                Short initValue = 0;
                try {
                    // A Short keeps only -32768 to 32767, so "40000" falls back to 0.
                    initValue = Short.valueOf(initialValue);
                } catch (NumberFormatException e) {
                }
                initialValues.put(name, initValue);
            }
            if (type.equals("java.lang.Boolean")) {
                Boolean initValue = false;
                try {
                    // Boolean.valueOf does not throw; only "true" in any letter case gives true,
                    // and every other text gives false.
                    initValue = Boolean.valueOf(initialValue);
                } catch (NumberFormatException e) {
                }
                initialValues.put(name, initValue);
            }
            if (type.equals("java.lang.String")) {
                // The text is stored unchanged, with no parsing and no default.
                initialValues.put(name, initialValue);
            }
            
        } catch (ClassNotFoundException e) { 
            // An unknown type name leaves no type entry under this name, and a type recorded
            // earlier under the same name is dropped as well.
            variables.remove(name);
        }
    }
    /**
     * Get the variables and their types
     * @return Map of variable names to types
     */
    public TreeMap<String, Class> getVariables () {
        // Returns the live map, so changes made by the caller change this net.
        return variables;
    }
    /**
     * 
     * @return Map of initial values for variables
     */
    public TreeMap<String, Serializable> getInitialValues () {
        // Returns the live map, like getVariables.
        return initialValues;
    }
    
    /**
     * Set the source place for this PetriNet. 
     * @param t Place to set the source
     */
   public void setSource (Place t) {
        // A place is known only once some transition uses it, so this call has no effect until
        // addTransition has added the place; a place not in the net is silently ignored.
        if (places.contains(t)) {
            source = t;
        }
    }
   
   /**
    * Set the sink place for this PetriNet.
    * @param t Place to set the sink
    */
    public void setSink (Place t) {
         // Same rule as setSource: call this only after the place has been added through a
         // transition.
         if (places.contains(t)) {
             sink = t;
         }
     }
    
   /**
    * Get the source place of the PetriNet
    * @return Source place of the PetriNet
    */
    public Place getSource () {
        return source;
    }
   /**
    * Get the sink place of the PetriNet
    * @return Sink place of the PetriNet
    */
    public Place getSink () {
        return sink;
    }
    
    /**
     * Get the set of transitions in the PetriNet.
     * @return The set of transitions for the PetriNet.
     */
    public TreeSet<Transition> getTransitions() {
        return transitions;
    }

    /**
     * Get the set of places in the PetriNet.
     * @return The set of places of PetriNet.
     */
    public TreeSet<Place> getPlaces() {
        return places;
    }

   
    
    /**
     * Get the preset of a transition in the PetriNet.
     * @param t The transition for which the preset should be returned.
     * @return The preset of transition t. 
     */
    public TreeSet<Place> getPreset(Transition t) {
        // Returns null for a transition that was never added.
        return presets.get(t);
    }

    
    /**
     * Get the postset of a transition in the PetriNet.
     * @param t The transition for which the postset should be returned.
     * @return The postset of transition t. 
     */
    public TreeSet<Place> getPostset(Transition t) {
        return postsets.get(t);
    }

    
    public List<String> getConstraints() {
        return constraints;
    }

    public void setConstraints(List<String> constraints) {
        // The list is stored as given, so later changes to it by the caller show up in this net.
        this.constraints = constraints;
    }
    
    /**
     * Linear scan in set order that returns the first transition with this name, or null if there
     * is none.
     */
    public Transition getTransition (String tname) {
        Transition target = null;
        for (Transition t : transitions) {
            if (t.getName().equals(tname)) {
                target = t;
                break;
            }
        }
        return target;
    }
    
    /**
     * Linear scan by id that returns null when no place matches.
     */
    public Place getPlace (UUID placeId) {
        Place target = null;
        for (Place p : places) {
            if (p.getId().equals(placeId)) {
                target = p;
                break;
            }
        }
        return target;
    }
    
    /**
     * Create an example net. Useful for testing workflows and algorithms.
     * 
     * @return Example net.
     */
    public static PetriNet createExample() {
        PetriNet net = new PetriNet("Example");
        Place p1 = new Place();
        Place p2 = new Place();
        Place p3 = new Place();
        Place p4 = new Place();
        Place p5 = new Place();
        Place p6 = new Place();
        Place p7 = new Place();
        Place p8 = new Place();
        Transition t1 = new Transition("Take order");
        Transition t2 = new Transition("Check account");
        Transition t3 = new Transition("Pack order");
        Transition t4 = new Transition("Credit check");
        Transition t5 = new Transition("Decline order");
        Transition t6 = new Transition("Dispatch");
        Transition t7 = new Transition("Return stock");
        TreeSet<String> a1inputs = new TreeSet<String>(Arrays.asList());
        TreeSet<String> a1outputs = new TreeSet<String>(Arrays.asList("var1", "var2"));
        TreeMap<String, Class> a1types = new TreeMap<>();
        a1types.put("var1", java.lang.Integer.class);
        a1types.put("var2",  java.lang.String.class);
        t1.setActivity(new ActivitySpec ("any", "localhost", 8000, a1inputs, a1outputs, "", ""));
        TreeSet<String> a2inputs = new TreeSet<String>(Arrays.asList("var1", "var2"));
        TreeSet<String> a2outputs = new TreeSet<String>(Arrays.asList("var3"));
        TreeMap<String, Class> a2types = new TreeMap<>();
        a2types.put("var1", java.lang.Integer.class);
        a2types.put("var2",  java.lang.String.class);
        a2types.put("var3",  java.lang.String.class);
        t2.setActivity(new ActivitySpec ("any", "localhost", 8000, a2inputs, a2outputs, "", ""));
        TreeSet<String> a3inputs = new TreeSet<String>(Arrays.asList("var3", "var1"));
        TreeSet<String> a3outputs = new TreeSet<String>(Arrays.asList("var3"));
        TreeMap<String, Class> a3types = new TreeMap<>();
        a3types.put("var1", java.lang.Integer.class);
        a3types.put("var2",  java.lang.String.class);
        a3types.put("var3",  java.lang.String.class);
        t3.setActivity(new ActivitySpec ("any", "localhost", 8000, a3inputs, a3outputs, "", ""));
        TreeSet<String> a4inputs = new TreeSet<String>(Arrays.asList("var1", "var2"));
        TreeSet<String> a4outputs = new TreeSet<String>(Arrays.asList("var4"));
        TreeMap<String, Class> a4types = new TreeMap<>();
        a4types.put("var1", java.lang.Integer.class);
        a4types.put("var2",  java.lang.String.class);
        a4types.put("var4",  java.lang.Float.class);
        t4.setActivity(new ActivitySpec ("any", "localhost", 8000, a4inputs, a4outputs, "", ""));
        TreeSet<String> a5inputs = new TreeSet<String>(Arrays.asList("var3", "var4"));
        TreeSet<String> a5outputs = new TreeSet<String>(Arrays.asList());
        TreeMap<String, Class> a5types = new TreeMap<>();
        a5types.put("var3",  java.lang.String.class);
        a5types.put("var4",  java.lang.Float.class);
        t5.setActivity(new ActivitySpec ("any", "localhost", 8000, a5inputs, a5outputs, "", ""));
        TreeSet<String> a6inputs = new TreeSet<String>(Arrays.asList("var1", "var2", "var3", "var4"));
        TreeSet<String> a6outputs = new TreeSet<String>(Arrays.asList("var1"));
        TreeMap<String, Class> a6types = new TreeMap<>();
        a6types.put("var1", java.lang.Integer.class);
        a6types.put("var2",  java.lang.String.class);
        a6types.put("var3",  java.lang.String.class);
        a6types.put("var4",  java.lang.Float.class);
        t6.setActivity(new ActivitySpec ("any", "localhost", 8000, a6inputs, a6outputs, "", ""));
        TreeSet<String> a7inputs = new TreeSet<String>(Arrays.asList("var2", "var3", "var4"));
        TreeSet<String> a7outputs = new TreeSet<String>(Arrays.asList());
        TreeMap<String, Class> a7types = new TreeMap<>();
        a7types.put("var2",  java.lang.String.class);
        a7types.put("var3",  java.lang.String.class);
        a7types.put("var4",  java.lang.Float.class);
        t7.setActivity(new ActivitySpec ("any", "localhost", 8000, a7inputs, a7outputs, "", ""));
        // p1 splits through t1 into p2 and p3, and t4 joins p4 and p5. t5 and t6 both consume p6,
        // so only one of them can fire, and both branches end in p8.
        net.addTransition(t1, new Place[]{p1}, new Place[]{p2,p3});
        net.addTransition(t2, new Place[]{p2}, new Place[]{p4});
        net.addTransition(t3, new Place[]{p3}, new Place[]{p5});
        net.addTransition(t4, new Place[]{p4,p5}, new Place[]{p6});
        net.addTransition(t5, new Place[]{p6}, new Place[]{p7});
        net.addTransition(t6, new Place[]{p6}, new Place[]{p8});
        net.addTransition(t7, new Place[]{p7}, new Place[]{p8});
        
        // Source and sink are set only after the transitions, because setSource and setSink accept
        // only places the net already holds.
        net.setSource(p1);
        net.setSink(p8);
        
        // Initial values are passed as text and parsed by type, e.g. "0.0" becomes the Float 0.0.
        net.addVariable("var1", "java.lang.Integer", "0");
        net.addVariable("var2", "java.lang.String", "I am var2");
        net.addVariable("var3", "java.lang.String", "I am var3");
        net.addVariable("var4", "java.lang.Float", "0.0");
        
        return net;
    }

    @Override
    public int hashCode() {
        // The hash covers structure, source, sink and name only; constraints, variables and
        // initial values are left out.
        return Objects.hash(transitions, places, presets, postsets, source, sink, name);
    }

    @Override
    public boolean equals(Object obj) {
        // null check
        if (null == obj) {
            return false;
        }
        // self check
        if (this == obj) {
            return true;
        }
        // type check
        if (getClass() != obj.getClass()) {
            return false;
        }

        // the fields that hashCode covers
        PetriNet other = (PetriNet) obj;
        return Objects.equals(transitions, other.transitions) && Objects.equals(places, other.places)
                && Objects.equals(presets, other.presets) && Objects.equals(postsets, other.postsets)
                && Objects.equals(source, other.source) && Objects.equals(sink, other.sink)
                && Objects.equals(name, other.name);
    }

    @Override
    public String toString() {
        return new String(
                "Petri net "
                + name
                + " with "
                + Integer.toString(transitions.size())
                + " transitions and "
                + Integer.toString(places.size())
                + " places");
    }

    /** The model's text with XML's special characters escaped, for writeToFile. */
    static String escapeXML(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Write a PetriNet to a file using XML format, 
     * so that it can later be restored from file.
     * 
     * @param fname Filename to be used for saving Petri net.
     * @return true if writing was successful, false if there was an error.
     */
   
    public boolean writeToFile (String fname) {
        try (PrintWriter out = new PrintWriter(fname)) {
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.println("<WorkflowSpecification name=\""+escapeXML(this.name)+"\">");
            out.println("\t<Places>");
            for (Place p : places) {
                p.writeToFile(out);
            }
            out.println("\t</Places>");
            out.println("\t<Transitions>");
            for (Transition t : transitions) {
                t.writeToFile(out);
            }
            out.println("\t</Transitions>");
            // Source and sink must both be set before writing, since their ids are read here.
            out.println("\t<Source id=\""+source.getId().toString()+"\"/>");
            out.println("\t<Sink id=\""+sink.getId().toString()+"\"/>");
            for (Transition t : transitions) {
                // A transition with an absent or empty preset or postset gets no Preset or Postset
                // element at all.
                if (presets.get(t)!=null && presets.get(t).size()> 0) {
                out.println("\t<Preset transition=\""+escapeXML(t.getName())+"\">");
                    for (Place p : presets.get(t)) {
                        p.writeToFile(out);
                    }
                out.println("\t</Preset>");
                }
                if (postsets.get(t)!=null && postsets.get(t).size()> 0) {
                out.println("\t<Postset transition=\""+escapeXML(t.getName())+"\">");
                    for (Place p : postsets.get(t)) {
                        p.writeToFile(out);
                    }
                out.println("\t</Postset>");
                }
                
            }
            if (variables.size()>0) {
                out.println("\t\t\t<Variables>");
                for (String name : variables.keySet()) {
                    // The init attribute is read from initialValues; a variable without an initial
                    // value, of a type addVariable does not parse, gets an empty one.
                    out.println("\t\t\t\t<Variable type=\""+variables.get(name).getName()+"\" init=\""+escapeXML(Objects.toString(initialValues.get(name), ""))+"\">"+escapeXML(name)+"</Variable>");
                }
                out.println("\t\t\t</Variables>");
            }
            if (constraints.size()>0) {
                out.println("\t\t\t<Constraints>");
                for (String constraint : constraints) {
                    out.println("\t\t\t\t<Constraint>"+escapeXML(constraint)+"</Constraint>");
                }
                out.println("\t\t\t</Constraints>");
            }
            out.println("</WorkflowSpecification>");
            return true;
        } catch (FileNotFoundException e) {
            System.err.println("Could not open file "+fname+ " for writing workflow specification");
            return false;
        }
    }
    
    /**
     * Read Petri net from a file using XML format.
     * 
     * @param fname Filename of a petri net file.
     * @return true if reading was successful, false if there was an error.
     */
    
     public boolean readFromFile (String fname) {
        SAXParserFactory theFactory = SAXParserFactory.newInstance();
        PetriNetXMLHandler theHandler = new PetriNetXMLHandler (this);
        try {
            // The parser validates the file against the DTD the file declares.
            theFactory.setValidating (true);
            // do not resolve external entities
            theFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            theFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser theParser = theFactory.newSAXParser();
            // The handler is given this net and receives the parse events.
            theParser.parse (fname, theHandler);
            return true;
        } catch (Exception e) {
            System.err.println("Error while reading workflow specification from file "+fname);
            return false;
        }
     }

}
