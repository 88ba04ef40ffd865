/*
 * Builds a PetriNet from SAX callbacks. Elements fill maps of places by id and transitions by
 * name, plus the preset and postset lists, while a text buffer gathers each element's character
 * data. Variables reach the net as soon as their element closes. endDocument then adds the
 * transitions in document order with their collected lists and sets source, sink and constraints,
 * so the net is complete only once parsing ends.
 */
package ca.solbemex.joerg.blockchainWFMS.PetriNet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a workflow specification as written by PetriNet.writeToFile into the given net, through
 * the net's public methods. The net keeps its name.
 */
public class PetriNetXMLHandler extends DefaultHandler {
    private final PetriNet net;
    /**
     * Keyed by id so that a place named in the place list and again in a preset or postset
     * resolves to one Place object. Linked maps keep document order.
     */
    private final Map<UUID, Place> places = new LinkedHashMap<>();
    private final Map<String, Transition> transitions = new LinkedHashMap<>();
    private final Map<Transition, List<Place>> presets = new LinkedHashMap<>();
    private final Map<Transition, List<Place>> postsets = new LinkedHashMap<>();
    private final List<String> constraints = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();
    private boolean started = false;
    private Transition transition;
    private List<Place> placeList;
    private Attributes activity;
    private TreeSet<String> inputs;
    private TreeSet<String> outputs;
    private String variableType;
    private String variableInit;
    private UUID source;
    private UUID sink;

    public PetriNetXMLHandler(PetriNet net) {
        this.net = net;
    }

    private Place place(String id) {
        return places.computeIfAbsent(UUID.fromString(id), Place::new);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        text.setLength(0);
        // Only the first element is checked. After it, elements of any name are accepted.
        if (!started && !qName.equals("WorkflowSpecification")) {
            throw new SAXException("Not a workflow specification: " + qName);
        }
        started = true;
        switch (qName) {
            case "Place":
                Place p = place(attributes.getValue("id"));
                // placeList is non-null only between a Preset or Postset start tag and its end
                // tag. Places outside those elements are just registered.
                if (placeList != null) {
                    placeList.add(p);
                }
                break;
            case "Transition":
                transition = new Transition(attributes.getValue("name"));
                transitions.put(transition.getName(), transition);
                break;
            case "Activity":
                // Copied because a SAX parser may reuse the Attributes object once startElement
                // returns, and these attributes are read only at the end tag.
                activity = new org.xml.sax.helpers.AttributesImpl(attributes);
                inputs = new TreeSet<>();
                outputs = new TreeSet<>();
                break;
            case "Preset":
                // The named Transition element must come earlier in the document. An unseen name
                // gives a null key, and its places reach no transition.
                placeList = presets.computeIfAbsent(transitions.get(attributes.getValue("transition")), k -> new ArrayList<>());
                break;
            case "Postset":
                placeList = postsets.computeIfAbsent(transitions.get(attributes.getValue("transition")), k -> new ArrayList<>());
                break;
            case "Source":
                source = UUID.fromString(attributes.getValue("id"));
                break;
            case "Sink":
                sink = UUID.fromString(attributes.getValue("id"));
                break;
            case "Variable":
                variableType = attributes.getValue("type");
                variableInit = attributes.getValue("init");
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // The buffer is cleared at every start and end tag, so value holds only the text since the
        // last tag, such as the name inside Input or Variable.
        String value = text.toString().trim();
        switch (qName) {
            case "Input":
                inputs.add(value);
                break;
            case "Output":
                outputs.add(value);
                break;
            case "Activity":
                // Attaches to the most recently started Transition. The port attribute must be a
                // decimal integer, or Integer.valueOf throws NumberFormatException.
                transition.setActivity(new ActivitySpec(activity.getValue("role"), activity.getValue("host"),
                        Integer.valueOf(activity.getValue("port")), inputs, outputs,
                        activity.getValue("execClass"), activity.getValue("execMethod")));
                break;
            case "Preset":
            case "Postset":
                placeList = null;
                break;
            case "Variable":
                net.addVariable(value, variableType, variableInit);
                break;
            case "Constraint":
                constraints.add(value);
                break;
            default:
                break;
        }
        text.setLength(0);
    }

    @Override
    public void endDocument() {
        for (Transition t : transitions.values()) {
            // Deferred to the end because addTransition takes the complete preset and postset
            // arrays at once. A transition with no Preset or Postset gets an empty array.
            net.addTransition(t, presets.getOrDefault(t, new ArrayList<>()).toArray(new Place[0]),
                    postsets.getOrDefault(t, new ArrayList<>()).toArray(new Place[0]));
        }
        // get returns null when no Place element carried the Source or Sink id.
        net.setSource(places.get(source));
        net.setSink(places.get(sink));
        net.getConstraints().addAll(constraints);
    }
}
