package brilato.ase;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs the functions of a module on live bindings: the input converter turns the values of the
 * bindings into the module's input, and the output converter turns each function's output, which
 * it finds under the name in output, into the value shown for that function. A change of any
 * binding in sourceEventsBindings runs the module binding again.
 */
public class ModuleBinding {

	private String file;
	private String name;
	private String module;
	private Set<String> bindings;
	private Set<String> sourceEventsBindings;
	private String inputConverter;
	private String outputConverter;
	private String output;

	public ModuleBinding(String file, String name, String module, Set<String> bindings,
			Set<String> sourceEventsBindings, String inputConverter, String outputConverter, String output) {
		this.file = file;
		this.name = name;
		this.module = module;
		// The sets are stored as given and shared with the caller.
		this.bindings = bindings;
		this.sourceEventsBindings = sourceEventsBindings;
		this.inputConverter = inputConverter;
		this.outputConverter = outputConverter;
		this.output = output;
	}

	/**
	 * The name without its bracketed tags, for example "Squares" for "Squares [demo]"; a name that
	 * is only tags is kept whole.
	 */
	public static String getSimpleName(String name) {
		// Each closed pair of brackets becomes a space, then spaces are trimmed and collapsed. For
		// example "A [x] B" gives "A B". A "[" with no closing bracket is kept. In "[a[b]]" only
		// "[a[b]" is removed, leaving "]".
		String simpleName = name.replaceAll("\\[[^\\]]*\\]", " ").trim().replaceAll(" +", " ");
		// "[demo]" alone would give an empty name, so it is returned unchanged.
		return simpleName.isEmpty() ? name : simpleName;
	}

	public ModuleBinding copy() {
		// Both sets are copied, so adding or removing bindings in the copy leaves this one as it
		// was; the other fields are strings.
		return new ModuleBinding(file, name, module, new HashSet<>(bindings), new HashSet<>(sourceEventsBindings),
				inputConverter, outputConverter, output);
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public Set<String> getBindings() {
		return bindings;
	}

	public void setBindings(Set<String> bindings) {
		this.bindings = bindings;
	}

	public Set<String> getSourceEventsBindings() {
		return sourceEventsBindings;
	}

	public void setSourceEventsBindings(Set<String> sourceEventsBindings) {
		this.sourceEventsBindings = sourceEventsBindings;
	}

	public String getInputConverter() {
		return inputConverter;
	}

	public void setInputConverter(String inputConverter) {
		this.inputConverter = inputConverter;
	}

	public String getOutputConverter() {
		return outputConverter;
	}

	public void setOutputConverter(String outputConverter) {
		this.outputConverter = outputConverter;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}
}
