package brilato.ase.gui.command.parameter;

import brilato.parametervalueconverterhelper.ParameterValueConverterHelper;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelperException;

import java.util.Map;

/**
 * BooleanParameterValueConverterHelper supports the conversion from Booleans to their String expression and vice versa
 * in order to be managed by Eclipse command parameters
 */
public class BooleanParameterValueConverterHelper extends ParameterValueConverterHelper
{
	private static final String MARK = "value";

	/**
	 * Reads the single field marked "value" and turns it into a Boolean.
	 */
	public Object convertToObject(String parameterValue) throws ParameterValueConverterHelperException 
	{
		Map<String, String> fields = extractFieldsValue(parameterValue, new String[] { MARK });
		return getBoolean(fields, MARK);
	}

	/**
	 * Wraps the value under the "value" mark, so convertToObject can read it back.
	 */
	public String convertToString(Object parameterValue) throws ParameterValueConverterHelperException 
	{
		return marker(parameterValue, MARK);
	}
}
