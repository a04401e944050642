package fix.flatfile;

import common.Tools;

import java.util.Vector;

/**
 * Ordered list of members; each element must be a Field or a Group.
 */
public class Sequence implements Cloneable
{
	//each elment of Vector MUST be a valid field or group(see the class Group)
	private Vector fldList;

	public Sequence()
	{
		fldList = new Vector();
	}

	public String toString()
    {
        return Tools.getResString("schema.tag.seq");
    }

	/**
	 * Deep copy, element by element, in the same order. Any element that is not a Field is cast to
	 * Group, so other types throw ClassCastException.
	 */
	public Object clone()
    {
		Sequence seq = new Sequence();

		Field fld;
		Group group;
		Object obj;
		for(int i=0; i<fldList.size(); i++) {
			obj = fldList.get(i);
			if(obj instanceof Field) {
				fld = (Field)obj;
				seq.fldList.add(fld.clone());
			} else { //composite field
				group = (Group)obj;
				seq.fldList.add(group.clone());
			}
		}

        return seq;
    }

	public Vector getFldList()
	{
		return fldList;
	}

    /**
     * Duplicates are allowed. getSiblingPos and removeField act only on the first match.
     */
    public void addField(Object e)
	{
		fldList.add(e);
	}

	public void insertField(int index, Object e)
	{
		fldList.add(index, e);
	}

    //get the position of a field
	public int getSiblingPos(Object o)
	{
		// Returns -1 when the object is not in the list.
		return fldList.indexOf(o);
	}

    public void removeField(Object e)
	{
		fldList.remove(e);
	}
}
