/*
 * Pairs a Field with a Sequence of nested fields or groups to form one composite node; clone calls
 * clone on both parts, while the setters store the given objects as they are.
 */
package fix.flatfile;

import common.Tools;

public class Group implements Cloneable
{
	private Field fld;
	private Sequence seq;

	public Group()
	{
		fld = new Field();
		seq = new Sequence();
	}

	public String toString()
    {
        return Tools.getResString("schema.tag.group");
    }

	public Object clone()
    {
		Group group = new Group();
		group.fld = (Field)fld.clone();
		group.seq = (Sequence)seq.clone();

        return group;
    }

	public void setField(Field f)
	{
		fld = f;
	}

	public Field getField()
	{
		return fld;
	}

    public void addFld2Seq(Object f)
	{
		seq.addField(f);
	}

    public void setSequence(Sequence s)
	{
		seq = s;
	}

	public Sequence getSequence()
	{
		return seq;
	}
}
