package xmldb;

import common.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The <code>RepositoryXmlParser </code> role to parse the xml file
 *  
 */
public class RepositoryXmlParser extends DefaultHandler
{
	/**
	 * SAX handler that turns each repository element's attributes into a RepositoryXmlEnrty, and
	 * writes the list back out as XML.
	 */
	private static final String DJREPOSITORIES = "djrepositories";
	private static final String REPOSITORY = "repository";
	private static final String NAME = "name";
	private static final String TYPE = "type";
	private static final String SERVER = "server";
	private static final String LOCATION = "location";
	private static final String PORT = "port";
	private static final String MRU = "MRU";

	private StringBuffer charvalue = new StringBuffer();
	private boolean isCharacters = false;

	private RepositoryXmlEnrty entry;
	private Vector entryList = new Vector();
	private String workspace;
	private String filename;

	/**
	 * parameter constructor
	 * 
	 * @param f
	 *            string filename
	 * @param s
	 *            string workspace directory
	 */
	public RepositoryXmlParser(String f, String s)
	{
		// workspace must be set before reParse, because startElement uses it to expand relative
		// locations.
		workspace = s;
		filename = f;
		reParse(f);
	}

	/**
	 * setWorkspace sets the workspace directory that relative locations are expanded against.
	 * 
	 * @param s
	 *            string workspace directory
	 */
	public void setWorkspace(String s)
	{
		workspace = s;
	}

