/*
 * Maps each stored item to a properties file and back. load reads the preloaded items named in the
 * bundled index, then the user's files folder by folder, and read builds the item that fits the
 * file's kind. write turns an item into fields with toFields and stores them, first giving a new
 * item a fresh file. The file an item holds is where it is written again: fileOf and setFile reach
 * it through the item's base type, and kindOf picks the folder. A property missing from a file
 * comes back as null, except the description, which comes back empty.
 */
package brilato.ase.service;

import brilato.ase.Category;
import brilato.ase.Function;
import brilato.ase.Module;
import brilato.ase.ModuleBinding;
import brilato.ase.Repository;
import brilato.ase.Script;
import brilato.ase.Snippet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Keeps repositories, snippets, modules, functions and module bindings as one properties file per
 * item, in a folder per kind. The user's items live under the given folder; the preloaded ones ship
 * inside this bundle, listed in preloaded/index.txt, so their file is a resource URL and not a file
 * on disk.
 */
class ScriptStore {

	private static final String PRELOADED = "preloaded/";
	private static final String INDEX = PRELOADED + "index.txt";
	private static final String REPOSITORIES = "repositories";
	private static final String SNIPPETS = "snippets";
	private static final String MODULES = "modules";
	private static final String FUNCTIONS = "functions";
	private static final String MODULE_BINDINGS = "module_bindings";
	/**
	 * The order in which load reads the user's folders; each name is also a subfolder of the given
	 * folder.
	 */
	private static final String[] KINDS = { REPOSITORIES, SNIPPETS, MODULES, FUNCTIONS, MODULE_BINDINGS };
	private static final String EXTENSION = ".properties";
	private static final String INPUT = "input.";
	private static final String BINDING = "binding.";
	private static final String SOURCE_EVENTS_BINDING = "sourceEventsBinding.";

	/**
	 * The root that holds one subfolder per kind; it need not exist before the first write, which
	 * creates what is missing.
	 */
	private final File folder;

	ScriptStore(File folder) {
		this.folder = folder;
	}

	/**
	 * The preloaded items, then the user's.
	 */
	List<Object> load() {
		List<Object> items = new ArrayList<>();
		ClassLoader loader = ScriptStore.class.getClassLoader();
		try (BufferedReader index = new BufferedReader(
				new InputStreamReader(loader.getResourceAsStream(INDEX), StandardCharsets.UTF_8))) {
			// Each non-blank index line is a path relative to preloaded/ whose part before the
			// first '/' names the kind, so a line like "modules/name.properties" is read as a
			// module.
			for (String path : index.lines().filter(line -> !line.isBlank()).collect(Collectors.toList())) {
				URL url = loader.getResource(PRELOADED + path.trim());
				// The item's file is the resource URL text, so a preloaded item points at no file
				// on disk; read closes the stream when done.
				items.add(read(path.substring(0, path.indexOf('/')), url.toString(), url.openStream()));
			}
			for (String kind : KINDS) {
				// listFiles gives null when the kind's folder does not exist yet, which the loop
				// below treats as no files.
				File[] files = new File(folder, kind).listFiles((dir, name) -> name.endsWith(EXTENSION));
				for (File file : files == null ? new File[0] : files) {
					items.add(read(kind, file.getPath(), new FileInputStream(file)));
				}
			}
		} catch (IOException e) {
			// A single unreadable file makes the whole load fail.
			throw new UncheckedIOException(e);
		}
		return items;
	}

