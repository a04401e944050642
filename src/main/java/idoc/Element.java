/*
 * Holds a named element's text attributes together with an ordered list of value entries. Each
 * attribute is copied into a private char array from a String or StringBuffer and read back as a
 * String, with a default when unset. Value entries are added, removed and edited by index.
 * getValueData turns them into a two-column grid of value and description, whose rows and columns
 * match the indices setValue takes. clone produces an independent copy by duplicating every array
 * and cloning each entry.
 */
package idoc;

import java.util.Vector;

public class Element
{
	private char[] name;
	private char[] datatype;
	private char[] fixed;
	private char[] annotation;
	private char[] minOccurs;
	private char[] maxOccurs;
	private char[] maxLength;
	/**
	 * Raw Vector; clone, setValue and getValueData cast entries to ElementValue, so anything else
	 * passed to addValue makes those calls throw ClassCastException.
	 */
	private Vector valueList;


	public Element()
	{
		valueList = new Vector();
	}

	public String toString()
	{
		// With no name the result is "E?"; otherwise a non-empty annotation is appended after a
		// hyphen, so name E1 with annotation Header gives "E1-Header", while an empty or unset
		// annotation gives just "E1".
		if(name == null)
			return "E?";
		else if(getAnnotation().length() > 0)
			return String.valueOf(name) + "-" + String.valueOf(annotation);
		else
			return String.valueOf(name);
	}

	/**
	 * Deep copy: arrays are copied rather than shared and each value entry is cloned, so edits to
	 * the copy never reach this element; unset fields stay null in the copy and keep their getter
	 * defaults.
	 */
	public Object clone()
	{
		Element ele = new Element();

		if(name != null)
		{
			ele.name = new char[name.length];
			System.arraycopy(name, 0, ele.name, 0, name.length);
		}

		if(datatype != null)
		{
			ele.datatype = new char[datatype.length];
			System.arraycopy(datatype, 0, ele.datatype, 0, datatype.length);
		}

		if(fixed != null)
		{
			ele.fixed = new char[fixed.length];
			System.arraycopy(fixed, 0, ele.fixed, 0, fixed.length);
		}

		if(annotation != null)
		{
			ele.annotation = new char[annotation.length];
			System.arraycopy(annotation, 0, ele.annotation, 0, annotation.length);
		}

		if(minOccurs != null)
		{
			ele.minOccurs = new char[minOccurs.length];
			System.arraycopy(minOccurs, 0, ele.minOccurs, 0, minOccurs.length);
		}

		if(maxOccurs != null)
		{
			ele.maxOccurs = new char[maxOccurs.length];
			System.arraycopy(maxOccurs, 0, ele.maxOccurs, 0, maxOccurs.length);
		}

		if(maxLength != null)
		{
			ele.maxLength = new char[maxLength.length];
			System.arraycopy(maxLength, 0, ele.maxLength, 0, maxLength.length);
		}

		for(int i=0; i<valueList.size(); i++)
		{
			ElementValue val = (ElementValue)valueList.get(i);
			ele.valueList.add(val.clone());
		}


		return ele;

	}

	public void setName(StringBuffer n)
	{
		// A null argument is ignored and the previous name is kept; every setter in this class
		// handles null the same way.
		if(n == null)
			return;
		name = new char[n.length()];
		n.getChars(0, n.length(), name, 0);
	}

	public void setName(String n)
	{
		if(n == null)
			return;
		name = new char[n.length()];
		n.getChars(0, n.length(), name, 0);
	}

	public String getName()
	{
		if(name == null)
			return "?";
		return String.valueOf(name);
	}

	public void setDataType(StringBuffer t)
	{
		if(t == null)
			return;
		datatype = new char[t.length()];
		t.getChars(0, t.length(), datatype, 0);
	}

	public void setDataType(String t)
	{
		if(t == null)
			return;
		datatype = new char[t.length()];
		t.getChars(0, t.length(), datatype, 0);
	}

