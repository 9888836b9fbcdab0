package brilato.ase.service;

import brilato.ase.Binding;
import brilato.ase.Function;
import brilato.ase.IScript;
import brilato.ase.Module;
import brilato.ase.ModuleBinding;
import brilato.ase.Repository;
import brilato.ase.RunnableScript;
import brilato.ase.Snippet;
import brilato.ase.Variable;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The scripting core: it evaluates scripts in one JavaScript scope, holds what the scope holds
 * (bindings, variables, preloaded classes) and the history of evaluations, keeps the stored
 * scripts, and runs module bindings. Changes are told through the event broker under the topics
 * "ASE/...", with a Map&lt;String, String&gt; as data.
 */
public interface IASEService {

	/**
	 * Evaluates the script's code and records the run in the evals; a script error becomes the
	 * result text.
	 */
	RunnableScript evalScript(IScript script);

	/**
	 * The runs of scripts, keyed by their time stamp.
	 */
	Map<Long, RunnableScript> getEvals();

	/**
	 * The enumerable globals of the shared scope as text, as of the last eval or removal.
	 */
	Map<String, Variable> getVariables();

	/**
	 * Deletes a global, var declarations included; an unknown name does nothing.
	 */
	void removeVariable(String name);

	Map<String, Binding> getBindings();

	/**
	 * Puts the binding's value in the scope under its name, unless the binding there already has
	 * the same value.
	 */
	void bind(Binding binding);

	/**
	 * The classes the scope knows by simple name, in the order they are listed.
	 */
	List<Class<?>> getPreloadedClasses();

	/**
	 * True while several changes made together are being told.
	 */
	boolean groupUpdatesStatus();

	Map<String, Repository> getRepositories();

	Map<String, Snippet> getSnippets();

	Map<String, Module> getModules();

	Map<String, Function> getFunctions();

	Map<String, ModuleBinding> getModuleBindings();

	/**
	 * Null for a null or unknown name.
	 */
	Repository getRepositoryByName(String name);

	Module getModuleByName(String name);

	ModuleBinding getModuleBindingByName(String name);

	/**
	 * Stores a new or edited repository, snippet, module, function or module binding; an edited
	 * one keeps its file and replaces the item stored there.
	 */
	void save(Object item);

	/**
	 * Records the item the user selected in the Snippets tree, or null.
	 */
	void selectInSnippets(Object selection);

	/**
	 * Records the item the user selected in the Modules tree, or null.
	 */
	void selectInModules(Object selection);

	/**
	 * Each getter of a selection gives null when the last selection in its tree is of another
	 * kind.
	 */
	Snippet getSelectedSnippet();

	Repository getSelectedRepository();

	Function getSelectedFunction();

	Module getSelectedModule();

	ModuleBinding getSelectedModuleBinding();

	/**
	 * Code that evaluates to the function's result on the module's simulated input.
	 */
	String generateFunctionCode(String name);

	/**
	 * Runs every function of the module binding's module on the bound values, giving each
	 * function's name its result; a failure or an abort gives an empty result.
	 */
	Map<String, Optional<RunnableScript>> executeModuleBinding(String name);

	/**
	 * Sets the abort flag of every running execution of that module binding; functions still to
	 * run give empty results.
	 */
	void abortModuleBindingExecution(String name);
}
