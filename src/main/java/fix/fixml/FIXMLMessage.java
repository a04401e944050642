/*
 * Pairs a FIXML version string, "4.3" unless set, with a root Element. toString shows the
 * element's name, so an element must be set first; copyValue passes only the version to msg.
 */
package fix.fixml;

public class FIXMLMessage
{
	private String version="4.3";
	Element element;

	public String toString()
	{
		return element.getName();}
	public void copyValue(FIXMLMessage msg)
	{
		if(msg==null) return;
		msg.version = version;
	}
	public FIXMLMessage()
	{
		}
	public void setVersion(StringBuffer value)
	{
		version = value.toString();
	}
	public void setVersion(String value)
	{
		version = value;
			}	public String getVersion()
	{
		return version;
		}
	public void setElement( Element value )
	{
		element = value;
			}
	public Element getElement()
	{
		return element;
		}
}
