/*
 * Models one component of a field as datatype, name, sequence and value, each held as a private
 * char array copied from the String or StringBuffer passed to its setter, plus an ordered Vector
 * of subcomponents. Getters turn an unset value into a default: "ST" for the datatype and "" for
 * the rest. clone gives a copy with fresh arrays and a clone of each subcomponent. getSubCompList
 * hands out the stored Vector itself, so edits made through it change this component.
 */
package hl7;

import java.util.Vector;

public class Comp
{
   private char[] datatype, name, seq, value;
   private Vector subcompList = new Vector();
   public Comp()
   {
   }

   public String toString()
   {
      // A missing datatype prints as "ST?", not the plain "ST" default of getDataType; datatype
      // "CE" with name "Code" prints as "CE-Code".
      if (datatype == null)
         return "ST?";
      else if (getName().length() > 0)
         return String.valueOf(datatype) + "-" + String.valueOf(name);
      else
         return String.valueOf(datatype);
   };

   public Object clone()
   {
      Comp comp = new Comp();
      if (name != null)
      {
         comp.name = new char[name.length];
         System.arraycopy(name, 0, comp.name, 0, name.length);
      }
      if (datatype != null)
      {
         comp.datatype = new char[datatype.length];
         System.arraycopy(datatype, 0, comp.datatype, 0, datatype.length);
      }
      if (seq != null)
      {
         comp.seq = new char[seq.length];
         System.arraycopy(seq, 0, comp.seq, 0, seq.length);
      }
      if (value != null)
      {
         comp.value = new char[value.length];
         System.arraycopy(value, 0, comp.value, 0, value.length);
      }
      // Every entry is cast to SubComp, so an object of another type added through addSubComp or
      // insertSubComp makes clone throw ClassCastException.
      for (int i = 0; i < subcompList.size(); i++)
      {
         SubComp subcomp = (SubComp)subcompList.get(i);
         comp.subcompList.add(subcomp.clone());
      }
      return comp;
   }

   public void setName(StringBuffer n)
   {
      // A null argument throws NullPointerException at length(); the same holds for every setter
      // here.
      name = new char[n.length()];
      n.getChars(0, n.length() , name, 0);
   }

   public void setName(String n)
   {
      name = new char[n.length()];
      n.getChars(0, n.length() , name, 0);
   }

   public String getName()
   {
      if (name == null)
         return "";
      else
         return String.valueOf(name);
   }

   public void setValue(StringBuffer v)
   {
      value = new char[v.length()];
      v.getChars(0, v.length(), value, 0);
   }

   public void setValue(String v)
   {
      value = new char[v.length()];
      v.getChars(0, v.length(), value, 0);
   }

   public String getValue()
   {
      if (value == null)
         return "";
      else
         return String.valueOf(value);
   }

   public void setDataType(StringBuffer t)
   {
      datatype = new char[t.length()];
      t.getChars(0, t.length(), datatype, 0);
   }

   public void setDataType(String t)
   {
      datatype = new char[t.length()];
      t.getChars(0, t.length(), datatype, 0);
   }

   public String getDataType()
   {
      if (datatype == null)
         return "ST";
      else
         return String.valueOf(datatype);
   }

   public void setSeq(StringBuffer s)
   {
      seq = new char[s.length()];
      s.getChars(0, s.length(), seq, 0);
   }

   public void setSeq(String s)
   {
      seq = new char[s.length()];
      s.getChars(0, s.length(), seq, 0);
   }

   public String getSeq()
   {
      if (seq == null)
         return "";
      else
         return String.valueOf(seq);
   }

   public void addSubComp(Object o)
   {
      subcompList.add(o);
   }

   /**
    * index must lie between 0 and the list size, or Vector throws ArrayIndexOutOfBoundsException;
    * later entries shift up one.
    */
   public void insertSubComp(int index, Object o)
   {
      subcompList.add(index, o);
   }

   public void removeSubComp(Object o)
   {
      subcompList.remove(o);
   }

   public Vector getSubCompList()
   {
      return subcompList;
   }

   /**
    * Returns -1 when o is not in the list, matching by equals.
    */
   public int getSiblingPos(Object o)
   {
      return subcompList.indexOf(o);
   }
}
