/*
 * Stores one field's ID, name, picture, requirement flag, length and code value as private char
 * arrays copied from whatever String or StringBuffer a setter receives, and hands them back as new
 * Strings. Getters substitute fixed defaults for values never set. clone copies every array, so a
 * copy shares no storage with its source.
 */
package claimform;

public class Field implements Cloneable {
    private char[] ID;
    private char[] name;
    private char[] picture;
    private char[] stdRequired;
    private char[] length;
    private char[] codevalue;

    /**
     * An unset ID shows as "E?"; otherwise the name follows a dash only when non-empty, e.g. ID
     * "E01" with name "Amount" gives "E01-Amount", and with no name just "E01".
     */
    public String toString() {
	if (ID==null) return "E?";
	if (getName().length()>0) {
	    return String.valueOf(ID)+"-"+String.valueOf(name);
	} else {
	    return String.valueOf(ID);
	}
    }

    /**
     * Builds a new Field rather than calling super.clone and copies each array into a fresh one;
     * arrays left null stay null, so the copy reports the same getter defaults.
     */
    public Object clone() {
	Field fld = new Field();
	if (ID!=null) {
	    fld.ID = new char[ID.length];
	    System.arraycopy(ID, 0, fld.ID, 0, ID.length);
	}
	if (name!=null) {
	    fld.name = new char[name.length];
	    System.arraycopy(name, 0, fld.name, 0, name.length);
	}
	if (picture!=null) {
	    fld.picture = new char[picture.length];
	    System.arraycopy(picture, 0, fld.picture, 0, picture.length);
	}
	if (stdRequired!=null) {
	    fld.stdRequired = new char[stdRequired.length];
	    System.arraycopy(stdRequired, 0, fld.stdRequired, 0, stdRequired.length);
	}
	if (length!=null) {
	    fld.length = new char[length.length];
	    System.arraycopy(length, 0, fld.length, 0, length.length);
	}
	if (codevalue!=null) {
	    fld.codevalue = new char[codevalue.length];
	    System.arraycopy(codevalue, 0, fld.codevalue, 0, codevalue.length);
	}
	
	return fld;
    }

    /**
     * Each setter copies the characters into a new array, so later edits to the passed
     * StringBuffer do not reach the field; a null argument throws NullPointerException.
     */
    public void setID(StringBuffer id) {
	ID = new char[id.length()];
	id.getChars(0, id.length(), ID, 0);
    }
    public void setID(String id) {
	ID = new char[id.length()];
	id.getChars(0, id.length(), ID, 0);
    }
    public String getID() {
	if (ID==null) return "E?";
	return String.valueOf(ID);
    }

    public void setName(StringBuffer n) {
	name = new char[n.length()];
	n.getChars(0, n.length(), name, 0);
    }
    public void setName(String n) {
	name = new char[n.length()];
	n.getChars(0, n.length(), name, 0);
    }
    public String getName() {
	if (name==null) return "";
	return String.valueOf(name);
    }

    public void setPicture(StringBuffer p) {
	picture = new char[p.length()];
	p.getChars(0, p.length(), picture, 0);
    }
    public void setPicture(String p) {
	picture = new char[p.length()];
	p.getChars(0, p.length(), picture, 0);
    }
    /**
     * An unset picture reads as "X", not as an empty string.
     */
    public String getPicture() {
	if (picture==null) return "X";
	return String.valueOf(picture);
    }

    public void setStdRequired(StringBuffer s) {
	stdRequired = new char[s.length()];
	s.getChars(0, s.length(), stdRequired, 0);
    }
    public void setStdRequired(String s) {
	stdRequired = new char[s.length()];
	s.getChars(0, s.length(), stdRequired, 0);
    }
    /**
     * An unset requirement flag reads as "O".
     */
    public String getStdRequired() {
	if (stdRequired==null) return "O";
	return String.valueOf(stdRequired);
    }

    public void setLength(StringBuffer l) {
	length = new char[l.length()];
	l.getChars(0, l.length(), length, 0);
    }
    public void setLength(String l) {
	length = new char[l.length()];
	l.getChars(0, l.length(), length, 0);
    }
    public String getLength() {
	if (length==null) return "";
	return String.valueOf(length);
    }

    public void setCodeValue(StringBuffer c) {
	codevalue = new char[c.length()];
	c.getChars(0, c.length(), codevalue, 0);
    }
    public void setCodeValue(String c) {
	codevalue = new char[c.length()];;
	c.getChars(0, c.length(), codevalue, 0);;
    }
    public String getCodeValue() {
	if (codevalue==null) return "";
	return String.valueOf(codevalue);
    }

}
