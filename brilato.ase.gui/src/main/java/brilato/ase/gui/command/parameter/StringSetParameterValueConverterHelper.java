package brilato.ase.gui.command.parameter;

import brilato.parametervalueconverterhelper.ParameterValueConverterHelper;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelperException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * StringSetParameterValueConverterHelper supports the conversion from String sets to their String expression and vice versa
 * in order to be managed by Eclipse command parameters
 */
public class StringSetParameterValueConverterHelper extends ParameterValueConverterHelper
{
	private static final String ENTRY_MARK = "value";
	private static final String MARK = "set";

	/**
	 * The list read from the "set" field is copied into a HashSet, so duplicates collapse and the
	 * entry order is not kept.
	 */
	public Object convertToObject(String parameterValue) throws ParameterValueConverterHelperException 
	{
		Map<String, String> fields = extractFieldsValue(parameterValue, new String[] { MARK });
		List<String> result = getList(fields, MARK, ENTRY_MARK);
		return new HashSet<String>(result);
	}

	/**
	 * The cast only holds if the caller passes a Set of Strings; a Set with other elements fails
	 * later, when its entries are used.
	 */
	@SuppressWarnings("unchecked")
	public String convertToString(Object parameterValue) throws ParameterValueConverterHelperException 
	{
		// The set is copied into a list because markList takes a list; the entry order follows the
		// set's iteration order.
		List<String> values = new ArrayList<String>((Set<String>) parameterValue);
		return markList(values, MARK, ENTRY_MARK);
	}
}
