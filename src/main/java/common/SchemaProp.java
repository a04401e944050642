/*
 * Holds a schema document's metadata properties, each stored as a private char array. Setters copy
 * text into a fresh array, and getters build a new String from it. A null array means the property
 * is unset, and getters then substitute a default: an empty string for text properties, "1.0" for
 * both version properties, and the current time for the two dates. There are two version
 * properties, the current version and the new version. Their setters store "1.0" for any text that
 * Float.parseFloat rejects. The String setters ignore null and keep the previous value. clone
 * returns a deep copy.
 */
package common;

public class SchemaProp
{
  /**
   * All arrays start null, meaning unset, except authorname, which the constructor fills.
   */
  private char title[], subject[], authorname[], tradingpartner[], version[],
      newversion[], creationdate[], lastmodified[], industrytype[],
      schemadocfile[], desc[];

  public SchemaProp()
  {
    // Every new instance, including each clone, starts with the organization name from License as
    // its author.
    setAuthorName(License.getOrganization());
  }

  public Object clone()
  {
    // Starts from a fresh instance, so a source with no author name yields a clone whose author is
    // the organization name rather than unset. All other properties stay null unless copied.
    SchemaProp schemaprop = new SchemaProp();
    if(title != null)
    {
      // Each set property is copied into a new array, so the clone and the source share no arrays.
      schemaprop.title = new char[title.length];
      System.arraycopy(title, 0, schemaprop.title, 0, title.length);
    }
    if(subject != null)
    {
      schemaprop.subject = new char[subject.length];
      System.arraycopy(subject, 0, schemaprop.subject, 0, subject.length);
    }
    if(authorname != null)
    {
      schemaprop.authorname = new char[authorname.length];
      System.arraycopy(authorname, 0, schemaprop.authorname, 0, authorname.length);
    }
    if(tradingpartner != null)
    {
      schemaprop.tradingpartner = new char[tradingpartner.length];
      System.arraycopy(tradingpartner, 0, schemaprop.tradingpartner, 0, tradingpartner.length);
    }
    if(version != null)
    {
      schemaprop.version = new char[version.length];
      System.arraycopy(version, 0, schemaprop.version, 0, version.length);
    }
    if(newversion != null)
    {
      schemaprop.newversion = new char[newversion.length];
      System.arraycopy(newversion, 0, schemaprop.newversion, 0, newversion.length);
    }
    if(creationdate != null)
    {
      schemaprop.creationdate = new char[creationdate.length];
      System.arraycopy(creationdate, 0, schemaprop.creationdate, 0, creationdate.length);
    }
    if(lastmodified != null)
    {
      schemaprop.lastmodified = new char[lastmodified.length];
      System.arraycopy(lastmodified, 0, schemaprop.lastmodified, 0, lastmodified.length);
    }
    if(industrytype != null)
    {
      schemaprop.industrytype = new char[industrytype.length];
      System.arraycopy(industrytype, 0, schemaprop.industrytype, 0, industrytype.length);
    }
    if(schemadocfile != null)
    {
      schemaprop.schemadocfile = new char[schemadocfile.length];
      System.arraycopy(schemadocfile, 0, schemaprop.schemadocfile, 0, schemadocfile.length);
    }
    if(desc != null)
    {
      schemaprop.desc = new char[desc.length];
      System.arraycopy(desc, 0, schemaprop.desc, 0, desc.length);
    }
    return schemaprop;
  }

  /**
   * If title is unspecified - empty string is returned
   */
  public void setTitle(StringBuffer t)
  {
    // Copies the buffer's current contents. Later changes to the buffer do not affect the stored
    // title.
    title = new char[t.length()];
    t.getChars(0,t.length(),title,0);
  }
  public void setTitle(String t)
  {
    // A null argument leaves the previous title in place. An empty string stores a zero-length
    // array, which getTitle also returns as "".
    if(null == t)
      return;
    title = new char[t.length()];
    t.getChars(0,t.length(),title,0);
  }
  public String getTitle()
  {
    if(null == title)
      return "";
    return String.valueOf(title);
  }

  /**
   * If subject is unspecified - empty string is returned
   */
  public void setSubject(StringBuffer s)
  {
    subject = new char[s.length()];
    s.getChars(0,s.length(),subject,0);
  }
  public void setSubject(String s)
  {
    if(null == s)
      return;
    subject = new char[s.length()];
    s.getChars(0,s.length(),subject,0);
  }
  public String getSubject()
  {
    if(null == subject)
      return "";
    return String.valueOf(subject);
  }

  /**
   * If AuthorName is unspecified - empty string is returned
   */
  public void setAuthorName(StringBuffer a)
  {
    authorname = new char[a.length()];
    a.getChars(0,a.length(),authorname,0);
  }
  public void setAuthorName(String a)
  {
    if(null == a)
      return;
    authorname = new char[a.length()];
    a.getChars(0,a.length(),authorname,0);
  }
  public String getAuthorName()
  {
    if(null == authorname)
      return "";
    return String.valueOf(authorname);
  }

  /**
   * If TradingPartner is unspecified - empty string is returned
   */
  public void setTradingPartner(StringBuffer t)
  {
    tradingpartner = new char[t.length()];
    t.getChars(0,t.length(),tradingpartner,0);
  }
  public void setTradingPartner(String t)
  {
    if(null == t)
      return;
    tradingpartner = new char[t.length()];
    t.getChars(0,t.length(),tradingpartner,0);
  }
  public String getTradingPartner()
  {
    if(null == tradingpartner)
      return "";
    return String.valueOf(tradingpartner);
  }

