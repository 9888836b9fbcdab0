package brilato.ase.gui.command.parameter;

import brilato.parametervalueconverterhelper.AbstractParameterValueConverterHelper;

/**
 * StringSetParameterValueConverter converts Eclipse command parameter values holding a set of Strings,
 * delegating the conversion from strings to objects, and viceversa, to StringSetParameterValueConverterHelper.
 */
public class StringSetParameterValueConverter extends AbstractParameterValueConverterHelper 
{
	/**
	 * The helper field comes from the superclass and has to be set before any conversion is
	 * requested.
	 */
	public StringSetParameterValueConverter()
	{
		helper = new StringSetParameterValueConverterHelper();
	}
}
