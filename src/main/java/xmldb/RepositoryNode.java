/*
 * Pairs a repository collection with a name copied into a char array; toString returns that name,
 * which the tree shows as the node label.
 */
package xmldb;

import com.datajunction.repository.ICollection;

public class RepositoryNode
{
  private ICollection col;
  private char[] name;

  public RepositoryNode(ICollection col, String n)
  {
    this.col = col;
    name = new char[n.length()];
    n.getChars(0, n.length(), name, 0);
  }

  //for the repository name in JTree render
  @Override
  public String toString()
  {
    if(name == null)
    {
      return "";
    }
    else
    {
      return String.valueOf(name);
    }
  }

  public ICollection getCollection()
  {
    return col;
  }
}
