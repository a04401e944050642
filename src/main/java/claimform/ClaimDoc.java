/*
 * Holds a claim document's identifying text fields as character arrays, together with its Header,
 * Detail and Trailer parts. Each text setter accepts either a String or a StringBuffer. The
 * getters turn the arrays back into strings and substitute a default for any field that was never
 * set.
 */
package claimform;

public class ClaimDoc 
{
  private char[] ID;
  private char[] name;
  private char[] groupID;
  private char[] standard;
  private char[] version;
  /**
   * Start as fresh instances, so the getters return non-null parts until a setter replaces them.
   */
  private Header header = new Header();
  private  Detail detail = new Detail();
  private  Trailer trailer = new Trailer();

  public ClaimDoc(){}
  /**
   * Gives the same text as getID.
   */
  public String toString()
  {
    if(ID == null)
       return "?";

    return String.valueOf(ID);
  }

  public void setID(StringBuffer id)
  {
    // Copies the characters into a new array, so later edits to the passed buffer do not change
    // the stored ID.
    ID = new char[id.length()];
    id.getChars(0,id.length(),ID,0);
  }

  public void setID(String id) {
    ID = new char[id.length()];
    id.getChars(0,id.length(),ID,0);
  }

  public String getID()
  {  
    // An unset ID reads as "?", while an unset group ID, name or standard reads as an empty
    // string.
    if(ID == null)
      return "?";
    else
      return String.valueOf(ID);
  }

  public void setGroupID(StringBuffer i)
  {
    groupID = new char[i.length()];
    i.getChars(0,i.length(),groupID,0);
  }

  public void setGroupID(String i)
  {
    groupID = new char[i.length()];
    i.getChars(0,i.length(),groupID,0);
  }

  public String getGroupID() {
    if(groupID == null)
     return "";
    else
      return String.valueOf(groupID);
  }

  public void setName(StringBuffer n) {
    name = new char[n.length()];
    n.getChars(0,n.length(),name,0);
  }

  public void setName(String n) {
    name = new char[n.length()];
    n.getChars(0,n.length(),name,0);
  }

  public String getName() {
    if(name == null)
      return "";
    else
      return String.valueOf(name);
  }

  public void setStandard(StringBuffer st)
  {
    standard = new char[st.length()];
    st.getChars(0,st.length(),standard,0);
  }
  public void setStandard(String st)
  {
    standard = new char[st.length()];
    st.getChars(0,st.length(),standard,0);
  }
  public String getStandard() {
    if(standard == null)
       return "";
    else
       return String.valueOf(standard);
  }

  public void setVersion(StringBuffer v) {
    version = new char[v.length()];
    v.getChars(0,v.length(),version,0);
  }
  public void setVersion(String v) {
    version = new char[v.length()];
    v.getChars(0,v.length(),version,0);
  }
  public String getVersion()
  {
    // An unset version reads as "1.0".
    if(version == null)
      return "1.0";
    else
      return String.valueOf(version);
  }

  public void setHeader(Header h) {
       header = h;
  }

  public Header getHeader() {
       return header;
  }

  public void setDetail(Detail d) {
       detail = d;
  }

  public Detail getDetail() {
       return detail;
  }

  public void setTrailer(Trailer t) {
       trailer = t;
  }

  public Trailer getTrailer()
  {
       return trailer;
  }
}
