// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.yaml.snakeyaml.Yaml;

/** plugin.yml: name, version, main, softdepend, commands. */
public class PluginDescriptionFile {
    private final Map<?, ?> yml;

    public PluginDescriptionFile(InputStream in) {
        Object doc = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        yml = doc instanceof Map<?, ?> m ? m : Map.of();
        if (getName() == null || getMain() == null) throw new IllegalArgumentException("plugin.yml needs name and main");
    }

    /** A description built in code (no softdepend, no commands). */
    public PluginDescriptionFile(String name, String version, String main) {
        yml = Map.of("name", name, "version", version, "main", main);
    }

    public String getName() { return str("name"); }
    public String getVersion() { return str("version"); }
    public String getMain() { return str("main"); }

    public List<String> getSoftDepend() {
        return yml.get("softdepend") instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of();
    }

    /** Command name to its plugin.yml entry (which may be empty). */
    public Map<String, Map<?, ?>> getCommands() {
        Map<String, Map<?, ?>> out = new LinkedHashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> m ? m : Map.of()));
        }
        return out;
    }

    private String str(String key) {
        Object v = yml.get(key);
        return v == null ? null : String.valueOf(v);
    }
}
