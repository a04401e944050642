package edi;

import java.util.Vector;

//GxmlDoc.java -  root node of the EDI Map tree
//represents a single general xml file and its contents
//implements structural functions

public class GxmlDoc 
{
  private char[] ID;
  private char[] name;
  private char[] groupID;
  private char[] standard;
  private char[] version;

  // holds a vector of Segments for the general model level description
  // the "parent" level
  private Vector seglist = new Vector();

  // holds a vector of UsedElements or UsedSegment
  private Vector varlist = new Vector();

  public GxmlDoc()
  {

  }

//  the string value of the node that's seen in the tree
  public String toString()
  {
    // The tree shows "EDI?" until an ID is set.
    if (ID == null) return "EDI?";
    else return String.valueOf(ID);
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

  public String getID()
  {
    if (ID == null) return "EDI?";
    else return String.valueOf(ID);
  }

//  id of the xml group to which this document belongs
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
    if (this.groupID == null) return "";
    else return String.valueOf(this.groupID);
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
    if (this.name == null) return "";
    else return String.valueOf(this.name);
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

  public String getStandard()
  {
    // Only an unset standard gives "X12"; setting an empty string gives "".
    if (standard == null) return "X12";
    else return String.valueOf(standard);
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
    // Only an unset version gives "1.0"; setting an empty string gives "".
    if (version == null) return "1.0";
    else return String.valueOf(version);
  }

  public void addSegment(Object o)
  {
    seglist.add(o);
  }

  public void removeSegment(Object o)
  {
    seglist.remove(o);
  }

  public void insertSegment(int index, Object o)
  {
    // Vector.add throws ArrayIndexOutOfBoundsException when index is below 0 or above the current
    // size.
    seglist.add(index, o);
  }

//  return position within the sibling group of this node
  public int getSiblingPos(Object o)
  {
    // Returns -1 when the object is not in the list; matching uses equals.
    return seglist.indexOf(o);
  }

// returns xml segment list
  public Vector getSegList() { return this.seglist; }

  public void setSegList(Vector list)
  {
    // Keeps the caller's Vector itself, so later changes on either side are seen by both.
    seglist = list;
  }

//  holds a list of all used elements OR segments respectively
  public void setVarList(Object[] array)
  {
    // Reuses the current Vector, so a Vector handed in earlier through setVarList(Vector) is
    // cleared and refilled too.
    this.varlist.clear();
    for (int i=0; i < array.length; i++)
    {
      this.varlist.add(array[i]);
    }
  }

  public void setVarList(Vector list)
  {
    this.varlist = list;
  }

  public Vector getVarList() { return this.varlist; }

}
