/*
 * Holds a code's value and name as private char arrays, copied in from a String or StringBuffer.
 * The setters need a non-null argument, since they read its length first. Clone gives the copy its
 * own arrays. Getters return "?" for an unset value and "" for an unset name.
 */
package hl7;

class Code implements Cloneable
{
	private char[] value;
	private char[] name;

	public Code()
	{
	}

	/**
	 * Each array is copied only when set, so an unset field stays null in the copy and keeps its
	 * "?" or "" default.
	 */
	public Object clone()
	{
		Code code = new Code();

		if(value != null) {
			code.value = new char[value.length];
			System.arraycopy(value, 0, code.value, 0, value.length);
		}
		if(name != null) {
			code.name = new char[name.length];
			System.arraycopy(name, 0, code.name, 0, name.length);
		}

		return code;
	}

	public void setValue(StringBuffer v)
	{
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
		if(value == null) return "?";
		return String.valueOf(value);
	}

	public void setName(StringBuffer n)
	{
			name = new char[n.length()];
			n.getChars(0, n.length(), name, 0);
	}

	public void setName(String n)
	{
			name = new char[n.length()];
			n.getChars(0, n.length(), name, 0);
	}

	public String getName()
	{
		if(name == null) return "";
		return String.valueOf(name);
	}
}