  /**
   * If version invalid - 1.0 is saved.
   * If v is null - nothing is saved.
   */
  public void setVersion(StringBuffer v)
  {
    if(v == null) return;
    try
    {
      // Only whether parsing succeeds matters. Float accepts forms such as "2", "2.5" and "1e3".
      Float.parseFloat(v.toString());
    }
    catch(NumberFormatException e)
    {
      // Rewrites the caller's own buffer to "1.0", so the caller sees the replacement too.
      v.delete(0,v.length());
      v.append("1.0");
    }
    version = new char[v.length()];
    v.getChars(0,v.length(),version,0);
  }
  /**
   * If version invalid - 1.0 is saved.
   * If v is null - nothing is saved.
   */
  public void setVersion(String v)
  {
    if(v == null) return;
    try
    {
      Float.parseFloat(v);
    }
    catch(NumberFormatException e)
    {
      // Only the local copy is replaced. The caller's String is unchanged.
      v = "1.0";
    }
    version = new char[v.length()];
    v.getChars(0,v.length(),version,0);
  }
  /**
   * If version is unspecified - 1.0 is returned
   */
  public String getVersion()
  {
    if(null == version)
      return "1.0";
    return String.valueOf(version);
  }
  /**
   * If version is unspecified - 1.0 is returned
   * Otherwise, the number after . will be 0 (1.1 -> 1.0).
   */
  public String getSaveAsVersion()
  {
    if(null == version)
      return "1.0";
    // Splits on literal dots, e.g. "2.7" gives ["2","7"] and then "2.0", and "3" gives "3.0".
    // Trailing empty pieces are dropped, so text made only of dots yields no pieces.
    String version_array[] = String.valueOf(version).split("\\.");
    if(version_array.length == 0)
      return "1.0";
    else
      return version_array[0]+".0";
  }

  /**
   * If version invalid - 1.0 is saved.
   * If v is null - nothing is saved.
   */
  public void setNewVersion(StringBuffer v)
  {
    if(v == null) return;
    try
    {
      Float.parseFloat(v.toString());
    }
    catch(NumberFormatException e)
    {
      // As in setVersion, the caller's buffer itself is reset to "1.0" on invalid input.
      v.delete(0,v.length());
      v.append("1.0");
    }
    newversion = new char[v.length()];
    v.getChars(0,v.length(),newversion,0);
  }
  /**
   * If version invalid - 1.0 is saved.
   * If v is null - nothing is saved.
   */
  public void setNewVersion(String v)
  {
    if(v == null) return;
    try
    {
      Float.parseFloat(v);
    }
    catch(NumberFormatException e)
    {
      // The rejected text is replaced locally only. The caller's String is unchanged.
      v = "1.0";
    }
    newversion = new char[v.length()];
    v.getChars(0,v.length(),newversion,0);
  }
  /**
   * If version is unspecified - 1.0 is returned
   */
  public String getNewVersion()
  {
    if(null == newversion)
      return "1.0";
    return String.valueOf(newversion);
  }

  /**
   * If creation date is unspecified - the current time is returned
   */
  public void setCreationDate(StringBuffer c)
  {
    creationdate = new char[c.length()];
    c.getChars(0,c.length(),creationdate,0);
  }
  public void setCreationDate(String c)
  {
    if(null == c)
      return;
    creationdate = new char[c.length()];
    c.getChars(0,c.length(),creationdate,0);
  }
  public String getCreationDate()
  {
    // The current time is computed on each call and never stored, so two calls can differ until a
    // date is set.
    if(null == creationdate)
      return Tools.getCurTime();
    return String.valueOf(creationdate);
  }

  /**
   * If last modified date is unspecified - the current time is returned
   */
  public void setLastModified(StringBuffer l)
  {
    lastmodified = new char[l.length()];
    l.getChars(0,l.length(),lastmodified,0);
  }
  public void setLastModified(String l)
  {
    if(null == l)
      return;
    lastmodified = new char[l.length()];
    l.getChars(0,l.length(),lastmodified,0);
  }
  public String getLastModified()
  {
    // Same as getCreationDate: the time is recomputed on each call while the value is unset.
    if(null == lastmodified)
      return Tools.getCurTime();
    return String.valueOf(lastmodified);
  }

  /**
   * If industrytype is unspecified - empty string is returned
   */
  public void setIndustryType(StringBuffer i)
  {
    industrytype = new char[i.length()];
    i.getChars(0,i.length(),industrytype,0);
  }
  public void setIndustryType(String i)
  {
    if(null == i)
      return;
    industrytype = new char[i.length()];
    i.getChars(0,i.length(),industrytype,0);
  }
  public String getIndustryType()
  {
    if(null == industrytype)
      return "";
    return String.valueOf(industrytype);
  }

  /**
   * If schemadocfile is unspecified - empty string is returned
   */
  public void setSchemaDocFile(StringBuffer s)
  {
    schemadocfile = new char[s.length()];
    s.getChars(0,s.length(),schemadocfile,0);
  }
  public void setSchemaDocFile(String s)
  {
    if(null == s)
      return;
    // Set here only. SaveSpecDlg shows this value but never writes it back.
    schemadocfile = new char[s.length()];
    s.getChars(0,s.length(),schemadocfile,0);
  }
  public String getSchemaDocFile()
  {
    if(null == schemadocfile)
      return "";
    return String.valueOf(schemadocfile);
  }

  /**
   * If desc is unspecified - empty string is returned
   */
  public void setDescription(StringBuffer d)
  {
    desc = new char[d.length()];
    d.getChars(0,d.length(),desc,0);
  }
  public void setDescription(String d)
  {
    if(null == d)
      return;
    // Receives descField's text from SaveSpecDlg.doOK. As with the other String setters, null is
    // ignored.
    desc = new char[d.length()];
    d.getChars(0,d.length(),desc,0);
  }
  public String getDescription()
  {
    if(null == desc)
      return "";
    return String.valueOf(desc);
  }
}
