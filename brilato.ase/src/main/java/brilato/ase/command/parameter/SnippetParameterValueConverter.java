package brilato.ase.command.parameter;

import brilato.parametervalueconverterhelper.AbstractParameterValueConverterHelper;

/**
 * SnippetParameterValueConverter converts Eclipse command parameter values holding a Snippet,
 * delegating the conversion from strings to objects, and viceversa, to SnippetParameterValueConverterHelper.
 */
public class SnippetParameterValueConverter extends AbstractParameterValueConverterHelper 
{
	/**
	 * The helper does the string conversion; this class only chooses the Snippet helper.
	 */
	public SnippetParameterValueConverter()
	{
		helper = new SnippetParameterValueConverterHelper();
	}
}
