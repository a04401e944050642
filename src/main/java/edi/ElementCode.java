/*
 * Pairs an element ID with an ordered list of code values; getElementCodeList returns the live
 * Vector, not a copy.
 */
package edi;

import java.util.Vector;

class ElementCode {
	private String ID;
	private Vector codeList;

	public ElementCode() {
		ID = "";
		codeList = new Vector();
	}

	public void setID(StringBuffer id) {
		ID = id.toString();
	}

	public void setID(String id) {
		ID = id;
	}

	public String getID() {
		return ID;
	}

	public void addCode(Object o) {
		codeList.add(o);
	}

	public Vector getElementCodeList() {
		return codeList;
	}
}
