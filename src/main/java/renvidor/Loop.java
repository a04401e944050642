/*
 * Holds a loop: an ID, sequence, count text and required flag, plus an ordered list of children
 * that may be Segments or nested Loops. clone copies the arrays and recursively clones each child.
 * A loop tree can therefore be duplicated at any depth without sharing children with the original.
 */
package renvidor;

import java.util.Vector;

/**
 * Loop in Renvidor Message
 */

public class Loop implements Cloneable {
    private char[] ID;
    private char[] seq;
    private char[] count;
    private char required = 'C';
    private Vector segList;

    public Loop() {
      segList = new Vector();
    }

    /**
     * Loops have no name field, so unlike the other message parts the label is only the ID, or
     * "L?" when none is set.
     */
    public String toString() {
      if (ID==null) {
		return "L?";
      } else {
        return String.valueOf(ID);
      }
    }

    public Object clone() {
      Loop loop = new Loop();

      if (ID!= null) {
         loop.ID = new char[ID.length];
         System.arraycopy(ID, 0, loop.ID, 0, ID.length);
      }

   	  if (seq!= null) {
        loop.seq = new char[seq.length];
        System.arraycopy(seq, 0, loop.seq, 0, seq.length);
      }

      if (count!= null) {
        loop.count = new char[count.length];
        System.arraycopy(count, 0, loop.count, 0, count.length);
      }

      loop.required = required;
      // Anything that is not a Segment is cast to Loop, so the list must hold only those two
      // types; nested loops recurse through this same method.
      for (int i=0; i<segList.size(); i++){
        Object obj = segList.get(i);
        if (obj instanceof Segment) {
          Segment seg = (Segment)obj;
	      loop.segList.add(seg.clone());
        } else {
          Loop lp = (Loop)obj;
          loop.segList.add(lp.clone());
        }
      }

      return loop;
    }

    /* Functions for ID */
    public void setID(StringBuffer id) {
      ID = new char[id.length()];
      id.getChars(0, id.length(), ID, 0);
    }

    public void setID(String id) {
      ID = new char[id.length()];
      id.getChars(0, id.length(), ID, 0);
    }

    public String getID() {
      if (ID==null) {
        return "L?";
      } else {
        return String.valueOf(ID);
      }
    }

    /* Functions for Seq */
   public void setSeq(String s) {
     seq = new char[s.length()];
     s.getChars(0, s.length(), seq, 0);
   }

   public void setSeq(StringBuffer s) {
     seq = new char[s.length()];
     s.getChars(0, s.length(), seq, 0);
   }

   public String getSeq() {
     if (seq == null) {
       return "";
     } else {
       return String.valueOf(seq);
     }
   }

   /* Functions for count */
   public void setCount(String c) {
     count = new char[c.length()];
     c.getChars(0, c.length(), count, 0);
   }

   public void setCount(StringBuffer c) {
     count = new char[c.length()];
     c.getChars(0, c.length(), count, 0);
   }

   /**
    * Unset counts read as "1", and stored text is returned without parsing.
    */
   public String getCount() {
	if (count == null) {
	  return "1";
	} else {
      return String.valueOf(count);
	}
   }

   /* Functions for segment */
   public void addSegment(Object o) {
      segList.add(o);
   }

    public void removeSegment(Object o) {
      segList.remove(o);
   }

   /**
    * Vector.add throws ArrayIndexOutOfBoundsException for an index above the current size; an
    * index equal to the size appends.
    */
   public void insertSegment(int index, Object o) {
      segList.add(index, o);
   }

   /**
    * Returns -1 when the object is not in the list; these classes do not override equals, so
    * matching is by identity.
    */
   public int getSiblingPos(Object o) {
      return segList.indexOf(o);
   }

   /**
    * Hands out the live Vector, so edits made through it change this loop.
    */
   public Vector getSegList() {
      return segList;
   }

    /**** Functions for required *********/
   public void setRequired(StringBuffer req) {
     if (req.length() > 0) {
      required = req.charAt(0);
     }
   }

    public void setRequired(String req) {
     if (req.length() > 0) {
      required = req.charAt(0);
     }
   }

   public void setRequired(char req) {
     required = req;
   }

   public char getRequired() {
     return required;
   }
}