	/**
	 * reParse reads the repository entries from the xml file.
	 * 
	 * @param f
	 *            string filename
	 */
	public void reParse(String f)
	{
		// The list is emptied in place, so a Vector handed out by getRepositoryEntryList or set
		// through setRepositoryEntryList is emptied too. A missing file leaves it empty.
		entryList.clear();

		File file = new File(f);
		if (!file.exists())
		{
			return;
		}

		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setValidating(false);
			// External general and parameter entities are turned off, so the parser does not fetch
			// resources the document refers to.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = spf.newSAXParser();
			FileInputStream sf = new FileInputStream(f);
			parser.parse(new InputSource(sf), this);
		}
		catch (ParserConfigurationException e)
		{
			Object[] arguments =
			{ e.getMessage(), f };
			String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
			JOptionPane.showMessageDialog(null, result, "ParserConfigurationException in RepositoryXmlParser",
					JOptionPane.ERROR_MESSAGE);
		}
		catch (SAXParseException e)
		{
			// This must stay ahead of the SAXException catch because it is a subclass; otherwise
			// the line and column would not be reported.
			Object[] arguments =
			{ e.getMessage(), new Integer(e.getLineNumber()), new Integer(e.getColumnNumber()), f };
			String result = MessageFormat.format(Tools.getResString("msg.error.line.col.in.file"), arguments);
			JOptionPane.showMessageDialog(null, result, "SAXParseException in RepositoryXmlParser",
					JOptionPane.ERROR_MESSAGE);
		}
		catch (SAXException e)
		{
			Object[] arguments =
			{ e.getMessage(), f };
			String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
			JOptionPane.showMessageDialog(null, result, "SAXException in RepositoryXmlParser",
					JOptionPane.ERROR_MESSAGE);
		}
		catch (IOException e)
		{
			Object[] arguments =
			{ e.getMessage(), f };
			String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
			JOptionPane.showMessageDialog(null, result, "IOException in RepositoryXmlParser",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		charvalue.append(ch, start, length);
		isCharacters = true;
	}

	@Override
	public void startElement(String uri, String localname, String name, Attributes attributes) throws SAXException
	{
		// Character data is collected per element, so the buffer starts fresh at each opening tag.
		charvalue.delete(0, charvalue.length());

		if (REPOSITORY.equals(name)) //for content
		{
			entry = new RepositoryXmlEnrty();

			entry.setName(attributes.getValue(NAME));
			entry.setType(attributes.getValue(TYPE));
			entry.setServer(attributes.getValue(SERVER));
			entry.setPort(attributes.getValue(PORT));
			String location = attributes.getValue(LOCATION);
			// The location attribute must be present, or startElement throws. For example,
			// workspace "C:\ws" and location "./repo" give "C:/ws/repo".
			if (location.startsWith("."))
			{
				String temp = workspace;
				temp = temp.replace(File.separatorChar, '/'); //change the dos path to linux path
				temp += location.substring(1);
				location = temp;
			}
			entry.setLocation(location);
			// The MRU attribute must be present and non-empty; only its first character is kept.
			entry.setMRU(attributes.getValue(MRU).charAt(0));
		}
	}

	@Override
	public void endElement(String uri, String localname, String name) throws SAXException
	{
		if (REPOSITORY.equals(name))
		{
			// The entry is added at the closing tag; a self-closing repository element fires both
			// start and end.
			entryList.add(entry);
		}

		isCharacters = false;
	}

	//parse errors are ignored
	@Override
	public void error(SAXParseException e) throws SAXException
	{

	}

	//parse errors are ignored
	@Override
	public void fatalError(SAXParseException e) throws SAXException
	{

	}

	//parse warnings are ignored
	@Override
	public void warning(SAXParseException e) throws SAXException
	{

	}

	/**
	 * getRepositoryEntryList gets all the repositoryentry and return a list.
	 * 
	 * @return @class Vector
	 */
	public Vector getRepositoryEntryList()
	{
		return entryList;
	}

	/**
	 * getRepositoryData gets the repository property from the xml file. (for the swing JTable)
	 * 
	 * @return @class Object
	 */
	public Object[][] getRepositoryData()
	{
		// Column order is name, location, type, port, server, which differs from the attribute
		// order in the written file.
		Object[][] data = new Object[entryList.size()][5];

		for (int i = 0; i < entryList.size(); i++)
		{
			RepositoryXmlEnrty entry = (RepositoryXmlEnrty) entryList.get(i);
			data[i][0] = entry.getName();
			data[i][1] = entry.getLocation();
			data[i][2] = entry.getType();
			data[i][3] = entry.getPort();
			data[i][4] = entry.getServer();
		}
		return data;
	}

	/**
	 * setRepositoryEntryList sets the entrylist.
	 * 
	 * @param entries
	 *            @class Vector
	 */
	public void setRepositoryEntryList(Vector entries)
	{
		entryList = entries;
	}

	/**
	 * setMRU set the most recently used repository entry
	 * 
	 * @param pos
	 *            int position for setting
	 */
	public void setMRU(int pos)
	{
		// Sets pos to '1' and all others to '0'; a pos outside the list leaves every entry at '0'.
		for (int i = 0; i < entryList.size(); i++)
		{
			RepositoryXmlEnrty entry = (RepositoryXmlEnrty) entryList.get(i);
			if (i == pos)
			{
				entry.setMRU('1');
			}
			else
			{
				entry.setMRU('0');
			}
		}
	}

	/**
	 * getMRU gets the entry which is most recently used
	 * 
	 * @return position @class int
	 */
	public int getMRU()
	{
		// Returns the first entry flagged '1', or -1 if none is.
		for (int i = 0; i < entryList.size(); i++)
		{
			RepositoryXmlEnrty entry = (RepositoryXmlEnrty) entryList.get(i);
			if (entry.getMRU() == '1')
			{
				return i;
			}
		}
		return -1;
	}

	public void createRepositoryXmlFile()
	{
		// Writes to the file name given to the constructor.
		createRepositoryXmlFile(filename);
	}

	/**
	 * createRepositoryXmlFile output the xml file to the special workspace directory
	 * 
	 * @param filename
	 *            string repository.xml
	 */
	public void createRepositoryXmlFile(String filename)
	{
		StringBuffer xmlbuf = new StringBuffer();

		xmlbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		xmlbuf.append("<djrepositories>\n");
		for (int i = 0; i < entryList.size(); i++)
		{
			RepositoryXmlEnrty xmlentry = (RepositoryXmlEnrty) entryList.get(i);
			// Values are escaped because they sit inside double-quoted attributes.
			xmlbuf.append("<repository name=\"" + escapeXml(xmlentry.getName()) + "\" type=\"");
			xmlbuf.append(escapeXml(xmlentry.getType()) + "\" server=\"");
			xmlbuf.append(escapeXml(xmlentry.getServer()) + "\" port=\"");
			xmlbuf.append(escapeXml(xmlentry.getPort()) + "\" location=\"");
			xmlbuf.append(escapeXml(xmlentry.getLocation()) + "\" MRU=\"");
			xmlbuf.append(xmlentry.getMRU() + "\"/>\n");
		}
		xmlbuf.append("</djrepositories>\n");

		try
		{
			File file = new File(filename);
			File space = new File(workspace);
			// mkdir creates only the last directory of workspace, so its parent must already
			// exist.
			if (!space.exists())
			{
				space.mkdir();
			}
			FileOutputStream output = new FileOutputStream(file);
			output.write(xmlbuf.toString().getBytes("UTF-8"));
			output.close();
		}
		catch (FileNotFoundException e)
		{
			Object[] arguments =
			{ filename };
			String result = MessageFormat.format(Tools.getResString("msg.fail.open.file"), arguments);
			JOptionPane.showMessageDialog(null, result, Tools.getResString("msg.file.error"), JOptionPane.ERROR_MESSAGE);
		}
		catch (IOException e)
		{
			Object[] arguments =
			{ filename };
			String result = MessageFormat.format(Tools.getResString("msg.fail.write.file"), arguments);
			JOptionPane.showMessageDialog(null, result, Tools.getResString("msg.file.error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	//escapes the characters that would break a quoted attribute value
	private static String escapeXml(String s)
	{
		// Works one character at a time, so the order of the cases does not matter. For example,
		// a"b&c becomes a&quot;b&amp;c. s must be non-null; the entry getters never return null.
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&':
					buf.append("&amp;");
					break;
				case '<':
					buf.append("&lt;");
					break;
				case '>':
					buf.append("&gt;");
					break;
				case '"':
					buf.append("&quot;");
					break;
				default:
					buf.append(c);
			}
		}
		return buf.toString();
	}
}
