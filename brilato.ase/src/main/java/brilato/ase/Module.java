package brilato.ase;

import java.util.HashMap;
import java.util.Map;

/**
 * A named group of functions that share an input and an output. The input maps each parameter
 * name to its type; the simulation code gives the parameters example values, and the output is
 * the expression that holds a function's result once the function has run.
 */
public class Module extends Category {

	private String simulationCode;
	private Map<String, String> input;
	private String output;

	public Module(String file, String name, String description, String simulationCode, Map<String, String> input,
			String output) {
		super(file, name, description);
		this.simulationCode = simulationCode;
		// Stored as given, so the caller's map and this module's input are one map.
		this.input = input;
		this.output = output;
	}

	@Override
	public Module copy() {
		// The input map is copied, so changing the copy's parameters leaves this module's input as
		// it was.
		return new Module(getFile(), getName(), getDescription(), simulationCode, new HashMap<>(input), output);
	}

	public String getSimulationCode() {
		return simulationCode;
	}

	public void setSimulationCode(String simulationCode) {
		this.simulationCode = simulationCode;
	}

	public Map<String, String> getInput() {
		// The live map: changes to it change this module.
		return input;
	}

	public void setInput(Map<String, String> input) {
		this.input = input;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}
}
