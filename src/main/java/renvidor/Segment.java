/*
 * Holds a segment: ID, name, sequence, maximum-use text and required flag, plus an ordered list of
 * Element and Composite children. Setters copy their argument into private char arrays, and
 * getters return fresh Strings with a fallback when unset. clone builds a deep copy and clones
 * every child by its type. getRealID strips from the ID everything starting at the first
 * underscore.
 */
package renvidor;

import java.util.Vector;

/**
 * Segment in Renvidor Message
 */

public class Segment implements Cloneable {
    private char[] ID;
    private char[] name;
    private char[] seq;
    private char[] maxUse;
    private char required = 'C';
    private Vector eleList;

    public Segment() {
       eleList = new Vector();
    }

    /**
     * Shows "S?" without an ID, "ID-name" when a name is set (ID "N1" and name "Party" give
     * "N1-Party"), and the bare ID otherwise.
     */
    public String toString() {
      if (ID==null) {
        return "S?";
      } else {
        if (getName().length() > 0) {
          return String.valueOf(ID)+"-"+String.valueOf(name);
        } else {
          return String.valueOf(ID);
        }
      }
    }

    public Object clone() {
      Segment seg = new Segment();
      if (ID!= null) {
         
         seg.ID = new char[ID.length];
         System.arraycopy(ID, 0, seg.ID, 0, ID.length);
      }

   	  if (name!= null) {
         seg.name = new char[name.length];
		 System.arraycopy(name, 0, seg.name, 0, name.length);
      }

   	 if (seq!= null) {
        seg.seq = new char[seq.length];
        System.arraycopy(seq, 0, seg.seq, 0, seq.length);
      }

      if (maxUse!= null) {
        seg.maxUse = new char[maxUse.length];
        System.arraycopy(maxUse, 0, seg.maxUse, 0, maxUse.length);
      }
      seg.required = required;

      // Non-Element children are cast to Composite, so only these two types may sit in the list
      // when cloning.
      for (int i=0; i<eleList.size(); i++){
         Object obj = eleList.get(i);
         if (obj instanceof Element) {
           Element ele = (Element)obj;
	   	   seg.eleList.add(ele.clone());
         } else {
           Composite comp = (Composite)obj;
           seg.eleList.add(comp.clone());
         }
      }

      return seg;
}
    /* Functions for ID */
    public String getID() {
	  if (ID==null) {
        return "S?";
	  } else {
        return String.valueOf(ID);
	  }
    }

    public void setID(StringBuffer id) {
      ID = new char[id.length()];
      id.getChars(0, id.length(), ID, 0);
    }

    public void setID(String id) {
      ID = new char[id.length()];
      id.getChars(0, id.length(), ID, 0);
    }

   /* get real ID, not containing _ */
    public String getRealID() {
      // Unlike getID, a missing ID gives "" here rather than "S?".
      if (ID==null) {
        return "";
      } else {
    	// Cuts the ID at its first underscore: "N1_2" gives "N1", "N1" stays "N1", and "_X" gives
    	// an empty string because pos is 0.
    	int pos = String.valueOf(ID).indexOf('_');
		if (pos < 0) {
           return String.valueOf(ID);
        }
        char[] newID = new char[pos];
        for (int i=0; i<pos; i++)
           newID[i] = ID[i];
        return String.valueOf(newID);
      }
    }

   /* Functions for Name */
   public void setName(StringBuffer n) {
     name = new char[n.length()];
     n.getChars(0, n.length(), name, 0);
   }

   public void setName(String n) {
     name = new char[n.length()];
     n.getChars(0, n.length(), name, 0);
   }

   public String getName() {
	 if (name == null) {
       return "";
	 } else {
       return String.valueOf(name);
	 }
   }

   /* Functions for Seq */
   public void setSeq(StringBuffer s) {
     seq = new char[s.length()];
     s.getChars(0, s.length(), seq, 0);
   }

   public void setSeq(String s) {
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

   /* Functions for maxUse */
   public void setMaxUse(StringBuffer use) {
     maxUse = new char[use.length()];
     use.getChars(0, use.length(), maxUse, 0);
   }

   public void setMaxUse(String use) {
     maxUse = new char[use.length()];
     use.getChars(0, use.length(), maxUse, 0);
   }

   /**
    * An unset maximum use reads as "1", and the text is not parsed.
    */
   public String getMaxUse() {
     if (maxUse == null) {
       return "1";
     } else {
       return String.valueOf(maxUse);
     }
   }

   /* Functions for element */
   public void addElement(Object o) {
      eleList.add(o);
   }

   public void removeElement(Object o) {
      eleList.remove(o);
   }

   /**
    * Vector throws ArrayIndexOutOfBoundsException for an index past the list size; an index equal
    * to the size appends.
    */
   public void insertElement(int index, Object o) {
      eleList.add(index, o);
   }

   /**
    * Returns the 0-based position, or -1 for an object not in the list.
    */
   public int getSiblingPos(Object o) {
      return eleList.indexOf(o);
   }

   /**
    * This is the live list, so any caller editing it changes the segment itself.
    */
   public Vector getElementList() {
      return eleList;
   }


  /**** Functions for required *********/
   public void setRequired(StringBuffer req) {
     // Only the first character is stored ("Conditional" stores 'C'); an empty argument keeps the
     // current flag.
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
