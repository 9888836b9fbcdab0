package brilato.ase.gui.command.parameter;

import brilato.parametervalueconverterhelper.AbstractParameterValueConverterHelper;

/**
 * BooleanParameterValueConverter converts Eclipse command parameter values holding a Boolean,
 * delegating the conversion from strings to objects, and viceversa, to BooleanParameterValueConverterHelper.
 */
public class BooleanParameterValueConverter extends AbstractParameterValueConverterHelper 
{
	/**
	 * The helper field comes from AbstractParameterValueConverterHelper, so it has to be set
	 * before any conversion is requested.
	 */
	public BooleanParameterValueConverter()
	{
		helper = new BooleanParameterValueConverterHelper();
	}
}
