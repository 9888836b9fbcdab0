package brilato.ase.command.parameter;

import brilato.ase.Snippet;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelper;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelperException;

import java.util.Map;

/**
 * SnippetParameterValueConverterHelper supports the conversion from Snippets to their String expression and vice versa
 * in order to be managed by Eclipse command parameters; fields that are null are left out and read back as null.
 */
public class SnippetParameterValueConverterHelper extends ParameterValueConverterHelper
{
	private static final String FILE = "file";
	private static final String CATEGORY = "category";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String CODE = "code";

	public Object convertToObject(String parameterValue) throws ParameterValueConverterHelperException 
	{
		// These field names must match those written by convertToString, or values will not
		// round-trip. The read order follows the Snippet constructor's arguments.
		Map<String, String> fields = extractFieldsValue(parameterValue, new String[] { FILE, CATEGORY, NAME, DESCRIPTION, CODE });
		return new Snippet(fields.get(FILE), fields.get(CATEGORY), fields.get(NAME), fields.get(DESCRIPTION), fields.get(CODE));
	}

	public String convertToString(Object parameterValue) throws ParameterValueConverterHelperException 
	{
		Snippet snippet = (Snippet) parameterValue;
		// The category is written under CATEGORY and read back as the constructor's second
		// argument.
		return marker(snippet.getFile(), FILE) + marker(snippet.getCategory(), CATEGORY) + marker(snippet.getName(), NAME)
				+ marker(snippet.getDescription(), DESCRIPTION) + marker(snippet.getCode(), CODE);
	}
}
