/*
 * Holds one EDI element's definition as char arrays: ID, name, sequence, data type, sizes,
 * required flags and ID reference, together with its ElementValue. The getters return fallback
 * values for unset fields, such as "E?" for the ID, "ID" for the type and "1" for the sizes. clone
 * copies each array and the value, so a copy can be changed on its own.
 */
package edi;

public class Element implements Cloneable {
	private char ID[];
	private char name[];
	private char seq[];
	private char datatype[];
	/**
	 * 'O' unless setStdRequired supplies a non-empty value.
	 */
	private char stdRequired = 'O';
	private char usrRequired = '1';
	private char maxSize[];
	private char minSize[];
	private char idRef[];
	/**
	 * Each element starts with its own empty value object.
	 */
	private ElementValue value = new ElementValue();

	/**
	 * Gives "ID-name" when a name is set, otherwise just the ID; for example, ID "66" and name
	 * "Code" give "66-Code".
	 */
	public String toString() {
		if (ID == null)
			return new String("E?");
		else {
			if (getName().length() > 0)
				return new String(ID) + "-" + new String(name);
			else return new String(ID);
		}
	}

	public Object clone() {
		Element ele = new Element();
		if (ID != null) {
			ele.ID = new char[ID.length];
			System.arraycopy(ID, 0, ele.ID, 0, ID.length);
		}
		if (name != null) {
			ele.name = new char[name.length];
			System.arraycopy(name, 0, ele.name, 0, name.length);
		}
		if (seq != null) {
			ele.seq = new char[seq.length];
			System.arraycopy(seq, 0, ele.seq, 0, seq.length);
		}
		if (datatype != null) {
			ele.datatype = new char[datatype.length];
			System.arraycopy(datatype, 0, ele.datatype, 0, datatype.length);
		}
		ele.stdRequired = stdRequired;
		ele.usrRequired = usrRequired;
		if (maxSize != null) {
			ele.maxSize = new char[maxSize.length];
			System.arraycopy(maxSize, 0, ele.maxSize, 0, maxSize.length);
		}
		if (minSize != null) {
			ele.minSize = new char[minSize.length];
			System.arraycopy(minSize, 0, ele.minSize, 0, minSize.length);
		}
		if (idRef != null) {
			ele.idRef = new char[idRef.length];
			System.arraycopy(idRef, 0, ele.idRef, 0, idRef.length);
		}
		// The value is cloned too, so editing the copy's value leaves this element's value
		// unchanged.
		ele.value = (ElementValue) value.clone();

		return ele;
	}

	public void setID(StringBuffer id) {
		// Copies the chars, so later edits to the passed buffer do not change the ID.
		ID = new char[id.length()];
		id.getChars(0, id.length(), ID, 0);
	}

	public void setID(String id) {
		ID = new char[id.length()];
		id.getChars(0, id.length(), ID, 0);
	}

	public String getID() {
		if (ID == null)
			return new String("E?");
		else return new String(ID);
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
		if (name == null)
			return new String("");
		else return new String(name);
	}

	public void setDataType(StringBuffer type) {
		datatype = new char[type.length()];
		type.getChars(0, type.length(), datatype, 0);
	}

	public void setDataType(String type) {
		datatype = new char[type.length()];
		type.getChars(0, type.length(), datatype, 0);
	}

	public String getDataType() {
		if (datatype == null)
			return new String("ID");
		else return new String(datatype);
	}

	public void setSeq(StringBuffer s) {
		seq = new char[s.length()];
		s.getChars(0, s.length(), seq, 0);
	}

	public void setSeq(String s) {
		seq = new char[s.length()];
		s.getChars(0, s.length(), seq, 0);
	}

	public String getSeq() {
		if (seq == null)
			return new String("");
		else return new String(seq);
	}

	public void setMaxSize(StringBuffer size) {
		maxSize = new char[size.length()];
		size.getChars(0, size.length(), maxSize, 0);
	}

	public void setMaxSize(String size) {
		maxSize = new char[size.length()];
		size.getChars(0, size.length(), maxSize, 0);
	}

	public String getMaxSize() {
		if (maxSize == null)
			return new String("1");
		else return new String(maxSize);
	}

	/**
	 * A size that is not a number gives 0 instead of an exception; an unset size reads as "1".
	 */
	public int getMaxIntSize() {
		// For example, "60" gives 60 and "6x" gives 0.
		int sz = 0;
		try {
			sz = Integer.parseInt(getMaxSize());
		} catch (NumberFormatException e) {
		}
		return sz;
	}

	public void setMinSize(StringBuffer size) {
		minSize = new char[size.length()];
		size.getChars(0, size.length(), minSize, 0);
	}

	public void setMinSize(String size) {
		minSize = new char[size.length()];
		size.getChars(0, size.length(), minSize, 0);
	}

	public String getMinSize() {
		if (minSize == null)
			return new String("1");
		else return new String(minSize);
	}

	public void setStdRequired(StringBuffer req) {
		// An empty argument keeps the current flag.
		if (req.length() > 0)
			stdRequired = req.charAt(0);
	}

	public char getStdRequired() {
		return stdRequired;
	}

	public void setUsrRequired(StringBuffer req) {
		if (req.length() > 0)
			usrRequired = req.charAt(0);
	}

	public void setUsrRequired(String req) {
		if (req.length() > 0)
			usrRequired = req.charAt(0);
	}

	public void setUsrRequired(char req) {
		usrRequired = req;
	}

	public char getUsrRequired() {
		return usrRequired;
	}

	public void setIdRef(String idref) {
		idRef = new char[idref.length()];
		idref.getChars(0, idref.length(), idRef, 0);
	}

	public String getIdRef() {
		if (idRef == null)
			return new String("");
		else return new String(idRef);
	}

	public void setElementValue(ElementValue ev) {
		// Stores the given object itself, unlike clone, so changes made through ev show up here.
		value = ev;
	}

	public ElementValue getElementValue() {
		return value;
	}

}