	/**
	 * Writes the item to its file; an item without a file gets a new one first.
	 */
	void write(Object item) {
		String kind = kindOf(item);
		try {
			// A null file marks an item never written; once set, later writes overwrite that same
			// file.
			if (fileOf(item) == null) {
				File dir = new File(folder, kind);
				dir.mkdirs();
				// createTempFile picks a name unique in the folder, starting with the kind's first
				// three letters, such as "sni" for snippets; the file is set on the item before
				// writing, so the item keeps it for later saves.
				setFile(item, File.createTempFile(kind.substring(0, 3), EXTENSION, dir).getPath());
			}
			Properties properties = new Properties();
			properties.putAll(toFields(item));
			try (Writer writer = new OutputStreamWriter(new FileOutputStream(fileOf(item)), StandardCharsets.UTF_8)) {
				// The kind goes into the file's comment line, which loading ignores.
				properties.store(writer, kind);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static String fileOf(Object item) {
		// Anything that is neither a Script nor a Category is taken to be a module binding.
		return item instanceof Script ? ((Script) item).getFile()
				: item instanceof Category ? ((Category) item).getFile() : ((ModuleBinding) item).getFile();
	}

	private static void setFile(Object item, String file) {
		if (item instanceof Script) {
			((Script) item).setFile(file);
		} else if (item instanceof Category) {
			((Category) item).setFile(file);
		} else {
			((ModuleBinding) item).setFile(file);
		}
	}

	private static String kindOf(Object item) {
		return item instanceof Repository ? REPOSITORIES : item instanceof Snippet ? SNIPPETS
				: item instanceof Module ? MODULES : item instanceof Function ? FUNCTIONS : MODULE_BINDINGS;
	}

	private static Object read(String kind, String file, InputStream in) throws IOException {
		Properties p = new Properties();
		try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			p.load(reader);
		}
		String name = p.getProperty("name");
		String description = p.getProperty("description", "");
		// The kind picks the constructor; the default case covers module bindings.
		switch (kind) {
		case REPOSITORIES:
			return new Repository(file, name, description);
		case SNIPPETS:
			return new Snippet(file, p.getProperty("repository"), name, description, p.getProperty("code"));
		case MODULES:
			return new Module(file, name, description, p.getProperty("simulationCode"), prefixed(p, INPUT),
					p.getProperty("output"));
		case FUNCTIONS:
			return new Function(file, p.getProperty("module"), name, description, p.getProperty("code"));
		default:
			// Bindings are stored as keys with empty values, so only the key names make up the
			// sets, as "selection" from "binding.selection=".
			return new ModuleBinding(file, name, p.getProperty("module"), prefixed(p, BINDING).keySet(),
					prefixed(p, SOURCE_EVENTS_BINDING).keySet(), p.getProperty("inputConverter"),
					p.getProperty("outputConverter"), p.getProperty("output"));
		}
	}

	/**
	 * The properties whose key starts with the prefix, keyed by the rest of their key.
	 */
	private static Map<String, String> prefixed(Properties p, String prefix) {
		// For example "input.side" with prefix "input." gives the key "side"; property names are
		// distinct, so their suffixes are too and toMap meets no duplicate.
		return p.stringPropertyNames().stream().filter(key -> key.startsWith(prefix))
				.collect(Collectors.toMap(key -> key.substring(prefix.length()), p::getProperty));
	}

	private static Map<String, String> toFields(Object item) {
		Map<String, String> fields = new HashMap<>();
		if (item instanceof Script) {
			Script script = (Script) item;
			fields.put("name", script.getName());
			fields.put("description", script.getDescription());
			// A snippet's category is its repository and a function's is its module, the keys read
			// looks for.
			fields.put(item instanceof Snippet ? "repository" : "module", script.getCategory());
			fields.put("code", script.getCode());
		} else if (item instanceof Category) {
			fields.put("name", ((Category) item).getName());
			fields.put("description", ((Category) item).getDescription());
			if (item instanceof Module) {
				Module module = (Module) item;
				fields.put("simulationCode", module.getSimulationCode());
				fields.put("output", module.getOutput());
				module.getInput().forEach((parameter, type) -> fields.put(INPUT + parameter, type));
			}
		} else {
			ModuleBinding moduleBinding = (ModuleBinding) item;
			fields.put("name", moduleBinding.getName());
			fields.put("module", moduleBinding.getModule());
			fields.put("inputConverter", moduleBinding.getInputConverter());
			fields.put("outputConverter", moduleBinding.getOutputConverter());
			fields.put("output", moduleBinding.getOutput());
			// Each name becomes a key with an empty value; reading keeps only the key.
			moduleBinding.getBindings().forEach(binding -> fields.put(BINDING + binding, ""));
			moduleBinding.getSourceEventsBindings().forEach(binding -> fields.put(SOURCE_EVENTS_BINDING + binding, ""));
		}
		// Properties rejects null values, so an unset field is dropped here and reads back as
		// null, or as empty for the description.
		fields.values().removeIf(value -> value == null);
		return fields;
	}
}
