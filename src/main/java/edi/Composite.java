/*
 * Holds a composite element: its ID, name and sequence as char arrays, two one-character required
 * flags, and an ordered list of sub-elements. addElement appends a sub-element, while
 * insertElement and removeElement renumber every sub-element's sequence after changing the list.
 * clone makes a deep copy that includes a copy of each sub-element.
 */
package edi;

import java.util.Vector;

/**
 * composite element data structure
 *
 */
public class Composite implements Cloneable {
  private char[] ID;
  private char[] name;
  private char[] seq;
  /**
   * These defaults stay until a setter receives a non-empty value, because empty input leaves them
   * unchanged.
   */
  private char stdrequired = 'O';
  private char usrrequired = '1';
  /**
   * Must hold only Element objects: clone and the renumbering loops cast each entry, so any other
   * type added through addElement causes a ClassCastException there.
   */
  private Vector subeleList = new Vector();

  public String toString() {
    if (ID == null) {
      return "C?"; //$NON-NLS-1$
    }
    // With ID C010 and name Address this returns C010-Address; with no name it returns just C010.
    return getName().length() > 0 ? String.valueOf(ID) + "-" + String.valueOf(name) : String.valueOf(ID); //$NON-NLS-1$
  }

  public Object clone() {
    Composite comp = new Composite();
    if (ID != null) {
      comp.ID = new char[ID.length];
      System.arraycopy(ID, 0, comp.ID, 0, ID.length);
    }
    if (name != null) {
      comp.name = new char[name.length];
      System.arraycopy(name, 0, comp.name, 0, name.length);
    }
    if (seq != null) {
      comp.seq = new char[seq.length];
      System.arraycopy(seq, 0, comp.seq, 0, seq.length);
    }
    comp.stdrequired = stdrequired;
    comp.usrrequired = usrrequired;

    // Each sub-element is cloned, so changes to the copy's elements do not reach the original's.
    for (int i = 0; i < subeleList.size(); i++) {
      Element ele = (Element)subeleList.get(i);
      comp.subeleList.add(ele.clone());
    }

    return comp;
  }

  public void setID(StringBuffer id) {
    this.ID = new char[id.length()];
    id.getChars(0, id.length(), this.ID, 0);
  }

  public void setID(String id) {
    this.ID = new char[id.length()];
    id.getChars(0, id.length(), this.ID, 0);
  }

  public String getID() {
    if (ID == null) {
      return "C?"; //$NON-NLS-1$
    }
    return String.valueOf(ID);
  }

  public void setName(StringBuffer n) {
    this.name = new char[n.length()];
    n.getChars(0, n.length(), this.name, 0);
  }

  public void setName(String n) {
    this.name = new char[n.length()];
    n.getChars(0, n.length(), this.name, 0);
  }

  public String getName() {
    if (this.name == null) {
      return ""; //$NON-NLS-1$
    }
    else {
      return String.valueOf(this.name);
    }
  }

  public void setSeq(StringBuffer s) {
    this.seq = new char[s.length()];
    s.getChars(0, s.length(), this.seq, 0);
  }

  public void setSeq(String s) {
    this.seq = new char[s.length()];
    s.getChars(0, s.length(), this.seq, 0);
  }

  public String getSeq() {
    if (seq == null) {
      return ""; //$NON-NLS-1$
    }
    return String.valueOf(seq);
  }

  public void setStdRequired(StringBuffer req) {
    if (req.length() > 0) {
      this.stdrequired = req.charAt(0);
    }
  }

  public char getStdRequired() {
    return this.stdrequired;
  }

  public void setUsrRequired(StringBuffer req) {
    if (req.length() > 0) {
      this.usrrequired = req.charAt(0);
    }
  }

  public void setUsrRequired(String req) {
    if (req.length() > 0) {
      this.usrrequired = req.charAt(0);
    }
  }

  public void setUsrRequired(char req) {
    this.usrrequired = req;
  }

  public char getUsrRequired() {
    return this.usrrequired;
  }

  public void addElement(Object o) {
    subeleList.add(o);
  }

  public void removeElement(Object o, int doctype) {
    // Each remaining element is renumbered by its position, which keeps sequences contiguous. For
    // doctype 0, positions 1 to 9 become 01 to 09 and later ones 10, 11 and so on; any other
    // doctype appends a 0, giving 010 to 090 and then 100, 110.
    subeleList.remove(o);
    for (int i = 0; i < subeleList.size(); i++) {
      Element ele = (Element)subeleList.get(i);
      if (i < 9) {
        if (doctype == 0) {
          ele.setSeq("0" + (i + 1)); //$NON-NLS-1$
        }
        else {
          ele.setSeq("0" + (i + 1) + "0"); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
      else {
        if (doctype == 0) {
          ele.setSeq("" + (i + 1)); //$NON-NLS-1$
        }
        else {
          ele.setSeq("" + (i + 1) + "0"); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
    }
  }

  public void insertElement(int index, Object o, int doctype) {
    // index must lie between 0 and the list size, as Vector.add requires; numbering follows
    // removeElement's scheme, so inserting at 0 into two elements with doctype 0 yields 01, 02,
    // 03.
    subeleList.add(index, o);
    for (int i = 0; i < subeleList.size(); i++) {
      Element ele = (Element)subeleList.get(i);
      if (i < 9) {
        if (doctype == 0) {
          ele.setSeq("0" + (i + 1)); //$NON-NLS-1$
        }
        else {
          ele.setSeq("0" + (i + 1) + "0"); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
      else {
        if (doctype == 0) {
          ele.setSeq("" + (i + 1)); //$NON-NLS-1$
        }
        else {
          ele.setSeq("" + (i + 1) + "0"); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
    }
  }

  public int getSiblingPos(Object o) {
    // Returns -1 when o is not in the list.
    return this.subeleList.indexOf(o);
  }

  /**
   * Returns the live list, so changes made through it skip the renumbering.
   */
  public Vector getElementList() {
    return this.subeleList;
  }
}
