/*
 * Holds an HL7 message definition: identifying text properties plus an ordered list of Segment and
 * Loop entries, where loops hold further segments and loops. Each property is kept as a char array
 * copied from a String or StringBuffer, and its getter returns a default while the property is
 * unset. The other methods edit the top-level list and walk the nested structure recursively to
 * find duplicate segment IDs, count entries and renumber sequences.
 */
package hl7;

import java.util.Hashtable;
import java.util.Vector;

public class HL7Doc
{

  /**
   * Unset properties stay null so their getters can return defaults; setting an empty string
   * stores an empty array, which reads back as empty rather than as the default.
   */
  private char[] ID;

  private char[] name;

  private char[] standard;

  private char[] version;

  private char[] reorder;

  private Vector segList = new Vector();

  public String toString()
  {
    if (ID == null)
    {
      return "HL7?";
    }
    else
    {
      return String.valueOf(ID);
    }
  }

  public void setID(StringBuffer id)
  {
    ID = new char[id.length()];
    // Copies the buffer's current characters into a new array, so later changes to the buffer do
    // not alter the ID.
    id.getChars(0, id.length(), ID, 0);
  }

  public void setID(String id)
  {
    ID = new char[id.length()];
    id.getChars(0, id.length(), ID, 0);
  }

  public String getID()
  {
    if (ID == null)
    {
      return "HL7?";
    }
    else
    {
      return String.valueOf(ID);
    }
  }

  public void setReorder(StringBuffer r)
  {
    reorder = new char[r.length()];
    r.getChars(0, r.length(), reorder, 0);
  }

  public void setReorder(String r)
  {
    reorder = new char[r.length()];
    r.getChars(0, r.length(), reorder, 0);
  }

  public String getReorder()
  {
    if (reorder == null)
    {
      return "No";
    }
    else
    {
      return String.valueOf(reorder);
    }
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
    {
      return "";
    }
    else
    {
      return String.valueOf(name);
    }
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
    if (standard == null)
    {
      return "HL7";
    }
    else
    {
      return String.valueOf(standard);
    }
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
    {
      return "2.3.1";
    }
    else
    {
      return String.valueOf(version);
    }
  }

  public void addSegment(Object o)
  {
    // Entries are expected to be Segment or Loop objects, because duplicatedID casts every
    // non-Segment entry to Loop.
    segList.add(o);
  }

  public void removeSegment(Object o)
  {
    segList.remove(o);
  }

  public void insertSegment(int index, Object o)
  {
    segList.add(index, o);
  }

  public int getSiblingPos(Object o)
  {
    return segList.indexOf(o);
  }

  public Vector getSegList()
  {
    return segList;
  }

  public void setSegList(Vector list)
  {
    segList = list;
  }

  /**
   * function to check if there are duplicated segment ID
   */
  public boolean duplicatedID(String id)
  {
    Hashtable idtable = new Hashtable();
    Object o = null;
    Segment seg = null;
    Loop loop = null;
    
    // The candidate id is stored first, so the result is true if any segment at any depth already
    // uses it or if two existing segments share an ID. Example: with MSH, PID and a loop holding
    // PID, duplicatedID("ZZZ") returns true at the loop's PID.
    idtable.put(id, id);
    for (int i = 0; i < segList.size(); i++)
    {
      o = segList.get(i);
      if (o instanceof Segment)
      {
        seg = (Segment) o;
        if (idtable.get(seg.getID()) != null)
        { // Same ID exists
          return true;
        }
        else
        {
          idtable.put(seg.getID(), seg);
        }
      }
      else
      { // Loop
        loop = (Loop) o;
        if (isDuplicateID(loop, idtable))
        {
          return true;
        }
      }
    }

    return false;
  }
  
  /**
   * Applies the same check to a loop's entries, recursing into nested loops and sharing one table
   * so an ID seen anywhere earlier counts.
   */
  private boolean isDuplicateID(Loop loop, Hashtable idtable)
  {
    Object o = null;
    Loop lp = null;
    Segment seg = null;
    for (int i = 0; i < loop.getSegList().size(); i++)
    {
      o = loop.getSegList().get(i);
      if (o instanceof Segment)
      {
        seg = (Segment) o;
        if (idtable.get(seg.getID()) != null)
        { // Same ID exists
          return true;
        }
        else
        {
          idtable.put(seg.getID(), seg);
        }
      }
      else
      { 
        lp = (Loop) o;
        if (isDuplicateID(lp, idtable))
        {
          return true;
        }
      }
    }

    return false;
  }
  /**
   * get current number of total segments including all segments in loops
   */
  public int getTotalCount()
  {
    // Loops count as entries themselves and their contents are added on top. Example: [MSH,
    // Loop[PID, Loop[NK1]]] gives 2 + (2 + 1) = 5.
    int count = segList.size();
    Object o = null;
    Loop loop = null;
    for (int i = 0; i < segList.size(); i++)
    {
      o = segList.get(i);
      if (o instanceof Loop)
      { // Loop
        loop = (Loop) o;
        count = count + getSegCount(loop);
      }
    }

    return count;
  }
  
  private int getSegCount(Loop loop)
  {
    int count = loop.getSegList().size();
    Object o = null;
    Loop lp = null;
    for (int i = 0; i < loop.getSegList().size(); i++)
    {
      o = loop.getSegList().get(i);
      if (o instanceof Loop)
      { 
        lp = (Loop) o;
        count = count + getSegCount(lp);
      }
    }
    
    return count;    
  }
  /**
   * function to reset Loop sequence and Segment sequence number
   */
  public void resetSeq(Vector list, int[] seqnum)
  {
    Object o = null;
    Segment seg = null;
    Loop loop = null;
    // seqnum is a one-element array so the running counter survives recursion. Example: starting
    // at {1}, [MSH, Loop[PID, NK1], OBX] numbers MSH 1, the loop 2, PID 3, NK1 4 and OBX 5,
    // leaving seqnum[0] at 6.
    for (int i = 0; i < list.size(); i++)
    {
      o = list.get(i);
      if (o instanceof Segment)
      {
        seg = (Segment) o;
        seg.setSeq(seqnum[0] + "");
        seqnum[0]++;
      }
      else if (o instanceof Loop)
      {
        loop = (Loop) o;
        // The loop takes its number before recursing, so its number is lower than that of every
        // entry nested in it.
        loop.setSeq(seqnum[0] + "");
        seqnum[0]++;
        resetSeq(loop.getSegList(), seqnum);
      }
    }
  }
}
