/*
 * Represents a named Petri net transition that may carry an ActivitySpec. Equality, hash code and
 * ordering use the name alone, so two transitions with the same name but different activities
 * count as the same map key or set entry. writeToFile emits the element layout that
 * PetriNetXMLHandler reads back.
 */
package ca.solbemex.joerg.blockchainWFMS.PetriNet;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 * A transition of a Petri net, identified by its name, with the activity it stands for.
 */
public class Transition implements Comparable<Transition>, Serializable {
    private final String name;
    /**
     * Null until setActivity is called. While it is null, writeToFile writes an empty Transition
     * element.
     */
    private ActivitySpec activity;

    public Transition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ActivitySpec getActivity() {
        return activity;
    }

    public void setActivity(ActivitySpec activity) {
        this.activity = activity;
    }

    @Override
    public int compareTo(Transition other) {
        return name.compareTo(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Transition) && name.equals(((Transition) obj).name);
    }

    /**
     * Write the transition with its activity as XML, as part of PetriNet.writeToFile.
     *
     * @param out the writer of the workflow specification
     */
    public void writeToFile(PrintWriter out) {
        out.println("\t\t<Transition name=\"" + PetriNet.escapeXML(name) + "\">");
        if (activity != null) {
            // These attribute names must match the ones PetriNetXMLHandler reads: role, host,
            // port, execClass and execMethod. The port is written as the Integer's text, without
            // escapeXML.
            out.println("\t\t\t<Activity role=\"" + PetriNet.escapeXML(activity.getRole()) + "\" host=\"" + PetriNet.escapeXML(activity.getHost())
                    + "\" port=\"" + activity.getPort() + "\" execClass=\"" + PetriNet.escapeXML(activity.getExecClass())
                    + "\" execMethod=\"" + PetriNet.escapeXML(activity.getExecMethod()) + "\">");
            // Inputs and outputs are held in TreeSets, so they are written in sorted order rather
            // than insertion order.
            for (String input : activity.getInputs()) {
                out.println("\t\t\t\t<Input>" + PetriNet.escapeXML(input) + "</Input>");
            }
            for (String output : activity.getOutputs()) {
                out.println("\t\t\t\t<Output>" + PetriNet.escapeXML(output) + "</Output>");
            }
            out.println("\t\t\t</Activity>");
        }
        out.println("\t\t</Transition>");
    }
}
