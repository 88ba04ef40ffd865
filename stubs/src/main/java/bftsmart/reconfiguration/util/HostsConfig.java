// Stand-in for BFT-SMaRt's HostsConfig: reads config/hosts.config, lines "id host port port".
package bftsmart.reconfiguration.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

public class HostsConfig {
    private final Map<Integer, String[]> hosts = new TreeMap<>();

    /**
     * fileName is ignored: this stub always reads hosts.config.
     */
    public HostsConfig(String configHome, String fileName) {
        try {
            for (String line : Files.readAllLines(Paths.get(configHome.isEmpty() ? "config" : configHome, "hosts.config"))) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 3 && !fields[0].startsWith("#")) {
                    hosts.put(Integer.valueOf(fields[0]), fields);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read hosts.config", e);
        }
    }

    public int getNum() {
        return hosts.size();
    }

    public String getHost(int id) {
        return hosts.get(id)[1];
    }

    public int getPort(int id) {
        return Integer.parseInt(hosts.get(id)[2]);
    }
}
