/*
 * Holds one loop definition: ID, name, sequence code, minimum and maximum occurrence counts as
 * text, an ordered list that mixes Segment and nested Loop objects, a parent link and an index.
 * Text values are kept as char arrays copied from the setter's argument. The getters turn them
 * back into Strings and supply defaults when a value was never set. clone copies the arrays and
 * clones each child in order, which lets a loop with its nested segments be duplicated as a
 * separate tree.
 */
package hl7;

import java.util.Vector;

/**
 * 包含类型的节点
 *
 */
public class Loop {
    //数据类型ID
    private char[] ID;

    //数据类型名称
    private char[] name;

    //顺序码
    private char[] seq;

    //最小出现次数
    private char[] minOccurs;

    //最大出现次数
    private char[] maxOccurs;

    //消息段列表
    private Vector segList = new Vector();

    //父节点
    private Loop parent;

    //本身在树中的位置
    private int index;

    /**
     * The result is "L?" until an ID is set, "ID-name" when a name is present, and otherwise just
     * the ID; tree nodes display this text.
     */
    public String toString() {
        if (ID == null)
            return "L?";
        else if (getName().length() > 0)
            return String.valueOf(ID) + "-" + String.valueOf(name);
        return String.valueOf(ID);
    }

    /**
     * parent and index are not copied, so the clone starts with a null parent and index 0 until
     * the caller sets them.
     */
    public Object clone() {
        Loop loop = new Loop();
        if (ID != null) {
            loop.ID = new char[ID.length];
            System.arraycopy(ID, 0, loop.ID, 0, ID.length);
        }
        if (name != null) {
            loop.name = new char[name.length];
            System.arraycopy(name, 0, loop.name, 0, name.length);
        }
        if (seq != null) {
            loop.seq = new char[seq.length];
            System.arraycopy(seq, 0, loop.seq, 0, seq.length);
        }
        if (minOccurs != null) {
            loop.minOccurs = new char[minOccurs.length];
            System.arraycopy(minOccurs, 0, loop.minOccurs, 0, minOccurs.length);
        }
        if (maxOccurs != null) {
            loop.maxOccurs = new char[maxOccurs.length];
            System.arraycopy(maxOccurs, 0, loop.maxOccurs, 0, maxOccurs.length);
        }
        // Children are cloned one by one in order; every entry that is not a Segment is cast to
        // Loop, so segList must hold only these two types.
        for (int i = 0; i < segList.size(); i++) {
            Object obj = segList.get(i);
            if (obj instanceof Segment) {
                Segment subseg = (Segment) obj;
                loop.segList.add(subseg.clone());
            } else {
                Loop lp = (Loop) obj;
                loop.segList.add(lp.clone());
            }
        }
        return loop;
    }

    public void setID(StringBuffer id) {
        // The characters are copied into a new array, so later edits to the buffer do not change
        // the stored ID; each setter below works the same way.
        ID = new char[id.length()];
        id.getChars(0, id.length(), ID, 0);
    }

    public void setID(String id) {
        ID = new char[id.length()];
        id.getChars(0, id.length(), ID, 0);
    }

    public String getID() {
        if (ID == null)
            return "L?";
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
        if (name == null)
            return "";
        return String.valueOf(name);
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
            return "";
        return String.valueOf(seq);
    }

    public void setMinOccurs(StringBuffer m) {
        minOccurs = new char[m.length()];
        m.getChars(0, m.length(), minOccurs, 0);
    }

    public void setMinOccurs(String m) {
        minOccurs = new char[m.length()];
        m.getChars(0, m.length(), minOccurs, 0);
    }

    /**
     * Both occurrence bounds read as "1" when they were never set.
     */
    public String getMinOccurs() {
        if (minOccurs == null)
            return "1";
        return String.valueOf(minOccurs);
    }

    public void setMaxOccurs(StringBuffer m) {
        maxOccurs = new char[m.length()];
        m.getChars(0, m.length(), maxOccurs, 0);
    }

    public void setMaxOccurs(String m) {
        maxOccurs = new char[m.length()];
        m.getChars(0, m.length(), maxOccurs, 0);
    }

    public String getMaxOccurs() {
        if (maxOccurs == null)
            return "1";
        return String.valueOf(maxOccurs);
    }

    public void setParent(Loop p) {
        parent = p;
    }

    public Loop getParent() {
        return parent;
    }

    public void setIndex(int i) {
        index = i;
    }

    public int getIndex() {
        return index;
    }

    public void addSeg(Object o) {
        segList.add(o);
    }

    /**
     * Only the first entry equal to o is removed.
     */
    public void removeSeg(Object o) {
        segList.remove(o);
    }

    public void insertSeg(int index, Object o) {
        segList.add(index, o);
    }

    /**
     * The live list is returned, so changes made through it alter this loop directly.
     */
    public Vector getSegList() {
        return segList;
    }

    /**
     * The result is -1 when o is not in this loop's list.
     */
    public int getSiblingPos(Object o) {
        return segList.indexOf(o);
    }
}
