/*
 * Holds one code entry (value, name and fixed flag) as char arrays filled from a String or
 * StringBuffer. Getters supply defaults when a field was never set, and clone copies every array.
 */
package hl7v2;

public class Code implements Cloneable {

	private char[] value;
	private char[] name;
	private char[] isfixed;

	public String toString() {
		if (value == null) {
			return "Code?";
		} else {
			// getName yields "" for an unset name, so only a non-empty name is appended; value "A"
			// with name "Active" gives "A - Active".
			if ( getName().length() > 0 ) {
				return String.valueOf(value) + " - " + String.valueOf(name);
			} else {
				return String.valueOf(value);
			}
		}
	}
	/**
	 * Gives the copy its own arrays, so it shares no array with the original.
	 */
	public Object clone() {
		Code code = new Code();
		if (value != null) {
			code.value = new char[this.value.length];
			System.arraycopy(this.value, 0, code.value, 0, this.value.length);
		}
		if (name != null) {
			code.name = new char[this.name.length];
			System.arraycopy(this.name, 0, code.name, 0, this.name.length);
		}
		if (isfixed != null) {
			code.isfixed = new char[this.isfixed.length];
			System.arraycopy(this.isfixed, 0, code.isfixed, 0, this.isfixed.length);
		}
		return code;
	}
	
    public void setValue(StringBuffer v) {
    	value = new char[v.length()];
    	v.getChars(0, v.length(), value, 0); 
    }
    public void setValue(String v) {
    	value = new char[v.length()];
    	v.getChars(0, v.length(), value, 0); 
    }
    /**
     * An unset value reads as "Code?", the same text that toString shows.
     */
    public String getValue() {
		if (value == null) {
			return "Code?";
		} else {
			return String.valueOf(value);
		}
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
		if (name == null) {
		    return "";
		} else {
			return String.valueOf(name);
		}
	}
	public void setIsFixed(StringBuffer n) {
    	isfixed = new char[n.length()];
    	n.getChars(0, n.length(), isfixed, 0);
	}
	public void setIsFixed(String n) {
    	isfixed = new char[n.length()];
    	n.getChars(0, n.length(), isfixed, 0);
	}
	public String getIsFixed() {
		if (isfixed == null) {
		    // An unset flag reads as "0".
		    return "0";
		} else {
			return String.valueOf(isfixed);
		}
	}
}
