/*
 * Holds one element value as four optional text fields (value, data mask, description and rule
 * flag), each kept as a char array, plus an integer operator. Every setter copies its String or
 * StringBuffer argument into a fresh array. Every getter turns the array back into a String and
 * gives a default while the field is still null. clone and copyTo make copies that share no arrays
 * with the source, and reset returns an instance to the state of a new one.
 */
package edi;

//handles basic information of a single value in a used element

public class ElementValue 
{
  private char[] value;
  private char[] datamask;
  private char[] description;
  private char[] isrule;
  /**
   * Starts at 0 and reset puts it back to 0; it changes only when setOperator gets text that
   * parses as an int.
   */
  private int operator = 0;

  // CONSTRUCTOR
  public ElementValue()
  {
  }


  /**
   * Builds a new instance and gives it its own copy of each non-null array, so later edits to
   * either object never show in the other; null fields stay null in the clone.
   */
  public Object clone()
  {
    ElementValue ev = new ElementValue();

    ev.operator = operator;

    if (value != null)
    {
      ev.value = new char[this.value.length];
      System.arraycopy(value, 0, ev.value, 0, value.length);
    }
    if (datamask != null)
    {
      ev.datamask = new char[this.datamask.length];
      System.arraycopy(datamask, 0, ev.datamask, 0, datamask.length);
    }
    if (description != null)
    {
      ev.description = new char[this.description.length];
      System.arraycopy(description, 0, ev.description, 0, description.length);
    }
    if (isrule != null)
    {
      ev.isrule = new char[this.isrule.length];
      System.arraycopy(isrule, 0, ev.isrule, 0, isrule.length);
    }

    return ev;
  }
  
  /**
   * Fills an existing instance instead of making one; a field that is null here leaves the
   * target's field as it was rather than clearing it.
   */
  public void copyTo(ElementValue ev)
  {
	  ev.operator = this.operator;

	    if (value != null)
	    {
	      ev.value = new char[this.value.length];
	      System.arraycopy(value, 0, ev.value, 0, value.length);
	    }
	    if (datamask != null)
	    {
	      ev.datamask = new char[this.datamask.length];
	      System.arraycopy(datamask, 0, ev.datamask, 0, datamask.length);
	    }
	    if (description != null)
	    {
	      ev.description = new char[this.description.length];
	      System.arraycopy(description, 0, ev.description, 0, description.length);
	    }
	    if (isrule != null)
	    {
	      ev.isrule = new char[this.isrule.length];
	      System.arraycopy(isrule, 0, ev.isrule, 0, isrule.length);
	    }
  }

  public void reset()
  {
    value = null;
    datamask = null;
    description = null;
    isrule = null;
    operator = 0;
  }

  public void setOperator(StringBuffer o)
  {
    // Text that is not an int, such as "" or "1a", is ignored and the previous operator is kept.
    try    { operator = Integer.parseInt(o.toString()); }
    catch (NumberFormatException e) { }
  }

  public void setOperator(String o)
  {
    try    { operator = Integer.parseInt(o); }
    catch (NumberFormatException e) { }
  }

  public int getOperator() { return this.operator; }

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
    if (this.value == null) return "";
    else return String.valueOf(this.value);
  }

  public void setDataMask(StringBuffer d)
  {
    datamask = new char[d.length()];
    d.getChars(0, d.length(), datamask, 0);

  }

  public void setDataMask(String d)
  {
    datamask = new char[d.length()];
    d.getChars(0, d.length(), datamask, 0);

  }

  public String getDataMask()
  {
    if (this.datamask == null) return "";
    else return String.valueOf(this.datamask);
  }


  public void setDesc(StringBuffer d)
  {
    description = new char[d.length()];
    d.getChars(0, d.length(), description, 0);

  }

  public void setDesc(String d)
  {
    description = new char[d.length()];
    d.getChars(0, d.length(), description, 0);

  }

  public String getDesc()
  {
    if (this.description == null) return "";
    else return String.valueOf(this.description);
  }


  public void setIsRule(StringBuffer r)
  {
    isrule = new char[r.length()];
    r.getChars(0, r.length(), isrule, 0);

  }

  public void setIsRule(String r)
  {
    isrule = new char[r.length()];
    r.getChars(0, r.length(), isrule, 0);

  }

  public String getIsRule()
  {
    // Unlike the other getters, an unset rule reads as "No" rather than as an empty string.
    if (this.isrule == null) return "No";
    else return String.valueOf(this.isrule);
  }


}
