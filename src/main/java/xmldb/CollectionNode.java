/*
 * Pairs an ICollection with a display name, copied into a char array, that toString returns.
 */
package xmldb;

import com.datajunction.repository.ICollection;

/**
* Each ICollection node maps ICollection instance and its name. 
*/

public class CollectionNode
{
	private char[] name;
	private ICollection col;

	/**
	 * n must be non-null, since its length is read before copying.
	 */
	public CollectionNode(ICollection col, String n)
	{
		this.col = col;
		name = new char[n.length()];
		n.getChars(0, n.length(), name, 0);
	}

	@Override
	public String toString()
	{
		if (name == null)
			return "";
		else
			return String.valueOf(name);
	}

	public ICollection getCollection()
	{
		return col;
	}
}
