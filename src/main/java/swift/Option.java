/*
 * Models an optional group of parts inside a field and supplies the two list walkers that Field
 * reuses. cloneParts copies a part list element by element, and formatOf turns a part list into
 * format text; both recurse into nested options. Option has no ID of its own: its display text
 * comes from a resource lookup, and in a format it appears only as brackets around its parts'
 * text.
 */
package swift;

import common.Tools;

import java.util.Vector;

/**
 * An optional part of a field. It holds subfields, delimiters, qualifiers and nested options, like
 * a field does.
 */
public class Option implements Cloneable {
    private Vector subFldList = new Vector();

    public String toString() {
        // The label comes from the resource key "schema.tag.option" through Tools.getResString, so
        // every option displays the same text.
        return Tools.getResString("schema.tag.option");
    }

    /**
     * Deep copy, recursing through nested options.
     */
    public Object clone() {
        Option opt = new Option();
        cloneParts(subFldList, opt.subFldList);
        return opt;
    }

    /**
     * Adds a clone of each part of from to to, in order. Parts that are not a SubField, Delimiter
     * or Qualifier are cast to Option.
     */
    static void cloneParts(Vector from, Vector to) {
        for(int i=0; i<from.size(); i++) {
            Object obj = from.get(i);
            if(obj instanceof SubField)
                to.add(((SubField)obj).clone());
            else if(obj instanceof Delimiter)
                to.add(((Delimiter)obj).clone());
            else if(obj instanceof Qualifier)
                to.add(((Qualifier)obj).clone());
            else
                to.add(((Option)obj).clone());
        }
    }

    /**
     * Joins the formats of the parts in order: a qualifier gives its ID and a nested option its
     * own parts in brackets.
     */
    static String formatOf(Vector parts) {
        // An empty list gives an empty string, so an option with no parts shows as "[]" inside its
        // parent's format.
        StringBuffer buf = new StringBuffer();
        for(int i=0; i<parts.size(); i++) {
            Object obj = parts.get(i);
            if(obj instanceof SubField)
                buf.append(((SubField)obj).getFormat());
            else if(obj instanceof Delimiter)
                buf.append(((Delimiter)obj).getFormat());
            else if(obj instanceof Qualifier)
                buf.append(((Qualifier)obj).getID());
            else
                buf.append("[" + formatOf(((Option)obj).subFldList) + "]");
        }
        return buf.toString();
    }

    public void addSubFld(Object o) {
        subFldList.add(o);
    }

    public void removeSubFld(Object o) {
        subFldList.remove(o);
    }

    public void insertSubFld(int index, Object o) {
        subFldList.add(index, o);
    }

    public int getSiblingPos(Object o) {
        return subFldList.indexOf(o);
    }

    /**
     * Returns the live list rather than a copy.
     */
    public Vector getSubFldList() {
        return subFldList;
    }
}
