/*
 * Keeps the stored repositories, snippets, modules, functions and module bindings in maps keyed by
 * name, evaluates editor scripts in one shared Rhino scope, and runs module bindings in scopes
 * built anew for each run. Every change is told through the event broker, and changes made
 * together run inside group, which frames their events. Saving writes through ScriptStore,
 * replaces the old entry found by its file, and carries a category's rename over to its scripts
 * and module bindings. Running module bindings register abort flags that the context factory
 * checks while scripts run.
 */
package brilato.ase.service;

import brilato.ase.Binding;
import brilato.ase.Category;
import brilato.ase.Function;
import brilato.ase.IScript;
import brilato.ase.Module;
import brilato.ase.ModuleBinding;
import brilato.ase.Repository;
import brilato.ase.RunnableScript;
import brilato.ase.Script;
import brilato.ase.Snippet;
import brilato.ase.Variable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The scripting core on Rhino. Scripts from the editor run in one global scope, which holds the
 * preloaded classes under their simple names and the bindings under theirs, both hidden from the
 * variables; module bindings run in a fresh scope each time, on a job's thread.
 */
public class ASEService implements IASEService {

	private static final String PRELOADED_CLASSES = "preloaded/classes.txt";
	private static final String ABORT = "abort";
	private static final String NAME = "name";
	/**
	 * Rhino calls observeInstructionCount after about this many instructions, so an abort takes
	 * effect within that many steps rather than at once.
	 */
	private static final int INSTRUCTIONS_BETWEEN_ABORT_CHECKS = 1000;
	/**
	 * A sentinel compared by identity, so a script whose value is null or undefined is not taken
	 * as failed.
	 */
	private static final Object FAILED = new Object();

	private final IEventBroker eventBroker;
	private final ScriptStore store;
	private final ContextFactory contextFactory = new AbortableContextFactory();
	private final ScriptableObject scope;
	private final List<Class<?>> preloadedClasses = new ArrayList<>();
	/**
	 * Keyed by time stamp; nextTimeStamp keeps the keys unique.
	 */
	private final Map<Long, RunnableScript> evals = new ConcurrentHashMap<>();
	private final Map<String, Binding> bindings = new ConcurrentHashMap<>();
	private final Map<String, Repository> repositories = new ConcurrentHashMap<>();
	private final Map<String, Snippet> snippets = new ConcurrentHashMap<>();
	private final Map<String, Module> modules = new ConcurrentHashMap<>();
	private final Map<String, Function> functions = new ConcurrentHashMap<>();
	private final Map<String, ModuleBinding> moduleBindings = new ConcurrentHashMap<>();
	/**
	 * Maps each running module binding's abort flag to its name; one name can have several runs at
	 * once, each with its own flag.
	 */
	private final Map<AtomicBoolean, String> runs = new ConcurrentHashMap<>();
	/**
	 * A new map replaces this one on each update and the old one is not changed afterwards, so a
	 * caller holding it keeps the earlier state.
	 */
	private Map<String, Variable> variables = new LinkedHashMap<>();
	/**
	 * These hold whatever the views passed; the typed getters return null when the kind does not
	 * match.
	 */
	private Object snippetsSelection;
	private Object modulesSelection;
	/**
	 * Counts the nested group calls; it is read and changed only while holding this object's lock.
	 */
	private int groupDepth;
	private long lastTimeStamp;

	/**
	 * Starts the engine with the preloaded classes, and reads the stored scripts: the user's live
	 * under the given folder.
	 */
	public ASEService(File folder, IEventBroker eventBroker) {
		this.eventBroker = eventBroker;
		this.store = new ScriptStore(folder);
		// The context is entered only to create the global scope; later calls enter new contexts
		// on the same scope.
		try (Context cx = contextFactory.enterContext()) {
			scope = cx.initStandardObjects();
		}
		// The scope must exist before this point, because the preloaded classes are defined into
		// it; loading inside one group frames all the startup events together.
		group(() -> {
			loadPreloadedClasses();
			store.load().forEach(this::put);
		});
	}

