/*
 * Describes one schema attribute: name, type, fixed value and use held as char arrays, plus a
 * pipe-separated string of allowed values. Setters copy the given text and ignore null. Getters
 * fill in defaults when a field is unset: "A?" for the name, "xs:string" for the type, "" for
 * fixed and "optional" for use. clone gives each array its own copy and shares the enum string,
 * which is immutable.
 */
package fix.fixml;

public class Attribute implements Cloneable
{
	private char[] name, type, fixed, use;
	private String enumvalue;

	public Object clone()
	{
		Attribute attribute = new Attribute();
		if (name != null)
		{
			attribute.name = new char[name.length];
			System.arraycopy(name, 0, attribute.name, 0, name.length);
			}        if (type != null)
		{
			attribute.type = new char[type.length];
			System.arraycopy(type, 0, attribute.type, 0, type.length);
			}        if (fixed != null)
		{
			attribute.fixed = new char[fixed.length];
			System.arraycopy(fixed, 0, attribute.fixed, 0, fixed.length);
			}        if (use != null)
		{
			attribute.use = new char[use.length];
			System.arraycopy(use, 0, attribute.use, 0, use.length);
			}		attribute.enumvalue = enumvalue;
		return attribute;
	}

	public Attribute()
	{
		name = null;
		type = null;
		fixed = null;
		use = null;
		// Starts empty so the first addEnum stores its value with no leading separator.
		this.enumvalue = "";
		}	public String toString()
	{
		if (name == null)
			return "A?";
		else
			return String.valueOf(name);
	}


	public void setName(StringBuffer value)
	{
		if(value==null) return;
		name = new char[value.length()];
		value.getChars(0, value.length(), name, 0);
		}
	public void setName(String value)
	{
		if(value==null) return;
		name = new char[value.length()];
		value.getChars(0, value.length(), name, 0);
			}
	public String getName()
	{
		if (name == null)
			return "A?";
		else
			return String.valueOf(name);
			}

	public void setType(StringBuffer value)
	{
		if(value==null) return;
		type = new char[value.length()];
		value.getChars(0, value.length(), type, 0);
		}
	public void setType(String value)
	{
		if(value==null) return;
		type = new char[value.length()];
		value.getChars(0, value.length(), type, 0);
			}

	public String getType()
	{
		if (type == null)
			return "xs:string";
		else
			return String.valueOf(type);
			}

	public void setFixed(StringBuffer value)
	{
		if(value==null) return;
		fixed = new char[value.length()];
		value.getChars(0, value.length(), fixed, 0);
		}

	public void setFixed(String value)
	{
		if(value==null) return;
		fixed = new char[value.length()];
		value.getChars(0, value.length(), fixed, 0);
	}

	public String getFixed()
	{
		if (fixed == null)
			return "";
		else
			return String.valueOf(fixed);
	}

	public void setUse(StringBuffer value)
	{
		if(value==null) return;
		use = new char[value.length()];
		value.getChars(0, value.length(), use, 0);
		}

	public void setUse(String value)
	{
		if(value==null) return;
		use = new char[value.length()];
		value.getChars(0, value.length(), use, 0);
			}

	public String getUse()
	{
		if (use == null)
			return "optional";
		else
			return String.valueOf(use);
			}

	public String getEnumValue()
	{
		return enumvalue;
			}	public void addEnum(String value)
	{
		if( enumvalue.length()==0 )
		{
			enumvalue = value;
			}        else
		{
			enumvalue += "|";
			enumvalue+= value;
			}	}

	/**
	 * Replaces the whole list; later addEnum calls append to this text.
	 */
	public void setEnumValue(String value) { enumvalue = value; }
}
