package ca.solbemex.joerg.blockchainWFMS.PetriNet;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

/**
 * What a transition asks for: the role and the node (host and port) that performs it, the names of
 * the variables it reads and writes, and optionally a Java class and static method that perform it
 * without a user.
 */
public class ActivitySpec implements Serializable {
    private final String role;
    private final String host;
    private final Integer port;
    private final TreeSet<String> inputs;
    private final TreeSet<String> outputs;
    private final String execClass;
    private final String execMethod;

    public ActivitySpec(String role, String host, Integer port, Set<String> inputs, Set<String> outputs,
            String execClass, String execMethod) {
        this.role = role;
        this.host = host;
        this.port = port;
        this.inputs = new TreeSet<>(inputs);
        this.outputs = new TreeSet<>(outputs);
        this.execClass = execClass;
        this.execMethod = execMethod;
    }

    public String getRole() {
        return role;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public Set<String> getInputs() {
        return inputs;
    }

    public Set<String> getOutputs() {
        return outputs;
    }

    public String getExecClass() {
        return execClass;
    }

    public String getExecMethod() {
        return execMethod;
    }
}