	public String getDataType()
	{
		// An unset data type reads as "string"; other unset text fields read as an empty string,
		// and an unset name reads as "?".
		if(datatype == null)
			return "string";
		return String.valueOf(datatype);
	}

	public void setFixed(StringBuffer f)
	{
		if(f == null)
			return;
		fixed = new char[f.length()];
		f.getChars(0, f.length(), fixed, 0);
	}

	public void setFixed(String f)
	{
		if(f == null)
			return;
		fixed = new char[f.length()];
		f.getChars(0, f.length(), fixed, 0);
	}

	public String getFixed()
	{
		if(fixed == null)
			return "";
		return String.valueOf(fixed);
	}

	public void setAnnotation(StringBuffer d)
	{
		if(d == null)
			return;
		annotation = new char[d.length()];
		d.getChars(0, d.length(), annotation, 0);
	}

	public void setAnnotation(String d)
	{
		if(d == null)
			return;
		annotation = new char[d.length()];
		d.getChars(0, d.length(), annotation, 0);
	}

	public String getAnnotation()
	{
		if(annotation == null)
			return "";
		return String.valueOf(annotation);
	}


	public void setMinOccurs(StringBuffer m)
	{
		if(m == null)
			return;
		minOccurs = new char[m.length()];
		m.getChars(0, m.length(), minOccurs, 0);
	}

	public void setMinOccurs(String m)
	{
		if(m == null)
			return;
		minOccurs = new char[m.length()];
		m.getChars(0, m.length(), minOccurs, 0);
	}


	public String getMinOccurs()
	{
		if(minOccurs == null)
			return "";
		return String.valueOf(minOccurs);
	}

	public void setMaxOccurs(StringBuffer m)
	{
		if(m == null)
			return;
		maxOccurs = new char[m.length()];
		m.getChars(0, m.length(), maxOccurs, 0);
	}

	public void setMaxOccurs(String m)
	{
		if(m == null)
			return;
		maxOccurs = new char[m.length()];
		m.getChars(0, m.length(), maxOccurs, 0);
	}

	public String getMaxOccurs()
	{
		if(maxOccurs == null)
			return "";
		return String.valueOf(maxOccurs);
	}

	public void setMaxLength(StringBuffer m)
	{
		if(m == null)
			return;
		maxLength = new char[m.length()];
		m.getChars(0, m.length(), maxLength, 0);
	}

	public void setMaxLength(String m)
	{
		if(m == null)
			return;
		maxLength = new char[m.length()];
		m.getChars(0, m.length(), maxLength, 0);
	}

	public String getMaxLength()
	{
		if(maxLength == null)
			return "";
		return String.valueOf(maxLength);
	}

	public void addValue(Object o)
	{
		valueList.add(o);
	}

	public void removeValue(int index)
	{
		// An index outside 0..size-1 is silently ignored instead of throwing.
		if(valueList.size() > 0 && valueList.size()>index && index>-1)
		{
			valueList.remove(index);
		}
	}

	public void setValue(int row, int col, String val)
	{
		// Unlike removeValue, row is not checked, so an out-of-range row makes Vector.get throw
		// ArrayIndexOutOfBoundsException; column 0 sets the value, 1 the description, and any
		// other column changes nothing.
		ElementValue eval = (ElementValue)valueList.get(row);
		if(col == 0){
			eval.setValue(val);
		}else if(col == 1){
			eval.setDesc(val);
		}
	}

	public Vector getValueList()
	{
		// Returns the live list, not a copy, so changes made through it alter this element.
		return valueList;
	}

    public Object[][] getValueData()
    {
        // One row per entry, with the value in column 0 and the description in column 1; for
        // example, two entries give a 2x2 array, and an empty list gives a zero-row array.
        Object[][] data = new Object[valueList.size()][2];
        for(int i=0; i<valueList.size(); i++) {
            ElementValue val = (ElementValue) valueList.get(i);
            data[i][0] = val.getValue();
            data[i][1] = val.getDesc();
        }
        return data;
    }

}
