/*
 * Holds one leaf element of a message: ID, name, sequence, data type, required flag, the fields
 * behind getFV and getLen, and a value. Each setter copies its String or StringBuffer into a fresh
 * char array, so later edits to the argument do not reach the element. Each getter returns a new
 * String and falls back to a fixed default when the field was never set. clone duplicates every
 * array and gives an independent copy.
 */
package renvidor;

/**
 * Element in Renvidor Message
 */

public class Element implements Cloneable {
  private char[] ID;
  private char[] name;
  private char[] seq;
  private char[] datatype;
  private char required = 'C';
  private char[] fv;
  private char[] len;
  private char[] value;

  /**
   * Gives "E?" with no ID, "ID-name" when a non-empty name is set (ID "E1" and name "Amount" give
   * "E1-Amount"), or just the ID.
   */
  public String toString() {
	  if (ID==null) {
	    return "E?";
	  } else {
	    if (getName().length() > 0) {
	      return String.valueOf(ID)+"-"+String.valueOf(name);
        } else {
          return String.valueOf(ID);
        }
     }
    }

    /**
     * Each array is copied only when set, so unset fields stay null in the copy and still report
     * their defaults through the getters.
     */
    public Object clone() {
      Element ele = new Element();

    if (ID!= null) {
         ele.ID = new char[ID.length];
         System.arraycopy(ID, 0, ele.ID, 0, ID.length);
      }

   	 if (name!= null) {
       ele.name = new char[name.length];
       System.arraycopy(name, 0, ele.name, 0, name.length);
      }

   	 if (seq!= null) {
       ele.seq = new char[seq.length];
       System.arraycopy(seq, 0, ele.seq, 0, seq.length);
      }

   	 if (datatype!= null) {
       ele.datatype = new char[datatype.length];
       System.arraycopy(datatype, 0, ele.datatype, 0, datatype.length);
     }

     ele.required = required;

     if (len!= null) {
       ele.len = new char[len.length];
       System.arraycopy(len, 0, ele.len, 0, len.length);
      }

     if (fv!= null) {
       ele.fv = new char[fv.length];
       System.arraycopy(fv, 0, ele.fv, 0, fv.length);
      }

     if (value!= null) {
       ele.value = new char[value.length];
       System.arraycopy(value, 0, ele.value, 0, value.length);
      }

      return ele;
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

   /**
    * The "E?" placeholder matches toString, so an element without an ID shows the same text in
    * both places.
    */
   public String getID() {
	 if (ID==null) {
       return "E?";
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

   /* Functions for datatype */
   public void setDataType(StringBuffer type) {
     datatype = new char[type.length()];
     type.getChars(0, type.length(), datatype, 0);
   }

   public void setDataType(String type) {
     datatype = new char[type.length()];
     type.getChars(0, type.length(), datatype, 0);
   }

   /**
    * An element with no data type set reports "text", while the field itself stays null.
    */
   public String getDataType() {
	if (datatype == null) {
	  return "text";
	} else {
      return String.valueOf(datatype);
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

   /* Functions for length */
   public void setLen(StringBuffer l) {
     len = new char[l.length()];
     l.getChars(0, l.length(), len, 0);
   }

   public void setLen(String l) {
     len = new char[l.length()];
     l.getChars(0, l.length(), len, 0);
   }

   /**
    * Returns the stored text unparsed, or "1" when unset; no numeric check is made.
    */
   public String getLen() {
     if (len == null) {
       return "1";
     } else {
       return String.valueOf(len);
     }
   }

   /* Functions for FV */
   public void setFV(StringBuffer f) {
     fv = new char[f.length()];
     f.getChars(0, f.length(), fv, 0);
   }

   public void setFV(String f) {
     fv = new char[f.length()];
     f.getChars(0, f.length(), fv, 0);
   }

   /**
    * Reports "V" when nothing was stored through setFV.
    */
   public String getFV() {
     if (fv == null) {
       return "V";
     } else {
       return String.valueOf(fv);
     }
   }

   /* Functions for value */
   public void setValue(StringBuffer v) {
     value = new char[v.length()];
     v.getChars(0, v.length(), value, 0);
   }

   public void setValue(String v) {
     value = new char[v.length()];
     v.getChars(0, v.length(), value, 0);
   }

   /**
    * Unset values read as "", so to callers an empty value and a missing one look the same.
    */
   public String getValue() {
     if (value == null) {
       return "";
     } else {
       return String.valueOf(value);
     }
   }

   /**** Functions for required *********/
   public void setRequired(StringBuffer req) {
     // Keeps only the first character of the argument; an empty argument leaves the default 'C' or
     // the earlier flag in place.
     if (req.length() > 0) {
      required = req.charAt(0);
     }
   }

   public void setRequired(String req) {
     if (req.length() > 0) {
      required = req.charAt(0);
     }
   }

   /**
    * Stores the character as given, with no check on which letters are allowed.
    */
   public void setRequired(char req) {
     required = req;
   }

   public char getRequired() {
     return required;
   }
}
