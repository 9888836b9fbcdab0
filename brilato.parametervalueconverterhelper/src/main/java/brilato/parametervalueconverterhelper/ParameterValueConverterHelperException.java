package brilato.parametervalueconverterhelper;

/**
 * ParameterValueConverterHelperException is raised when a parameter value can not be converted,
 * such as a marked-up text that is malformed or holds a field of the wrong kind.
 */
public class ParameterValueConverterHelperException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ParameterValueConverterHelperException(String message)
	{
		// This takes no cause; AbstractParameterValueConverterHelper passes it as the cause of its
		// own exception.
		super(message);
	}
}
