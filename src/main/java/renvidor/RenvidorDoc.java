/*
 * Holds one EDI document: five header values (ID, name, group ID, standard, version) and an
 * ordered Vector of Loop and Segment entries. Each header value is kept as a char array copied
 * from a String or StringBuffer, and each getter returns a fixed default while its value is unset.
 * addSegment, insertSegment and removeSegment change the entry list, and getSegList hands out that
 * same Vector, which RenvidorTree walks to build its nodes.
 */
package renvidor;

import java.util.Vector;

/**
* EDI Document class, keeps a list of Segment and Loop objects. 
*/

public class RenvidorDoc
{
	/**
	 * Each header field is null until its setter runs; the setter copies the characters into a
	 * fresh array, so later edits to a passed StringBuffer do not change the stored value.
	 */
	private char[] ID;
	private char[] name;
	private char[] groupID;
	private char[] standard;
	private char[] version;

	// can contain Loop or Segment objects
	@SuppressWarnings("rawtypes")
	private Vector segList;


	@SuppressWarnings({ "unchecked", "rawtypes" })
	public RenvidorDoc()
	{
		segList = new Vector();
	}

	@Override
	public String toString()
	{
		if (ID == null)
			return "Renvidor?";
		else
			return String.valueOf(ID);
	}

	public void setID(StringBuffer i)
	{
		ID = new char[i.length()];
		i.getChars(0, i.length(), ID, 0);
	}

	public void setID(String i)
	{
		ID = new char[i.length()];
		i.getChars(0, i.length(), ID, 0);
	}

	/**
	 * Defaults differ per method: toString gives "Renvidor?" but this gives "EDI?" when no ID was
	 * set.
	 */
	public String getID()
	{
		if (ID == null)
			return "EDI?";
		else
			return String.valueOf(ID);
	}

	public void setGroupID(StringBuffer i)
	{
		groupID = new char[i.length()];
		i.getChars(0, i.length(), groupID, 0);
	}

	public void setGroupID(String i)
	{
		groupID = new char[i.length()];
		i.getChars(0, i.length(), groupID, 0);
	}

	public String getGroupID()
	{
		if (groupID == null)
			return "";
		else
			return String.valueOf(groupID);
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
		if (name == null)
			return "";
		else
			return String.valueOf(name);
	}

	public void setStandard(StringBuffer st)
	{
		standard = new char[st.length()];
		st.getChars(0, st.length(), standard, 0);
	}

	public void setStandard(String st)
	{
		standard = new char[st.length()];
		st.getChars(0, st.length(), standard, 0);
	}

	/**
	 * An unset standard reports "RENVIDOR" and an unset version reports "1.0", not an empty
	 * string.
	 */
	public String getStandard()
	{
		if (standard == null)
			return "RENVIDOR";
		else
			return String.valueOf(standard);
	}

	public void setVersion(StringBuffer v)
	{
		version = new char[v.length()];
		v.getChars(0, v.length(), version, 0);
	}

	public void setVersion(String v)
	{
		version = new char[v.length()];
		v.getChars(0, v.length(), version, 0);
	}

	public String getVersion()
	{
		if (version == null)
			return "1.0";
		else
			return String.valueOf(version);
	}

	@SuppressWarnings("unchecked")
	public void addSegment(Object o)
	{
		segList.add(o);
	}

	/**
	 * Removes only the first entry equal to o, and does nothing if o is absent.
	 */
	@SuppressWarnings("unchecked")
	public void removeSegment(Object o)
	{
		segList.remove(o);
	}

	/**
	 * Shifts the entry at index and those after it up by one; index must lie between 0 and the
	 * list size, or Vector throws ArrayIndexOutOfBoundsException.
	 */
	@SuppressWarnings("unchecked")
	public void insertSegment(int index, Object o)
	{
		segList.add(index, o);
	}

	/**
	 * Returns -1 when o is not in this top-level list; an entry held inside a Loop's own list is
	 * not found here.
	 */
	@SuppressWarnings("unchecked")
	public int getSiblingPos(Object o)
	{
		return segList.indexOf(o);
	}

	/**
	 * Returns the live Vector, not a copy, so a caller that adds or removes through it changes
	 * this document.
	 */
	@SuppressWarnings("rawtypes")
	public Vector getSegList()
	{
		return segList;
	}


}
