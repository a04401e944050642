package edi;

/**
 * Code value together with its name
 */
class Code implements Cloneable {
  private char data_collection[];
  private char description_collection[];

  /**
   * Default constructor
   */
  public Code() {
  }

  /**
   * Clone code object
   */
  public Object clone() {
    // The clone gets its own char arrays, so changing either object later never affects the other.
    Code code = new Code();

    // A part that was never set stays null in the clone, and its getter then returns "" just like
    // the original's.
    if (data_collection != null) {
      code.data_collection = new char[data_collection.length];
      System.arraycopy(data_collection, 0, code.data_collection, 0, data_collection.length);
    }
    if (description_collection != null) {
      code.description_collection = new char[description_collection.length];
      System.arraycopy(description_collection, 0, code.description_collection, 0, description_collection.length);
    }

    return code;
  }

  /**
   * Set value part of code object
   */
  public void setValue(StringBuffer b) {
    // Copies the buffer's current characters, so later edits to the buffer do not change this
    // code.
    data_collection = new char[ b.length() ];
    b.getChars(0, b.length(), data_collection, 0);
  }

  /**
   * Set value part of code object
   */
  public void setValue(String v) {
    data_collection = new char[v.length()];
    v.getChars(0, v.length(), data_collection, 0);
  }

  /**
   * Return the value part of code object
   */
  public String getValue() {
    // A value that was never set reads as an empty string, never null.
    if (data_collection == null)
      return "";
    return String.valueOf(data_collection);
  }

  /**
   * Set Name part of code object
   */
  public void setName(StringBuffer b) {
    description_collection = new char[ b.length() ];
    b.getChars(0, b.length(), description_collection, 0);
  }

  /**
   * Set name part of code object
   */
  public void setName(String n) {
    description_collection = new char[n.length()];
    n.getChars(0, n.length(), description_collection, 0);
  }

  /**
   * Return name part of code object
   */
  public String getName() {
    if (description_collection == null)
      return "";
    return String.valueOf(description_collection);
  }
}
