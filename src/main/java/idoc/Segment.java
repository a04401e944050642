/*
 * Represents one node of an IDoc schema tree: its name, annotation, occurrence limits and use are
 * stored as char arrays, and its children are an ordered list that mixes Element and Segment
 * objects. Getters fill in defaults for unset values: "E?" for the name, "required" for use, and
 * "" for the rest. The XML parser builds segments with copyElement, addElement and
 * removeElement(); the schema editor uses insertSegment, getSiblingPos and removeElement(Object).
 * clone copies the whole subtree.
 */
package idoc;

import java.util.Vector;

public class Segment {
	private char[] name;
	private char[] annotation;
	private char[] minOccurs;
	private char[] maxOccurs;
	private char[] use;

	private Vector elementList = new Vector();

	/*
	 * get segment name
	 */
	public String toString() {
		// With name "SEG" and annotation "Header" the label is "SEG-Header"; without an annotation
		// it is just "SEG".
		if (name == null)
			return "E?";

		if (getAnnotation().length() > 0)
			return String.valueOf(name) + "-" + String.valueOf(annotation);

		return String.valueOf(name);
	}

	/*
	 * clone a Segment
	 */
	public Object clone() {
		Segment seg = new Segment();

		if (name != null) {
			seg.name = new char[name.length];
			System.arraycopy(name, 0, seg.name, 0, name.length);
		}

		if (annotation != null) {
			seg.annotation = new char[annotation.length];
			System.arraycopy(annotation, 0, seg.annotation, 0, annotation.length);
		}

		if (minOccurs != null) {
			seg.minOccurs = new char[minOccurs.length];
			System.arraycopy(minOccurs, 0, seg.minOccurs, 0, minOccurs.length);
		}

		if (maxOccurs != null) {
			seg.maxOccurs = new char[maxOccurs.length];
			System.arraycopy(maxOccurs, 0, seg.maxOccurs, 0, maxOccurs.length);
		}

		if (use != null) {
			seg.use = new char[use.length];
			System.arraycopy(use, 0, seg.use, 0, use.length);
		}

		Object obj;
		Segment subseg;
		Element subele;

		// Children are copied recursively; anything that is not an Element is cast to Segment, so
		// the list may hold only these two types.
		for (int i = 0; i < elementList.size(); i++) {
			obj = elementList.get(i);
			if (obj instanceof Element) {
				subele = (Element) obj;
				seg.elementList.add(subele.clone());
			} else {
				subseg = (Segment) obj;
				seg.elementList.add(subseg.clone());
			}
		}

		return seg;
	}

	/**
	 * A null element is ignored. Only name, annotation and occurrence limits are taken; use and
	 * children stay as they are.
	 */
	public void copyElement(Element element) {
		if (element == null)
			return;

		name = element.getName().toCharArray();
		annotation = element.getAnnotation().toCharArray();
		minOccurs = element.getMinOccurs().toCharArray();
		maxOccurs = element.getMaxOccurs().toCharArray();
	}

	/*
	 * get last element index
	 */
	public int getLastEleIndex() {
		// Skips Segment children: for the children [Element, Element, Segment] the result is 1,
		// and with no Element child it is -1.
		int index = -1;

		for (int i = 0; i < elementList.size(); i++) {
			if (elementList.get(i) instanceof Element)
				index = i;
		}

		return index;
	}

	/*
	 * set segment name
	 */
	public void setName(StringBuffer value) {
		name = new char[value.length()];
		value.getChars(0, value.length(), name, 0);
	}

	/*
	 * set segment name
	 */
	public void setName(String value) {
		name = new char[value.length()];
		value.getChars(0, value.length(), name, 0);
	}

	/*
	 * get segment name
	 */
	public String getName() {
		if (name == null)
			return "E?";
		return String.valueOf(name);
	}

	/*
	 * set segment annotation
	 */
	public void setAnnotation(StringBuffer value) {
		annotation = new char[value.length()];
		value.getChars(0, value.length(), annotation, 0);
	}

	/*
	 * set segment annotation
	 */
	public void setAnnotation(String value) {
		annotation = new char[value.length()];
		value.getChars(0, value.length(), annotation, 0);
	}

	/*
	 * get segment description
	 */
	public String getAnnotation() {
		if (annotation == null)
			return "";
		return String.valueOf(annotation);
	}

	/*
	 * set segment minimum occurs
	 */
	public void setMinOccurs(StringBuffer value) {
		minOccurs = new char[value.length()];
		value.getChars(0, value.length(), minOccurs, 0);
	}

	/*
	 * set segment minimum occurs
	 */
	public void setMinOccurs(String value) {
		minOccurs = new char[value.length()];
		value.getChars(0, value.length(), minOccurs, 0);
	}

	/*
	 * get segment minimum occurs
	 */
	public String getMinOccurs() {
		if (minOccurs == null)
			return "";
		return String.valueOf(minOccurs);
	}

	/*
	 * set segment maximum occurs
	 */
	public void setMaxOccurs(StringBuffer value) {
		maxOccurs = new char[value.length()];
		value.getChars(0, value.length(), maxOccurs, 0);
	}

	/*
	 * set segment maximum occurs
	 */
	public void setMaxOccurs(String value) {
		maxOccurs = new char[value.length()];
		value.getChars(0, value.length(), maxOccurs, 0);
	}

	/*
	 * get segment maximum occurs
	 */
	public String getMaxOccurs() {
		if (maxOccurs == null)
			return "";
		return String.valueOf(maxOccurs);
	}

	/*
	 * set segment use
	 */
	public void setUse(String value) {
		use = new char[value.length()];
		value.getChars(0, value.length(), use, 0);
	}

	/*
	 * get segment use
	 */
	public String getUse() {
		if (use == null)
			return "required";
		return String.valueOf(use);
	}

	/**
	 * Drops the last child and does nothing on an empty list. The parser uses this to replace a
	 * field that turned out to be a segment.
	 */
	public void removeElement() {
		int size = elementList.size();

		if (size > 0) {
			elementList.remove(size - 1);
		}
	}

	public int getSiblingPos(Object object) {
		return elementList.indexOf(object);
	}

	public void addElement(Object object) {
		elementList.add(object);
	}

	/**
	 * Returns the live list, so changes made through it change this segment.
	 */
	public Vector getElementList() {
		return elementList;
	}

	/**
	 * Removes only the first child equal to the object.
	 */
	public void removeElement(Object object) {
		elementList.remove(object);
	}

	public void insertSegment(int index, Object object) {
		elementList.add(index, object);
	}

	/*
	 * judge the first element is segment
	 */
	public boolean is1stSegElement() {
		// An empty list gives false.
		if (elementList.size() == 0)
			return false;

		if (elementList.get(0) instanceof Segment)
			return true;

		return false;
	}
}
