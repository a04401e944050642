package xmldb;

/**
 * RepositoryXmlEnrty holds one repository entry of the xml file
 *
 */
public class RepositoryXmlEnrty
{
  private char[] name;
  private char[] type;
  private char[] port;
  private char[] location;
  private char[] server;
  private char MRU;

  /**
   * set entry name
   *
   * @param n string name
   */
  public void setName(String n)
  {
    if(n == null)
    {
      return;
    }
    name = new char[n.length()];
    n.getChars(0, n.length(), name, 0);
  }

  /**
   * get entry name
   *
   * @return @class String
   */
  public String getName()
  {
    if(name == null)
    {
      return "";
    }
    return String.valueOf(name);
  }

  /**
   * set entry type
   *
   * @param t string type
   */
  public void setType(String t)
  {
    if(t == null)
    {
      return;
    }
    type = new char[t.length()];
    t.getChars(0, t.length(), type, 0);
  }

  /**
   * get entry type
   *
   * @return @class String
   */
  public String getType()
  {
    if(type == null)
    {
      return "";
    }
    return String.valueOf(type);
  }

  /**
   * set entry server
   *
   * @param s string server
   */
  public void setServer(String s)
  {
    if(s == null)
    {
      return;
    }
    server = new char[s.length()];
    s.getChars(0, s.length(), server, 0);
  }

  /**
   * get entry server
   *
   * @return @class String
   */
  public String getServer()
  {
    if(server == null)
    {
      return "";
    }
    return String.valueOf(server);
  }

  /**
   * set entry port
   *
   * @param p string port
   */
  public void setPort(String p)
  {
    if(p == null)
    {
      return;
    }
    port = new char[p.length()];
    p.getChars(0, p.length(), port, 0);
  }

  /**
   * get entry port
   *
   * @return @class String
   */
  public String getPort()
  {
    if(port == null)
    {
      return "";
    }
    return String.valueOf(port);
  }

  /**
   * set entry location
   *
   * @param l string location
   */
  public void setLocation(String l)
  {
    if(l == null)
    {
      return;
    }
    location = new char[l.length()];
    l.getChars(0, l.length(), location, 0);
  }

  /**
   * get entry location
   *
   * @return @class String
   */
  public String getLocation()
  {
    if(location == null)
    {
      return "";
    }
    return String.valueOf(location);
  }

  /**
   * set entry most recently used flag
   *
   * @param m char flag, '1' if most recently used
   */
  public void setMRU(char m)
  {
    MRU = m;
  }

  /**
   * get entry most recently used flag
   *
   * @return @class char
   */
  public char getMRU()
  {
    return MRU;
  }
}
