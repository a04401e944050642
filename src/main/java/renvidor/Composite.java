/*
 * Holds one composite: an ID, name, sequence text and one-letter required flag, plus an ordered
 * list of child entries. Setters copy their String or StringBuffer argument into a private char
 * array, and getters build a new String on each call, returning a fallback when nothing was set.
 * clone makes a deep copy by duplicating each array and cloning every child as an Element.
 */
package renvidor;

import java.util.Vector;

/**
 * Composite object in Renvidor Message
 */

public class Composite implements Cloneable {
   private char[] ID;
   private char[] name;
   private char[] seq;
   /**
    * Starts as 'O' until a setter replaces it, while Element, Segment and Loop start at 'C'.
    */
   private char required = 'O';
   private Vector subeleList;

   public Composite() {
     subeleList = new Vector();

   }

   /**
    * Yields "C?" without an ID, ID plus "-" plus name when the name is non-empty (ID "C01" and
    * name "Date" give "C01-Date"), or the bare ID otherwise; getName maps a null name to "", so
    * the length check never sees null.
    */
   public String toString() {
	 if (ID==null) {
	   return "C?";
	 } else {
	   if (getName().length() > 0) {
	     return String.valueOf(ID)+"-"+String.valueOf(name);
	   } else {
         return String.valueOf(ID);
       }
     }
   }

    public Object clone() {
      Composite comp = new Composite();
      if (ID!= null) {
         comp.ID = new char[ID.length];
         System.arraycopy(ID, 0, comp.ID, 0, ID.length);
      }

   	  if (name!= null) {
         comp.name = new char[name.length];
		 System.arraycopy(name, 0, comp.name, 0, name.length);
      }

   	 if (seq!= null) {
        comp.seq = new char[seq.length];
        System.arraycopy(seq, 0, comp.seq, 0, seq.length);
      }

      comp.required = required;

      // Every child is cast to Element, so the list must hold only Elements at this point or a
      // ClassCastException stops the copy.
      for (int i=0; i<subeleList.size(); i++){
       Element ele = (Element)subeleList.get(i);
	   comp.subeleList.add(ele.clone());
      }

      return comp;
}

   /**** Functions for ID ***************/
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
	   return "C?";
	 } else {
       return String.valueOf(ID);
	 }
   }

   /**** Functions for Name *********/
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

   /**** Functions for Seq *********/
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

   /**** Functions for required *********/
   public void setRequired(StringBuffer req) {
     // Only the first character is kept ("Mandatory" stores 'M'); an empty argument leaves the
     // current flag unchanged.
     if (req.length() > 0) {
      required = req.charAt(0);
     }
   }

   public void setRequired(String req) {
     if (req.length() > 0) {
      required = req.charAt(0);
     }
   }

   public void setUsrRequired(char req) {
     required = req;
   }

   public char getRequired() {
     return required;
   }

   public void addElement(Object o) {
      subeleList.add(o);
   }

    public void removeElement(Object o) {
      subeleList.remove(o);
   }

   public void insertElement(int index, Object o) {
      subeleList.add(index, o);
   }

   public int getSiblingPos(Object o) {
      return subeleList.indexOf(o);
   }

   /**
    * Returns the live Vector, not a copy, so callers that add or remove through it change this
    * composite directly.
    */
   public Vector getElementList() {
      return subeleList;
   }

}
