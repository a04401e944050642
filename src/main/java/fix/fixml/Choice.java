/*
 * Keeps an ordered list of alternatives for a schema choice, shown under a localized label;
 * setChoiceList puts the caller's Vector in place, so later adds and removes change that same
 * Vector.
 */
package fix.fixml;

import common.Tools;

import java.util.Vector;

public class Choice implements Cloneable
{
	private Vector choiceList;

	public Choice()
	{
		choiceList = new Vector();
		}	public String toString()
	{
		return Tools.getResString("schema.tag.choice");
		}

	public void setChoiceList(Vector list)
	{
		choiceList = list;
			}	public Vector getChoiceList()
	{
		return choiceList;
		}	public void addElement(Object element)
	{
		choiceList.add(element);
			}	public void removeElement(Element element)
	{
		choiceList.remove(element);
		}
	public void insertElement(int index,Object element)
	{
		choiceList.add(index, element);
			}	public int getSiblingPos(Object item)
	{
		return choiceList.indexOf(item);
	}
}
