package brilato.parametervalueconverterhelper;

import org.eclipse.core.commands.AbstractParameterValueConverter;
import org.eclipse.core.commands.ParameterValueConversionException;

/**
 * AbstractParameterValueConverterHelper is an Eclipse command parameter value converter that
 * delegates both conversions to its helper, which subclasses set before any conversion is requested.
 */
public abstract class AbstractParameterValueConverterHelper extends AbstractParameterValueConverter
{
	/**
	 * Subclasses must set this before the first conversion; while it is null, both conversions
	 * throw NullPointerException.
	 */
	protected ParameterValueConverterHelper helper;

	@Override
	public Object convertToObject(String parameterValue) throws ParameterValueConversionException
	{
		try
		{
			return helper.convertToObject(parameterValue);
		}
		catch (ParameterValueConverterHelperException e)
		{
			// The helper exception is kept as the cause, so its message and stack reach the
			// command framework.
			throw new ParameterValueConversionException(e.getMessage(), e);
		}
	}

	@Override
	public String convertToString(Object parameterValue) throws ParameterValueConversionException
	{
		try
		{
			return helper.convertToString(parameterValue);
		}
		catch (ParameterValueConverterHelperException e)
		{
			throw new ParameterValueConversionException(e.getMessage(), e);
		}
	}
}
