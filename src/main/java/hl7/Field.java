/*
 * Models a field definition with ID, name, datatype, value, position, optionality, maximum length
 * and repetition, each copied into a private char array by its String or StringBuffer setter, and
 * an ordered Vector of Comp components that may each hold SubComp children. Getters replace unset
 * values with defaults: "?" for the ID, "ST" for the datatype, "O" for optionality, "N" for
 * repetition and "" otherwise. clone copies every array and clones each Comp. getChildCount,
 * hasGrandChild and getAvgCompLen walk this two-level tree, the last sharing the maximum length
 * among parts whose datatype is not DT, TM, TS or TN.
 */
package hl7;

import java.util.Vector;

public class Field
{
   private char[] ID, name, datatype, value, position, optionality, maxLength, rep;
   private Vector compList = new Vector();
   public Field()
   {
   }

   public String toString()
   {
      // An unset ID prints as "F?"; ID "3" with name "Name" prints as "3-Name".
      if (ID == null)
         return "F?";
      else if (getName().length() > 0)
         return String.valueOf(ID) + "-" + String.valueOf(name);
      else
         return String.valueOf(ID);
   };

   public Object clone()
   {
      Field fld = new Field();
      if (ID != null)
      {
         fld.ID = new char[ID.length];
         System.arraycopy(ID, 0, fld.ID, 0, ID.length);
      }
      if (name != null)
      {
         fld.name = new char[name.length];
         System.arraycopy(name, 0, fld.name, 0, name.length);
      }
      if (datatype != null)
      {
         fld.datatype = new char[datatype.length];
         System.arraycopy(datatype, 0, fld.datatype, 0, datatype.length);
      }
      if (position != null)
      {
         fld.position = new char[position.length];
         System.arraycopy(position, 0, fld.position, 0, position.length);
      }
      if (optionality != null)
      {
         fld.optionality = new char[optionality.length];
         System.arraycopy(optionality, 0, fld.optionality, 0, optionality.length);
      }
      if (maxLength != null)
      {
         fld.maxLength = new char[maxLength.length];
         System.arraycopy(maxLength, 0, fld.maxLength, 0, maxLength.length);
      }
      if (rep != null)
      {
         fld.rep = new char[rep.length];
         System.arraycopy(rep, 0, fld.rep, 0, rep.length);
      }
      if (value != null)
      {
         fld.value = new char[value.length];
         System.arraycopy(value, 0, fld.value, 0, value.length);
      }
      // Each entry is cast to Comp, so a non-Comp object added through addComp or insertComp makes
      // clone throw ClassCastException; Comp.clone in turn copies its subcomponents.
      for (int i = 0; i < compList.size(); i++)
      {
         Comp comp = (Comp)compList.get(i);
         fld.compList.add(comp.clone());
      }
      return fld;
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

   public String getID()
   {
      if (ID == null)
         return "?";
      else
         return String.valueOf(ID);
   }

   public void setRepetition(StringBuffer r)
   {
      rep = new char[r.length()];
      r.getChars(0, r.length(), rep, 0);
   }

   public void setRepetition(String r)
   {
      rep = new char[r.length()];
      r.getChars(0, r.length(), rep, 0);
   }

   public String getRepetition()
   {
      if (rep == null)
         return "N";
      else
         return String.valueOf(rep);
   }

   public void setName(StringBuffer n)
   {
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

   public void setPosition(StringBuffer p)
   {
      position = new char[p.length()];
      p.getChars(0, p.length(), position, 0);
   }

   public void setPosition(String p)
   {
      position = new char[p.length()];
      p.getChars(0, p.length(), position, 0);
   }

   public String getPosition()
   {
      if (position == null)
         return "";
      else
         return String.valueOf(position);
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

   public void setOptionality(StringBuffer o)
   {
      optionality = new char[o.length()];
      o.getChars(0, o.length(), optionality, 0);
   }

   public void setOptionality(String o)
   {
      optionality = new char[o.length()];
      o.getChars(0, o.length(), optionality, 0);
   }

   public String getOptionality()
   {
      if (optionality == null)
         return "O";
      else
         return String.valueOf(optionality);
   }

   public void setMaxLength(StringBuffer l)
   {
      maxLength = new char[l.length()];
      l.getChars(0, l.length(), maxLength, 0);
   }

   public void setMaxLength(String l)
   {
      maxLength = new char[l.length()];
      l.getChars(0, l.length(), maxLength, 0);
   }

   public String getMaxLength()
   {
      if (maxLength == null)
         return "";
      else
         return String.valueOf(maxLength);
   }

   public void insertComp(int index, Object o)
   {
      // index must lie between 0 and the list size, or Vector throws
      // ArrayIndexOutOfBoundsException; later components shift up one.
      compList.add(index, o);
   }

   public void addComp(Object o)
   {
      compList.add(o);
   }

   public void removeComp(Object o)
   {
      // Removes the first entry equal to o by equals and leaves the list unchanged when none
      // matches.
      compList.remove(o);
   }

   public int getAvgCompLen()
   {
      // count starts at 1 so a field with no components divides its whole length by one; a maximum
      // length that is unset or not an integer leaves len at 0.
      int len = 0, count = 1;
      try
      {
         len = Integer.parseInt(getMaxLength());
      }
      catch (NumberFormatException e)
      {
      }
      int csize = compList.size();
      if (csize > 0)
      {
         // With n components count becomes n, and n-1 characters are taken from len for the
         // separators between them.
         count += csize - 1;
         len -= csize - 1;
      }
      for (int i = 0; i < csize; i++)
      {
         Comp comp = (Comp)compList.get(i);
         // Components typed DT, TM, TS or TN take a fixed 8, 6, 14 or 8 characters from len and
         // drop out of count, so the remaining length is shared only among the others.
         if (comp.getDataType().equals("DT"))
         {
            len -= 8;
            count--;
         }
         else if (comp.getDataType().equals("TM"))
         {
            len -= 6;
            count--;
         }
         else if (comp.getDataType().equals("TS"))
         {
            len -= 14;
            count--;
         }
         else if (comp.getDataType().equals("TN"))
         {
            len -= 8;
            count--;
         }
         int scsize = comp.getSubCompList().size();
         // A component with subcomponents counts as its subcomponents: k of them add k-1 to count
         // and k-1 separators to len, while the component's own type was already checked above.
         if (scsize > 0)
         {
            count += scsize - 1;
            len -= scsize - 1;
         }
         for (int j = 0; j < scsize; j++)
         {
            SubComp scomp = (SubComp)comp.getSubCompList().get(j);
            if (scomp.getDataType().equals("DT"))
            {
               len -= 8;
               count--;
            }
            else if (scomp.getDataType().equals("TM"))
            {
               len -= 6;
               count--;
            }
            else if (scomp.getDataType().equals("TS"))
            {
               len -= 14;
               count--;
            }
            else if (scomp.getDataType().equals("TN"))
            {
               len -= 8;
               count--;
            }
         }
      }
      // Example: maxLength "60" with components CE, DT, ST and no subcomponents gives len 60-2-8 =
      // 50 and count 3-1 = 2, so 25; integer division drops remainders, and if every part is
      // fixed-width count reaches 0 and this throws ArithmeticException.
      return (len/count);
   }

   /**
    * Counts every component plus every subcomponent of each, so two components with three and zero
    * subcomponents give 5.
    */
   public int getChildCount()
   {
      int count = 0;
      count += compList.size();
      for (int i = 0; i < compList.size(); i++)
      {
         Comp comp = (Comp)compList.get(i);
         count += comp.getSubCompList().size();
      }
      return count;
   }

   /**
    * True as soon as any component has at least one subcomponent; false for an empty component
    * list.
    */
   public boolean hasGrandChild()
   {
      for (int i = 0; i < compList.size(); i++)
      {
         Comp comp = (Comp)compList.get(i);
         if (comp.getSubCompList().size() > 0)
            return true;
      }
      return false;
   }

   public Vector getCompList()
   {
      return compList;
   }

   public int getSiblingPos(Object o)
   {
      // Returns -1 when o is not among the components.
      return compList.indexOf(o);
   }
}
