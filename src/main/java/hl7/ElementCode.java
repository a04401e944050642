/*
 * Holds a type, table and name, each copied into a private char array by its String or
 * StringBuffer setter, and a Vector of codes kept in insertion order. Getters return "" for any
 * value never set. getElementCodeList returns the stored Vector itself, so callers that edit it
 * change this object.
 */
package hl7;

import java.util.Vector;

class ElementCode
{
   private char[] type, table, name;
   private Vector codeList = new Vector();
   public ElementCode()
   {
   }

   public void setType(StringBuffer t)
   {
      type = new char[t.length()];
      t.getChars(0, t.length(), type, 0);
   }

   public void setType(String t)
   {
      type = new char[t.length()];
      t.getChars(0, t.length(), type, 0);
   }

   public String getType()
   {
      if (type == null)
         return "";
      else
         return String.valueOf(type);
   }

   public void setTable(StringBuffer t)
   {
      table = new char[t.length()];
      t.getChars(0, t.length(), table, 0);
   }

   public void setTable(String t)
   {
      table = new char[t.length()];
      t.getChars(0, t.length(), table, 0);
   }

   public String getTable()
   {
      if (table == null)
         return "";
      else
         return String.valueOf(table);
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

   public void addCode(Object o)
   {
      codeList.add(o);
   }

   public void removeCode(int index)
   {
      // Removes by position and shifts later codes down one; an index outside 0 to size-1 throws
      // ArrayIndexOutOfBoundsException.
      codeList.remove(index);
   }

   public Vector getElementCodeList()
   {
      return codeList;
   }
}
