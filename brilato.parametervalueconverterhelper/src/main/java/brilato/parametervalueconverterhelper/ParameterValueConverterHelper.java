package brilato.parametervalueconverterhelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * ParameterValueConverterHelper turns values into a marked-up text and back. A value is written as
 * a field "&lt;mark&gt;value&lt;/mark&gt;", with the characters '&amp;', '&lt;' and '&gt;' of the
 * value escaped, so any text survives the round trip; a null value writes no field at all. A list
 * is a field whose value is the concatenation of one field per entry.
 */
public abstract class ParameterValueConverterHelper
{
	/**
	 * The back-reference forces the closing mark to equal the opening one, as in "<a>x</a>". A
	 * value can hold no '<' or '>', so list entries are read by a second pass over the unescaped
	 * value.
	 */
	private static final Pattern FIELD = Pattern.compile("<([^<>/]+)>([^<>]*)</\\1>");

	public abstract Object convertToObject(String parameterValue) throws ParameterValueConverterHelperException;

	public abstract String convertToString(Object parameterValue) throws ParameterValueConverterHelperException;

	/**
	 * Reads a text made only of fields, each marked with one of the given marks and used at most once.
	 * A mark that has no field is missing from the result.
	 */
	protected Map<String, String> extractFieldsValue(String text, String[] marks) throws ParameterValueConverterHelperException
	{
		List<String> allowed = Arrays.asList(marks);
		Map<String, String> fields = new HashMap<String, String>();
		for (String[] field : readFields(text))
		{
			// An unknown mark and a repeated mark are both rejected.
			if (!allowed.contains(field[0]) || fields.containsKey(field[0]))
			{
				throw new ParameterValueConverterHelperException("Unexpected field '" + field[0] + "' in: " + text);
			}
			fields.put(field[0], field[1]);
		}
		return fields;
	}

	/**
	 * A missing field gives null; any text but "true" or "false" is an error.
	 */
	protected Boolean getBoolean(Map<String, String> fields, String mark) throws ParameterValueConverterHelperException
	{
		String value = fields.get(mark);
		if (value == null)
		{
			return null;
		}
		// The match is exact and case-sensitive, so "TRUE" is an error rather than false.
		if (!value.equals(Boolean.TRUE.toString()) && !value.equals(Boolean.FALSE.toString()))
		{
			throw new ParameterValueConverterHelperException("Not a boolean: " + value);
		}
		return Boolean.valueOf(value);
	}

	/**
	 * Reads the entries of the list field; a missing field gives an empty list.
	 */
	protected List<String> getList(Map<String, String> fields, String mark, String entryMark) throws ParameterValueConverterHelperException
	{
		List<String> result = new ArrayList<String>();
		String value = fields.get(mark);
		if (value != null)
		{
			for (String[] entry : readFields(value))
			{
				if (!entry[0].equals(entryMark))
				{
					throw new ParameterValueConverterHelperException("Unexpected entry '" + entry[0] + "' in: " + value);
				}
				result.add(entry[1]);
			}
		}
		return result;
	}

	protected String marker(Object value, String mark)
	{
		if (value == null)
		{
			// Writing no field makes a reader get null, or an empty list, for this mark.
			return "";
		}
		// '&' is escaped first so the '&' of "&lt;" and "&gt;" is not escaped again.
		String text = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + mark + ">" + text + "</" + mark + ">";
	}

	protected String markList(List<String> values, String mark, String entryMark)
	{
		// Entries are escaped twice, once in their own field and once inside the outer value; an
		// empty list still writes an empty field.
		return marker(values.stream().map(value -> marker(value, entryMark)).collect(Collectors.joining()), mark);
	}

	/**
	 * Splits the text into its fields, as pairs of mark and unescaped value; anything that is not
	 * a field is an error.
	 */
	private List<String[]> readFields(String text) throws ParameterValueConverterHelperException
	{
		if (text == null)
		{
			throw new ParameterValueConverterHelperException("No text to convert");
		}
		List<String[]> fields = new ArrayList<String[]>();
		Matcher matcher = FIELD.matcher(text);
		int position = 0;
		// Empty text gives no fields and is not an error.
		while (position < text.length())
		{
			// Each field must start where the previous one ended, so any text between fields is
			// rejected.
			matcher.region(position, text.length());
			if (!matcher.lookingAt())
			{
				throw new ParameterValueConverterHelperException("Malformed text at " + position + ": " + text);
			}
			// "&amp;" is unescaped last; done first, a doubly escaped "&amp;lt;" would wrongly
			// become '<'.
			String value = matcher.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
			fields.add(new String[] { matcher.group(1), value });
			position = matcher.end();
		}
		return fields;
	}
}
