package ca.solbemex.joerg.blockchainWFMS.PetriNet;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.UUID;

/**
 * A place of a Petri net, identified by its id.
 */
public class Place implements Comparable<Place>, Serializable {
    private final UUID id;

    public Place() {
        this(UUID.randomUUID());
    }

    /**
     * Constructor for a place with a known id, e.g. one read from a file.
     *
     * @param id the id of the place
     */
    public Place(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    @Override
    public int compareTo(Place other) {
        return id.compareTo(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Place) && id.equals(((Place) obj).id);
    }

    /**
     * Write the place as one XML element, as part of PetriNet.writeToFile.
     *
     * @param out the writer of the workflow specification
     */
    public void writeToFile(PrintWriter out) {
        out.println("\t\t<Place id=\"" + id.toString() + "\"/>");
    }
}
