/*
 * Models one schema element: name, type and occurrence bounds as char arrays, a list of Attribute
 * objects, an optional Sequence or Choice of children, and a reference count. Text setters copy
 * the given text and ignore null. getName gives "?" when unset, while the type and occurrence
 * getters give "". increaseRef and decreaseRef move the count up or down by one from its start at
 * 0.
 */
package fix.fixml;

import java.util.Vector;

public class Element implements Cloneable
{
	private char[] name, type, minOccurs, maxOccurs;
	private int refnum = 0;
	private Vector attributeList;
	private Sequence sequence;
	private Choice choice;

	public String toString()
	{
		if (name == null)
			return "?";
		else
			return String.valueOf(name);
			}
	/**
	 * Copies from this element into ele, not the other way round: only fields set here overwrite
	 * ele's, and attribute clones are appended after any attributes ele already has. The sequence,
	 * choice and reference count of ele are left as they were.
	 */
	public void copyValue(Element ele)
	{
		if(ele==null) return;
		if (name != null)
		{
			ele.name = new char[name.length];
			System.arraycopy(name, 0, ele.name, 0, name.length);
			}        if (type != null)
		{
			ele.type = new char[type.length];
			System.arraycopy(type, 0, ele.type, 0, type.length);
			}        if (minOccurs != null)
		{
			ele.minOccurs = new char[minOccurs.length];
			System.arraycopy(minOccurs, 0, ele.minOccurs, 0, minOccurs.length);
			}        if (maxOccurs != null)
		{
			ele.maxOccurs = new char[maxOccurs.length];
			System.arraycopy(maxOccurs, 0, ele.maxOccurs, 0, maxOccurs.length);
			}        for (int i = 0; i < attributeList.size(); ++i)
		{
			Attribute att = (Attribute) attributeList.get(i);
			ele.attributeList.add(att.clone());
		}	}

	public Element()
	{
		name = null;
		type = null;
		minOccurs = null;
		maxOccurs = null;
		attributeList = new Vector();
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
			return "?";
		else
			return String.valueOf(name);
	}

	public void setMinOccurs(StringBuffer value)
	{
		if(value==null) return;
		minOccurs = new char[value.length()];
		value.getChars(0, value.length(), minOccurs, 0);
		}

	public void setMinOccurs(String value)
	{
		if(value==null) return;
		minOccurs = new char[value.length()];
		value.getChars(0, value.length(), minOccurs, 0);
		}

	public String getMinOccurs()
	{
		if (minOccurs == null)
			return "";
		else
			return String.valueOf(minOccurs);
			}

	public void setMaxOccurs(StringBuffer value)
	{
		if(value==null) return;
		maxOccurs = new char[value.length()];
		value.getChars(0, value.length(), maxOccurs, 0);
		}
	public void setMaxOccurs(String value)
	{
		if(value==null) return;
		maxOccurs = new char[value.length()];
		value.getChars(0, value.length(), maxOccurs, 0);
		}

	public String getMaxOccurs()
	{
		if (maxOccurs == null)
			return "";
		else
			return String.valueOf(maxOccurs);
		}

	public void setSequence(Sequence value)
	{
		sequence = value;
			}	public Sequence getSequence()
	{
		return sequence;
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
			return "";
		else
			return String.valueOf(type);
			}

	/**
	 * Takes the caller's Vector itself, so later edits through either reference show in both.
	 */
	public void setAttributeList(Vector list)
	{
		attributeList = list;
		}

	public Vector getAttributeList()
	{
		return attributeList;
	}
	public void addAttribute(Attribute attribute)
	{
		attributeList.add(attribute);
		}
	/**
	 * The index must lie between 0 and the list size, or Vector throws.
	 */
	public void insertAttribute(int index,Attribute attribute)
	{
		attributeList.add(index, attribute);
		}
	public int getSiblingPos(Object item)
	{
		return attributeList.indexOf(item);
		}


	/**
	 * Vector.remove drops only the first matching entry and does nothing when the attribute is
	 * absent.
	 */
	public void removeAttribute(Object attribute)
	{
		attributeList.remove(attribute);
		}
	public void setChoice(Choice value)
	{
		choice = value;
		}	public Choice getChoice()
	{
		return choice;
		}
	public int getRefNum()
	{
		return refnum;
	}

	public void increaseRef()
	{
		refnum++;
		}

	public void decreaseRef()
	{
		refnum--;
		}}
