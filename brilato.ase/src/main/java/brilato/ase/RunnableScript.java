package brilato.ase;

/**
 * One run of a script: the script, when it ran, in milliseconds, and the text of its result, or
 * null when it gave no value.
 */
public class RunnableScript {

	private final IScript script;
	private final long timeStamp;
	private final Object result;

	/**
	 * The time stamp is taken as given; the fields are final, so a run never changes once
	 * recorded.
	 */
	public RunnableScript(IScript script, long timeStamp, Object result) {
		this.script = script;
		this.timeStamp = timeStamp;
		this.result = result;
	}

	public IScript getScript() {
		return script;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public Object getResult() {
		return result;
	}
}
