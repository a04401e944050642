/*
 * Models one loop node of a tree. The node holds an ID, name, sequence, count and rule as char
 * arrays, along with requirement flags, an area byte and two match flags. It also keeps an ordered
 * list of children, each a Segment or a nested Loop. The parent link set through setParent lets
 * getRecID build a dotted path from the root down to this loop. clone copies the node and
 * recursively clones every child, and the getters give defaults such as "L?" and "1" for fields
 * never set.
 */
package edi;

import java.util.Vector;

//Loop.java -  represents the definition of a loop in an edi document
// various flags indicate required/optional and 1st/2nd Match rule

public class Loop implements Cloneable
{
  private char[] ID;
  private char[] name;
  private char[] seq;
  private char[] count;


  private char[] rule;

  /**
   * stdrequired starts as 'O' and usrrequired as '1'; the String and StringBuffer setters change
   * them only when given at least one character, and they keep just the first one.
   */
  private char stdrequired = 'O';
  private char usrrequired = '1';

  private byte area;

  /**
   * Holds the children in order; getSiblingPos and insertSegment work with positions in this list.
   */
  private Vector segList;

  private Loop parent;
  private boolean match1 = true;
  private boolean match2 = true;

  public Loop()
  {
    segList = new Vector();
  }

//  our label in the tree
  public String toString()
  {
    // A loop whose ID was never set shows "L?" whatever its name is; otherwise a non-empty name is
    // joined with a hyphen, so ID "2000" and name "Claim" give "2000-Claim".
    if (ID == null) return "L?";

    int x = this.getName().length();
    if (x > 0) return String.valueOf(ID) + "-" + String.valueOf(name);
    else return String.valueOf(ID);
  }

  public Object clone()
  {
    Loop loop = new Loop();

    if (ID != null)
    {
      loop.ID = new char[this.ID.length];
      System.arraycopy(ID, 0, loop.ID, 0, ID.length);
    }
    if (name != null)
    {
      loop.name = new char[this.name.length];
      System.arraycopy(name, 0, loop.name, 0, name.length);
    }
    if (seq != null)
    {
      loop.seq = new char[this.seq.length];
      System.arraycopy(seq, 0, loop.seq, 0, seq.length);
    }
    if (count != null)
    {
      loop.count = new char[this.count.length];
      System.arraycopy(count, 0, loop.count, 0, count.length);
    }

    loop.stdrequired = stdrequired;
    loop.usrrequired = usrrequired;

    loop.area = area;

    // create clones of all segments and loops in self and place in clone
    for (int i=0; i < segList.size(); i++)
    {
      Object obj = segList.get(i);
      // Each child is expected to be a Segment or a Loop; any other type reaches the Loop cast and
      // throws ClassCastException.
      if (obj instanceof Segment)
      {
        Segment seg = (Segment)obj;
        loop.segList.add(seg.clone());
      }
      else
      {
        Loop lp = (Loop)obj;
        // Nested loops recurse through this same method, so the whole subtree below this loop is
        // copied.
        loop.segList.add(lp.clone());
      }
    }

    return loop;
  }




  public void setID(StringBuffer id)
  {
    ID = new char[id.length()];
    id.getChars(0, id.length(), ID, 0);
  }
  public void setID(String id)
  {
    ID = new char[id.length()];
    id.getChars(0, id.length(), ID, 0);
  }
  public String getID()
  {
    if (this.ID == null) return "L?";
    else return String.valueOf(this.ID);
  }

  /**
   * Walks up the parent chain and puts each ancestor in front, so the root comes first: loop
   * "2000" under "1000", which has no parent, yields "L.1000.L.2000".
   */
  public String getRecID()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("L." + this.getID());
    Loop p = parent;
    while (p != null)
    {
      buf.insert(0, "L." + p.getID() + ".");
      p = p.getParent();
    }
    return buf.toString();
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
    if (name == null) return "";
    else return String.valueOf(name);
  }

  public void setArea(byte a)
  {
    this.area = a;
  }
  public byte getArea()
  {
    return this.area;
  }


  public void setRule(String r)
  {
    rule = new char[r.length()];
    r.getChars(0, r.length(), rule, 0);
  }


  public void setRule(StringBuffer r)
  {
    rule = new char[r.length()];
    r.getChars(0, r.length(), rule, 0);
  }

  public String getRule()
  {
    if (rule == null) return "";
    else return String.valueOf(rule);
  }

  public void setSeq(String s)
  {
    seq = new char[s.length()];
    s.getChars(0, s.length(), seq, 0);
  }

  public void setSeq(StringBuffer s)
  {
    seq = new char[s.length()];
    s.getChars(0, s.length(), seq, 0);
  }


  public String getSeq()
  {
    if (this.seq == null) return "";
    else return String.valueOf(this.seq);
  }

  public void setUsrRequired(StringBuffer req)
  {
    if (req.length() > 0) usrrequired = req.charAt(0);
  }

  public void setUsrRequired(String req)
  {
    if (req.length() > 0) usrrequired = req.charAt(0);
  }

  public void setUsrRequired(char req)
  {
    usrrequired = req;
  }

  public char getUsrRequired()
  {
    return usrrequired;
  }

  public void setStdRequired(StringBuffer req)
  {
    if (req.length() > 0) stdrequired = req.charAt(0);
  }

  public char getStdRequired()
  {
    return this.stdrequired;
  }


  public void setCount(String c)
  {
    count = new char[c.length()];
    c.getChars(0, c.length(), count, 0);
  }

  public void setCount(StringBuffer c)
  {
    count = new char[c.length()];
    c.getChars(0, c.length(), count, 0);
  }

  public String getCount()
  {
    // A count that was never set reads as "1".
    if (this.count == null) return "1";
    else return String.valueOf(this.count);
  }

  public void setMatch1(boolean m)
  {
    match1 = m;
  }

  public boolean getMatch1()
  {
    return match1;
  }

  public void setMatch2(boolean m)
  {
    match2 = m;
  }

  public boolean getMatch2()
  {
    return match2;
  }


  public void addSegment(Object o)
  {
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

  //return position within the sibling group of this node
  public int getSiblingPos(Object o)
  {
    return segList.indexOf(o);
  }


  public Vector getSegList() { return this.segList; }

  public String getLoop1SegID()
  {
    // Returns "" when the loop has no children or when its first child is a nested Loop rather
    // than a Segment.
    if (this.segList.size() == 0) return "";

    Object obj = this.segList.get(0);
    if (obj instanceof Segment)
    {
      Segment seg = (Segment)obj;
      return seg.getRealID();
    }
    else return "";
  }

  public void setParent(Loop p) { this.parent = p; }
  public Loop getParent() { return this.parent; }

}
