/*
 * Holds one segment definition: ID, name, sequence text, max use, rule, area and required flags,
 * plus an ordered list of Element and Composite children and a link to the enclosing Loop. Text
 * fields are kept as char arrays copied from the String or StringBuffer passed in, and getters
 * turn them back into Strings with fixed defaults when unset. getRecID walks the parent Loop chain
 * to build a path key. insertElement and removeElement renumber every child's sequence after each
 * change, so positions and sequence numbers stay in step.
 */
package edi;

import java.util.Vector;

/**
 * This class is EDIObject class of segment level.
 */
public class Segment implements Cloneable
{
	private char ID[], name[], seq[], maxUse[], rule[];

	private byte area;

	/**
	 * The StringBuffer and String setters replace these defaults only with a non-empty value's
	 * first character.
	 */
	private char stdRequired = 'O', usrRequired = '1';

	/**
	 * Every entry is expected to be an Element or a Composite, since clone, getSegLen and the
	 * renumbering loops cast anything that is not an Element to Composite.
	 */
	private Vector eleList;

	private Loop parent;

	private boolean match1 = true, match2 = true;

	public static int SEG_OTHER = 0, SEG_ISA = 1, SEG_GS = 2, SEG_ST = 3,
	      SEG_UNB = 4, SEG_UNG = 5, SEG_UNH = 6;

	/**
	 * Builds a new Segment with its own copies of ID, name, seq and maxUse and a clone of each
	 * child; rule, parent and the match flags are not carried over, so the copy has no rule, no
	 * parent and both flags true.
	 */
	public Object clone()
	{
		Segment seg = new Segment();
		if (ID != null)
		{
			seg.ID = new char[ID.length];
			System.arraycopy(ID, 0, seg.ID, 0, ID.length);
		}
		if (name != null)
		{
			seg.name = new char[name.length];
			System.arraycopy(name, 0, seg.name, 0, name.length);
		}
		if (seq != null)
		{
			seg.seq = new char[seq.length];
			System.arraycopy(seq, 0, seg.seq, 0, seq.length);
		}
		if (maxUse != null)
		{
			seg.maxUse = new char[maxUse.length];
			System.arraycopy(maxUse, 0, seg.maxUse, 0, maxUse.length);
		}
		seg.area = area;
		seg.stdRequired = stdRequired;
		seg.usrRequired = usrRequired;
		for (int i = 0; i < eleList.size(); ++i)
		{
			Object obj = eleList.get(i);
			if (obj instanceof Element)
			{
				Element ele = (Element) obj;
				seg.eleList.add(ele.clone());
			}
			else
			{
				Composite comp = (Composite) obj;
				seg.eleList.add(comp.clone());
			}
		}
		return seg;
			}

	public Segment()
	{
		eleList = new Vector();
	}

	/**
	 * Gives "S?" with no ID, "ID-name" when a name is set, otherwise the ID alone.
	 */
	public String toString()
	{
		if (ID == null)
			return "S?";
		else if (getName().length() > 0)
			return String.valueOf(ID) + "-" + String.valueOf(name);
		else
			return String.valueOf(ID);
				}

	public String getID()
	{
		if (ID == null)
			return "S?";
		else
			return String.valueOf(ID);
	}

	/**
	 * Each parent loop is inserted at the front, so the outermost comes first: segment N1 with seq
	 * 010 in loop 2000 inside loop 1000 gives "L.1000.L.2000.S.N1.010".
	 */
	public String getRecID()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("S" + "." + getID() + "." + getSeq());
		Loop loop = parent;
		while (loop != null)
		{
			buf.insert(0, "L" + "." + loop.getID() + ".");
			loop = loop.getParent();
			}

