/*
 * Stand-in for OneConfig's Config (small working replacement). preload() builds the tree, reads the
 * config's JSON file from OneConfig's own folder in Fabric's config dir (config/OneConfig/<id>, apart
 * from the mods' own files) into the fields and writes every value back; a value changed through the
 * tree is saved at once and fires the callbacks added for its name.
 */
package org.melmevik.oneconfig.api.config.v1;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;

public abstract class Config {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final String id;
    private final Map<String, List<Runnable>> callbacks = new HashMap<>();
    private Tree tree;

    public Config(String id, String title, Category category) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    protected abstract Tree makeTree();

    public Path getPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("OneConfig").resolve(id);
    }

    public void addCallback(String name, Runnable callback) {
        callbacks.computeIfAbsent(name, k -> new ArrayList<>()).add(callback);
    }

    public void preload() {
        tree = makeTree();
        tree.owner = this;
        Path path = getPath();
        if (Files.isRegularFile(path)) {
            try (Reader in = Files.newBufferedReader(path)) {
                JsonElement root = JsonParser.parseReader(in);
                if (root != null && root.isJsonObject()) {
                    JsonObject json = root.getAsJsonObject();
                    for (Property prop : tree.props.values()) {
                        if (json.has(prop.getName())) prop.load(GSON.fromJson(json.get(prop.getName()), prop.getType()));
                    }
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("[OneConfig] could not read " + path + ": " + e);
            }
        }
        save();
    }

    public void save() {
        JsonObject json = new JsonObject();
        for (Property prop : tree.props.values()) json.add(prop.getName(), GSON.toJsonTree(prop.get()));
        try {
            Files.createDirectories(getPath().getParent());
            Files.writeString(getPath(), GSON.toJson(json));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save " + getPath(), e);
        }
    }

    void changed(String name) {
        save();
        for (Runnable callback : callbacks.getOrDefault(name, List.of())) callback.run();
    }

    public enum Category {
        PERFORMANCE
    }
}