	private void loadPreloadedClasses() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				ASEService.class.getClassLoader().getResourceAsStream(PRELOADED_CLASSES), StandardCharsets.UTF_8))) {
			// Blank lines are skipped and each line is a fully qualified class name; a class that
			// cannot be found stops construction with IllegalStateException.
			for (String name : reader.lines().map(String::trim).filter(line -> !line.isEmpty())
					.collect(Collectors.toList())) {
				Class<?> preloadedClass = Class.forName(name);
				preloadedClasses.add(preloadedClass);
				// Defined under its simple name, as java.util.ArrayList becomes ArrayList, and
				// non-enumerable, so updateVariables does not list it.
				ScriptableObject.defineProperty(scope, preloadedClass.getSimpleName(),
						new NativeJavaClass(scope, preloadedClass), ScriptableObject.DONTENUM);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		post("ASE/PRELOADED_CLASS/UPDATED", Map.of());
	}

	/*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	 * Scripting
	 * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
	@Override
	public RunnableScript evalScript(IScript script) {
		try (Context cx = contextFactory.enterContext()) {
			Object result;
			try {
				// The shared scope keeps declarations from one eval for the next, as the variable
				// v in the views test.
				Object value = cx.evaluateString(scope, script.getCode(), "script", 1, null);
				// An undefined value becomes null, so "var v = 5;" gives null while "1 + 1" gives
				// "2".
				result = value instanceof Undefined ? null : Context.toString(value);
			} catch (RhinoException e) {
				// Only script errors are caught; the run is still recorded, with the error message
				// as its text.
				result = e.getMessage();
			}
			RunnableScript runnableScript = new RunnableScript(script, nextTimeStamp(), result);
			// This stays inside the entered context because updateVariables reads the scope and
			// must run in one.
			group(() -> {
				evals.put(runnableScript.getTimeStamp(), runnableScript);
				post("ASE/EVAL/NEW", Map.of("time", String.valueOf(runnableScript.getTimeStamp())));
				updateVariables();
			});
			return runnableScript;
		}
	}

	/**
	 * Time stamps key the evals, so two runs in the same millisecond are told apart.
	 */
	private synchronized long nextTimeStamp() {
		// Two calls in millisecond 1000 give 1000 and then max(1000, 1001) = 1001; a clock that
		// steps back still gets increasing stamps.
		lastTimeStamp = Math.max(System.currentTimeMillis(), lastTimeStamp + 1);
		return lastTimeStamp;
	}

	/**
	 * Reads the global variables again from the scope; must run inside an entered context.
	 */
	private void updateVariables() {
		Map<String, Variable> current = new LinkedHashMap<>();
		// getIds lists only enumerable properties, so the preloaded classes and the bindings are
		// left out.
		for (Object id : scope.getIds()) {
			if (id instanceof String) {
				Object value = scope.get((String) id, scope);
				// The value is turned into text as it is read, so each Variable holds a string, or
				// null for undefined.
				current.put((String) id, new Variable((String) id, value instanceof Undefined ? null : Context.toString(value)));
			}
		}
		variables = current;
		post("ASE/VARIABLE/UPDATED", Map.of());
	}

	@Override
	public Map<Long, RunnableScript> getEvals() {
		return evals;
	}

	@Override
	public Map<String, Variable> getVariables() {
		return variables;
	}

	/**
	 * Variables declared with var can not be deleted in JavaScript, so their attributes are cleared
	 * first.
	 */
	@Override
	public void removeVariable(String name) {
		try (Context cx = contextFactory.enterContext()) {
			// An unknown name changes nothing and posts no event.
			if (scope.has(name, scope)) {
				scope.setAttributes(name, ScriptableObject.EMPTY);
				scope.delete(name);
				updateVariables();
			}
		}
	}

	@Override
	public Map<String, Binding> getBindings() {
		return bindings;
	}

	@Override
	public void bind(Binding binding) {
		Binding current = bindings.get(binding.getName());
		// The new binding's sameValue compares against the current value; when they match, the
		// scope, the map and the events stay as they were, and the new Binding object, with its
		// description, is not kept.
		if (current != null && binding.hasSameValue(current.getValue())) {
			return;
		}
		bindings.put(binding.getName(), binding);
		try (Context cx = contextFactory.enterContext()) {
			// Non-enumerable, so the binding is not shown among the variables.
			ScriptableObject.defineProperty(scope, binding.getName(), Context.javaToJS(binding.getValue(), scope),
					ScriptableObject.DONTENUM);
		}
		// NEW for a first binding of the name, UPDATED when one is replaced.
		post(current == null ? "ASE/BINDING/NEW" : "ASE/BINDING/UPDATED", Map.of(NAME, binding.getName()));
		// Only module bindings that list this name among their source events get an UPDATED event,
		// which carries the module binding's file rather than its name.
		moduleBindings.values().stream()
				.filter(moduleBinding -> moduleBinding.getSourceEventsBindings().contains(binding.getName()))
				.forEach(moduleBinding -> post("ASE/MODULE_BINDING/UPDATED", Map.of(NAME, moduleBinding.getFile())));
	}

	@Override
	public List<Class<?>> getPreloadedClasses() {
		return preloadedClasses;
	}

	@Override
	public synchronized boolean groupUpdatesStatus() {
		// True while a group is open on any thread.
		return groupDepth > 0;
	}

	/**
	 * Frames the changes with ASE/GROUP_UPDATES events, "grouped" being "true" and then "false";
	 * nested groups are told once.
	 */
	private void group(Runnable changes) {
		// Only the depth change is locked; the changes run outside the lock, and only the
		// outermost group posts events, so the saves nested inside a startup or rename group add
		// none.
		synchronized (this) {
			if (groupDepth++ == 0) {
				post("ASE/GROUP_UPDATES", Map.of("grouped", "true"));
			}
		}
		// The finally lowers the depth and posts "false" even when a change throws, so the frame
		// always closes.
		try {
			changes.run();
		} finally {
			synchronized (this) {
				if (--groupDepth == 0) {
					post("ASE/GROUP_UPDATES", Map.of("grouped", "false"));
				}
			}
		}
	}

	private void post(String topic, Map<String, String> data) {
		// IEventBroker.post delivers asynchronously, so listeners may see the event after this
		// method returns.
		eventBroker.post(topic, data);
	}

	/*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	 * Stored scripts
	 * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
	@Override
	public Map<String, Repository> getRepositories() {
		return repositories;
	}

	@Override
	public Map<String, Snippet> getSnippets() {
		return snippets;
	}

	@Override
	public Map<String, Module> getModules() {
		return modules;
	}

	@Override
	public Map<String, Function> getFunctions() {
		return functions;
	}

	@Override
	public Map<String, ModuleBinding> getModuleBindings() {
		return moduleBindings;
	}

	@Override
	public Repository getRepositoryByName(String name) {
		return name == null ? null : repositories.get(name);
	}

	@Override
	public Module getModuleByName(String name) {
		return name == null ? null : modules.get(name);
	}

	@Override
	public ModuleBinding getModuleBindingByName(String name) {
		return name == null ? null : moduleBindings.get(name);
	}

	/**
	 * A renamed repository or module takes its snippets, functions and module bindings along.
	 */
	@Override
	public void save(Object item) {
		group(() -> {
			// The maps are keyed by name, which a rename changes, so the stored entry is found by
			// its file instead.
			String file = ScriptStore.fileOf(item);
			Object old = file == null ? null : findByFile(file);
			// The item is written before the maps change, so if writing throws, the maps keep the
			// old entry.
			store.write(item);
			if (old != null) {
				// The old object is removed whatever its key, since that key may be a name that no
				// longer applies.
				mapOf(old).values().remove(old);
				// Selections that pointed at the old object follow it to the new one, so the edit
				// commands stay enabled.
				snippetsSelection = snippetsSelection == old ? item : snippetsSelection;
				modulesSelection = modulesSelection == old ? item : modulesSelection;
			}
			put(item);
			if (old instanceof Category && !nameOf(old).equals(nameOf(item))) {
				// A repository's scripts are snippets and a module's are functions; the copy lets
				// the nested saves change the maps while this loops.
				List<Script> scripts = new ArrayList<>(old instanceof Repository ? snippets.values() : functions.values());
				scripts.stream().filter(script -> nameOf(old).equals(script.getCategory())).forEach(script -> {
					// As an example, renaming repository A to B sets each A snippet's category to
					// B and saves it, rewriting its file and putting it back into the map.
					script.setCategory(nameOf(item));
					save(script);
				});
				if (old instanceof Module) {
					// Module bindings that run the renamed module are pointed at the new name and
					// saved as well.
					new ArrayList<>(moduleBindings.values()).stream()
							.filter(moduleBinding -> nameOf(old).equals(moduleBinding.getModule())).forEach(moduleBinding -> {
								moduleBinding.setModule(nameOf(item));
								save(moduleBinding);
							});
				}
			}
		});
	}

	private Object findByFile(String file) {
		// The maps are searched in this order and the first match is returned; null means the item
		// is new.
		return Stream.<Map<String, ?>> of(repositories, snippets, modules, functions, moduleBindings)
				.flatMap(map -> map.values().stream()).filter(stored -> file.equals(ScriptStore.fileOf(stored)))
				.findFirst().orElse(null);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> mapOf(Object item) {
		// Any item that is not one of the first four kinds is taken as a module binding.
		return (Map<String, Object>) (item instanceof Repository ? repositories
				: item instanceof Snippet ? snippets : item instanceof Module ? modules
						: item instanceof Function ? functions : moduleBindings);
	}

	private static String nameOf(Object item) {
		// Anything that is not a script or a category is cast to ModuleBinding, so another type
		// throws ClassCastException.
		return item instanceof IScript ? ((IScript) item).getName()
				: item instanceof Category ? ((Category) item).getName() : ((ModuleBinding) item).getName();
	}

	/**
	 * Keeps the item under its name and tells its change.
	 */
	private void put(Object item) {
		mapOf(item).put(nameOf(item), item);
		if (item instanceof ModuleBinding) {
			// Module binding events carry the file, while the other kinds carry the name.
			post("ASE/MODULE_BINDING/UPDATED", Map.of(NAME, ((ModuleBinding) item).getFile()));
		} else {
			String kind = item instanceof Repository ? "REPOSITORY" : item instanceof Snippet ? "SNIPPET"
					: item instanceof Module ? "MODULE" : "FUNCTION";
			post("ASE/" + kind + "/CODE", Map.of(NAME, nameOf(item)));
		}
	}

	@Override
	public void selectInSnippets(Object selection) {
		snippetsSelection = selection;
	}

	@Override
	public void selectInModules(Object selection) {
		modulesSelection = selection;
	}

	@Override
	public Snippet getSelectedSnippet() {
		return snippetsSelection instanceof Snippet ? (Snippet) snippetsSelection : null;
	}

	@Override
	public Repository getSelectedRepository() {
		return snippetsSelection instanceof Repository ? (Repository) snippetsSelection : null;
	}

	@Override
	public Function getSelectedFunction() {
		return modulesSelection instanceof Function ? (Function) modulesSelection : null;
	}

	@Override
	public Module getSelectedModule() {
		return modulesSelection instanceof Module ? (Module) modulesSelection : null;
	}

	@Override
	public ModuleBinding getSelectedModuleBinding() {
		return modulesSelection instanceof ModuleBinding ? (ModuleBinding) modulesSelection : null;
	}

	/*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	 * Running stored scripts
	 * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
	@Override
	public String generateFunctionCode(String name) {
		// The text names the module, then gives its simulation code, then the function's code, and
		// ends with the module's output as the last statement, so evaluating it yields the output.
		Function function = functions.get(name);
		Module module = modules.get(function.getCategory());
		return "// " + module.getName() + "\n" + module.getSimulationCode() + "\n\n// " + function.getName() + "\n"
				+ function.getCode() + "\n\n" + module.getOutput() + ";\n";
	}

	/**
	 * In a fresh scope: the bound values, then the input converter; then, for each function of the
	 * module in a scope of its own on top of that one, the function's code, the module's output put
	 * under the module binding's output name, and the output converter, whose value is the result;
	 * without an output converter, the module's output is the result.
	 */
	@Override
	public Map<String, Optional<RunnableScript>> executeModuleBinding(String name) {
		Map<String, Optional<RunnableScript>> results = new HashMap<>();
		ModuleBinding moduleBinding = moduleBindings.get(name);
		Module module = moduleBinding == null ? null : modules.get(moduleBinding.getModule());
		// An unknown module binding, or one whose module is missing, gives an empty map.
		if (module == null) {
			return results;
		}
		AtomicBoolean abort = new AtomicBoolean();
		// Registered so that abortModuleBindingExecution can find the run by name; the finally
		// removes it even when the run throws.
		runs.put(abort, name);
		try (Context cx = contextFactory.enterContext()) {
			// The flag is stored per thread, so observeInstructionCount on this thread sees it.
			cx.putThreadLocal(ABORT, abort);
			// A fresh scope, so editor variables and earlier runs are not visible here.
			ScriptableObject base = cx.initStandardObjects();
			preloadedClasses.forEach(preloadedClass -> ScriptableObject.putProperty(base,
					preloadedClass.getSimpleName(), new NativeJavaClass(base, preloadedClass)));
			for (String bindingName : moduleBinding.getBindings()) {
				Binding binding = bindings.get(bindingName);
				// A listed binding that is not bound is given null.
				ScriptableObject.putProperty(base, bindingName,
						Context.javaToJS(binding == null ? null : binding.getValue(), base));
			}
			// If the input converter fails, no function runs, but each one still gets an empty
			// entry in the results.
			boolean ready = run(cx, base, moduleBinding.getInputConverter(), "input converter") != FAILED;
			// Sorting by name fixes the run order of the module's functions.
			List<Function> moduleFunctions = functions.values().stream()
					.filter(function -> module.getName().equals(function.getCategory()))
					.sorted(Comparator.comparing(Function::getName)).collect(Collectors.toList());
			for (Function function : moduleFunctions) {
				Object value = FAILED;
				// Once the abort flag is set, each remaining function gets an empty result without
				// running.
				if (ready && !abort.get()) {
					Scriptable functionScope = cx.newObject(base);
					functionScope.setPrototype(base);
					// With base as its prototype and no parent scope, the function reads base's
					// values, while its own top-level declarations stay in functionScope and the
					// next function does not see them.
					functionScope.setParentScope(null);
					if (run(cx, functionScope, function.getCode(), function.getName()) != FAILED) {
						Object output = run(cx, functionScope, module.getOutput(), "output");
						if (output != FAILED) {
							// Putting the output under the module binding's output name lets the
							// output converter refer to it.
							ScriptableObject.putProperty(functionScope, moduleBinding.getOutput(), output);
							String converter = moduleBinding.getOutputConverter();
							// A null or blank converter makes the module's output itself the
							// value.
							value = converter == null || converter.isBlank() ? output
									: run(cx, functionScope, converter, "output converter");
						}
					}
				}
				results.put(function.getName(), value == FAILED ? Optional.empty()
						: Optional.of(new RunnableScript(function, nextTimeStamp(), Context.toString(value))));
			}
		} finally {
			runs.remove(abort);
		}
		return results;
	}

	/**
	 * The value of the code, or FAILED when it fails or the run is aborted.
	 */
	private static Object run(Context cx, Scriptable scope, String code, String sourceName) {
		try {
			return cx.evaluateString(scope, code, sourceName, 1, null);
		} catch (RhinoException | AbortedError e) {
			return FAILED;
		}
	}

	@Override
	public void abortModuleBindingExecution(String name) {
		// Every run registered under the name is flagged; an unknown name changes nothing, and a
		// run started afterwards gets a new, clear flag.
		runs.forEach((abort, moduleBindingName) -> {
			if (moduleBindingName.equals(name)) {
				abort.set(true);
			}
		});
	}

	/**
	 * Runs scripts interpreted and looks at the abort flag of the thread's run every so many
	 * instructions.
	 */
	private static class AbortableContextFactory extends ContextFactory {

		@Override
		protected Context makeContext() {
			Context cx = super.makeContext();
			cx.setLanguageVersion(Context.VERSION_ES6);
			// Level -1 makes Rhino interpret scripts, which it needs in order to call the
			// instruction observer.
			cx.setOptimizationLevel(-1);
			cx.setInstructionObserverThreshold(INSTRUCTIONS_BETWEEN_ABORT_CHECKS);
			return cx;
		}

		@Override
		protected void observeInstructionCount(Context cx, int instructionCount) {
			// Threads with no registered flag, such as editor evals, are never aborted.
			AtomicBoolean abort = (AtomicBoolean) cx.getThreadLocal(ABORT);
			if (abort != null && abort.get()) {
				throw new AbortedError();
			}
		}
	}

	/**
	 * An Error, so that no catch of the script stops it.
	 */
	private static class AbortedError extends Error {

		private static final long serialVersionUID = 1L;
	}
}
