/*
 * Holds a value text and its description as private char arrays, each read back as an empty string
 * when unset; clone copies both arrays so the copy shares no storage with the original.
 */
package idoc;

public class ElementValue
{
	private char[] value;
	private char[] description;

	public Object clone()
	{
		ElementValue ev = new ElementValue();
		if(value != null){
			ev.value = new char[value.length];
			System.arraycopy(value, 0, ev.value, 0, value.length);
		}
		if(description != null){
			ev.description = new char[description.length];
			System.arraycopy(description, 0, ev.description, 0, description.length);
		}
		return ev;

	}

	public void setValue(StringBuffer v)
	{
		// Unlike Element's setters, there is no null check here: a null argument throws
		// NullPointerException from length() before assignment, leaving the old value; the
		// description setters behave the same.
		value = new char[v.length()];
		v.getChars(0, v.length(), value, 0);
	}

	public void setValue(String v)
	{
		value = new char[v.length()];
		v.getChars(0, v.length(), value, 0);
	}

	public String getValue()
	{
		if(value == null)
			return "";
		return String.valueOf(value);
	}

	public void setDesc(StringBuffer d)
	{
		description = new char[d.length()];
		d.getChars(0, d.length(), description, 0);
	}

	public void setDesc(String d)
	{
		description = new char[d.length()];
		d.getChars(0, d.length(), description, 0);
	}

	public String getDesc()
	{
		if(description == null)
			return "";
		return String.valueOf(description);
	}
}
