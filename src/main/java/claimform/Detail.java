/*
 * Holds the detail section's ordered list of records and loops, which ClaimTree walks to build the
 * section's subtree; toString gives the localized label shown on the section node.
 */
package claimform;

import common.Tools;

import java.util.Vector;

public class Detail {
    private Vector recList;	//includes record & loop
    public Detail() {
	recList = new Vector();
    }
    public String toString() {
	return Tools.getResString("schema.tag.detail");
    }
    
    public void addRecord(Object rec) {
	recList.add(rec);
    }
    public void removeReccord(Object o) {
	recList.remove(o);
    }
    public void insertRecord(int index, Object o) {
	recList.add(index, o);
    }
    public int getSiblingPos(Object o) {
	return recList.indexOf(o);
    }
    
    public Vector getRecList() {
	return recList;
    }
}