		return buf.toString();
			}

	public void setID(StringBuffer id)
	{
		ID = new char[id.length()];
		id.getChars(0, id.length(), ID, 0);
			}

	public void setID(String id)
	{
		ID = new char[id.length()];
		id.getChars(0, id.length(), ID, 0);
		}

	/**
	 * Keeps the ID up to its first underscore, so "N1_2" gives "N1"; an ID without one is returned
	 * whole, and an unset ID gives "" rather than getID's "S?".
	 */
	public String getRealID()
	{
		if (ID == null)
			return "";
		int pos = String.valueOf(ID).indexOf('_');
		if (pos < 0)
			return String.valueOf(ID);
		char[] newID = new char[pos];
		for (int i = 0; i < pos; ++i)
			newID[i] = ID[i];
		return String.valueOf(newID);
	}

	public void setRule(String value)
	{
		rule = new char[value.length()];
		value.getChars(0, value.length(), rule, 0);
		}

	public void setRule(StringBuffer value)
	{
		rule = new char[value.length()];
		value.getChars(0, value.length(), rule, 0);
	}

	public String getRule()
	{
		if (rule == null)
			return "";
		else
			return String.valueOf(rule);
			}

	public void setName(StringBuffer value)
	{
		name = new char[value.length()];
		value.getChars(0, value.length(), name, 0);
	}

	public void setName(String value)
	{
		name = new char[value.length()];
		value.getChars(0, value.length(), name, 0);
	}

	public String getName()
	{
		if (name == null)
			return "";
		else
			return String.valueOf(name);
			}

	public void setArea(byte value)
	{
		area = value;
		}

	public byte getArea()
	{
		return area;
		}

	public void setSeq(StringBuffer value)
	{
		seq = new char[value.length()];
		value.getChars(0, value.length(), seq, 0);
		}

	public void setSeq(String value)
	{
		seq = new char[value.length()];
		value.getChars(0, value.length(), seq, 0);
		}

	public String getSeq()
	{
		if (seq == null)
			return "";
		else
			return String.valueOf(seq);
			}

	public void setStdRequired(StringBuffer req)
	{
		if (req.length() > 0)
			stdRequired = req.charAt(0);
		}

	public char getStdRequired()
	{
		return stdRequired;
	}

	public void setUsrRequired(StringBuffer req)
	{
		if (req.length() > 0)
			usrRequired = req.charAt(0);
		}

	public void setUsrRequired(String req)
	{
		if (req.length() > 0)
			usrRequired = req.charAt(0);
			}

	public void setUsrRequired(char req)
	{
		usrRequired = req;
		}

	public char getUsrRequired()
	{
		return usrRequired;
	}

	public void setMaxUse(StringBuffer value)
	{
		maxUse = new char[value.length()];
		value.getChars(0, value.length(), maxUse, 0);
		}

	public void setMaxUse(String value)
	{
		maxUse = new char[value.length()];
		value.getChars(0, value.length(), maxUse, 0);
		}

	public String getMaxUse()
	{
		if (maxUse == null)
			return "1";
		else
			return String.valueOf(maxUse);
			}

	/**
	 * An unset maxUse reads as "1". A leading ">" is stripped, so ">1" gives 1; any other
	 * non-digit text throws NumberFormatException.
	 */
	public int getMaxUseNum()
	{
		String use = getMaxUse();
		if (use.startsWith(">"))
		{
			use = use.substring(1);
			}		return Integer.parseInt(use);
		}

	/**
	 * True when the max use text holds no underscore, false when it does.
	 */
	public boolean isNumLessThan()
	{
		if( String.valueOf(maxUse).lastIndexOf('_')<0) return true;
		else return false;
	}

	public void setParent(Loop loop)
	{
		parent = loop;
		}

	public Loop getParent()
	{
		return parent;
	}

	public void setMatch1(boolean value)
	{
		match1 = value;
		}

	public boolean getMatch1()
	{
		return match1;
	}

	public void setMatch2(boolean value)
	{
		match2 = value;
		}

	public boolean getMatch2()
	{
		return match2;
	}

	public void addElement(Object item)
	{
		eleList.add(item);
		}

	/**
	 * Adds the largest size of each element to the fixed 3, opening a composite to add each of its
	 * members; two elements of sizes 2 and 5 give 10.
	 */
	public int getSegLen()
	{
		int len = 3;//Segment#+Field-separator and record-separator
		for (int i = 0; i < eleList.size(); ++i)
		{
			Object obj = eleList.get(i);
			if (obj instanceof Element)
			{
				Element ele = (Element) obj;
				len += ele.getMaxIntSize();
			}
			else
			{
				Composite comp = (Composite) obj;
				Vector eList = comp.getElementList();
				for (int j = 0; j < eList.size(); ++j)
				{
					Element e = (Element) eList.get(j);
					len += e.getMaxIntSize();
				}
			}
		}
		return len;
			}

	/**
	 * After removal, each remaining child's sequence is rewritten from its new position and padded
	 * to two digits: with doctype 0 the first child gets "01" and the tenth "10", with any other
	 * doctype "010" and "100".
	 */
	public void removeElement(Object item,int doctype)
	{
		eleList.remove(item);
		// renumber: doctype 0 uses plain numbers, other doctypes append a trailing "0"
		for (int i = 0; i < eleList.size(); ++i)
		{
			Object obj = eleList.get(i);
			if (obj instanceof Element)
			{
				Element ele = (Element) obj;
				if( i<9 ){
					if( doctype==0 ) ele.setSeq("0"+(i+1));
					else ele.setSeq("0"+(i+1)+"0");
				}
				else{
					if( doctype==0 ) ele.setSeq(""+(i+1));
					else ele.setSeq(""+(i+1)+"0");
				}
			}
			else
			{
				Composite comp = (Composite) obj;
				if( i<9 ){
					if( doctype==0 ) comp.setSeq("0"+(i+1));
					else comp.setSeq("0"+(i+1)+"0");
				}
				else{
					if( doctype==0 ) comp.setSeq(""+(i+1));
					else comp.setSeq(""+(i+1)+"0");
				}
					}
		}
	}

	/**
	 * The index must lie between 0 and the list size or Vector throws; all children are then
	 * renumbered as in removeElement.
	 */
	public void insertElement(int index, Object item,int doctype)
	{
		eleList.add(index, item);
		// renumber: doctype 0 uses plain numbers, other doctypes append a trailing "0"
		for (int i = 0; i < eleList.size(); ++i)
		{
			Object obj = eleList.get(i);
			if (obj instanceof Element)
			{
				Element ele = (Element) obj;
				if( i<9 ){
					if( doctype==0 ) ele.setSeq("0"+(i+1));
					else ele.setSeq("0"+(i+1)+"0");
				}
				else{
					if( doctype==0 ) ele.setSeq(""+(i+1));
					else ele.setSeq(""+(i+1)+"0");
				}
			}
			else
			{
				Composite comp = (Composite) obj;
				if( i<9 ){
					if( doctype==0 ) comp.setSeq("0"+(i+1));
					else comp.setSeq("0"+(i+1)+"0");
				}
				else{
					if( doctype==0 ) comp.setSeq(""+(i+1));
					else comp.setSeq(""+(i+1)+"0");
				}
					}
		}
	}

	public int getSiblingPos(Object item)
	{
		return eleList.indexOf(item);
	}

	/**
	 * Returns the live list, so adds or removes made through it skip the renumbering.
	 */
	public Vector getElementList()
	{
		return eleList;
	}
}
