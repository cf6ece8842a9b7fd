// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit.configuration.file;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** A YAML document read with SnakeYAML; paths are dotted ("web.port"). */
public class FileConfiguration {
    private final Map<?, ?> root;

    public FileConfiguration() { this(new LinkedHashMap<>()); }

    public FileConfiguration(Map<?, ?> root) { this.root = root; }

    /** Reads a YAML document (an empty one gives an empty configuration). */
    public static FileConfiguration load(InputStream in) {
        Object doc = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        return new FileConfiguration(doc instanceof Map<?, ?> m ? m : new LinkedHashMap<>());
    }

    /** The value at a dotted path, or null. */
    public Object get(String path) {
        Object cur = root;
        for (String part : path.split("\\.")) {
            if (!(cur instanceof Map<?, ?> m)) return null;
            cur = m.get(part);
        }
        return cur;
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map ? def : v.toString();
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
}
