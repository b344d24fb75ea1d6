// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A YAML file read into nested maps, reached by dotted paths. A Location is kept as world name and coordinates. */
public class FileConfiguration {
    private final Map<String, Object> root;

    private FileConfiguration(Map<String, Object> root) {
        this.root = root;
    }

    public static FileConfiguration load(File file) {
        if (!file.isFile()) return new FileConfiguration(new LinkedHashMap<>());
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Map<String, Object> root = new Yaml().load(reader);
            return new FileConfiguration(root == null ? new LinkedHashMap<>() : root);
        } catch (IOException exception) {
            // A read error throws here, while Bukkit's YamlConfiguration.loadConfiguration logs it
            // and returns an empty configuration.
            throw new IllegalStateException("Could not load " + file, exception);
        }
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(root));
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(node.get(keys[i]) instanceof Map)) node.put(keys[i], new LinkedHashMap<String, Object>());
            node = (Map<String, Object>) node.get(keys[i]);
        }
        // A Location is stored as a plain map of world name and coordinates. It has no type tag,
        // while Bukkit's serialization writes one, so the saved file differs from what Paper
        // writes.
        if (value instanceof Location location) {
            Map<String, Object> stored = new LinkedHashMap<>();
            stored.put("world", location.getWorld().getName());
            stored.put("x", location.getX());
            stored.put("y", location.getY());
            stored.put("z", location.getZ());
            stored.put("yaw", (double) location.getYaw());
            stored.put("pitch", (double) location.getPitch());
            value = stored;
        }
        if (value == null) node.remove(keys[keys.length - 1]);
        else node.put(keys[keys.length - 1], value);
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) node = node instanceof Map<?, ?> map ? map.get(key) : null;
        return node;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public Location getLocation(String path) {
        if (!(get(path) instanceof Map<?, ?> stored) || !(stored.get("world") instanceof String world)) return null;
        return new Location(Bukkit.getWorld(world), number(stored, "x"), number(stored, "y"), number(stored, "z"),
                (float) number(stored, "yaw"), (float) number(stored, "pitch"));
    }

    private static double number(Map<?, ?> map, String key) {
        return map.get(key) instanceof Number number ? number.doubleValue() : 0;
    }
}
