/*
 * Parses an XML Schema that describes an IDoc into a tree of Segment and Element objects plus a
 * SchemaProp, by acting as its own SAX handler. The constructor runs the whole parse, reading
 * either a local file or a repository document; afterwards the getters return the results. Nesting
 * counters decide what each tag means: the first element level gives the title and the schema
 * properties, the second gives the IDoc type, and deeper levels give fields. A complexType opens a
 * segment, which goes on the cSegList stack. The last field seen (selement) is then filled in by
 * later restriction, maxLength, enumeration and documentation tags.
 */
package idoc;

import com.datajunction.repository.ICollection;
import com.datajunction.repository.IDocument;
import com.datajunction.repository.RepositoryException;
import com.datajunction.repository.RepositoryManager;

import common.SchemaProp;
import common.Tools;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedList;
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

class IDocXMLSchemaParser extends DefaultHandler {
	private final static String IDOC_NAME = "name";
	private final static String IDOC_ELEMENT = "element";
	private final static String IDOC_DOCUMENTATION = "documentation";
	private final static String IDOC_COMPLEXTYPE = "complexType";
	private final static String IDOC_SIMPLETYPE = "simpleType";
	private final static String IDOC_DATATYPE = "type";
	private final static String IDOC_FIXED = "fixed";
	private final static String IDOC_MINOCCURS = "minOccurs";
	private final static String IDOC_MAXOCCURS = "maxOccurs";
	private final static String IDOC_ATTRIBUTE = "attribute";
	private final static String IDOC_RESTRICTION = "restriction";
	private final static String IDOC_MAXLENGTH = "maxLength";
	private final static String IDOC_VALUE = "value";
	private final static String IDOC_BASE = "base";
	private final static String IDOC_USE = "use";
	private final static String IDCO_ENUMERATION = "enumeration";

	private final static byte ACTION_START_ELEMENT = 0;
	private final static byte ACTION_END_ELEMENT = 1;
	private final static byte ACTION_DOCUMENTATION = 2;
	private final static byte ACTION_START_COMPLEXTYPE = 3;
	private final static byte ACTION_END_COMPLEXTYPE = 4;
	private final static byte ACTION_START_SIMPLETYPE = 5;
	private final static byte ACTION_START_ATTRIBUTE = 6;

	/**
	 * The four counters give the current nesting depth of element, complexType, simpleType and
	 * attribute tags. startElement raises them and endElement lowers them, and every choice in
	 * action() reads them.
	 */
	private int elementLevel = 0;
	private int complexTypeLevel = 0;
	private int simpleTypeLevel = 0;
	private int attributeLevel = 0;

	/**
	 * Holds the text read since the most recent start tag, because startElement empties it; the
	 * documentation end tag reads it.
	 */
	private StringBuffer charvalue = new StringBuffer();
	private boolean isCharacters = false;
	private SchemaProp schemaprop;
	private String idocType = "IDOC"; // IDOC name

	/**
	 * selement is the field element most recently started, and ssegment is the segment most
	 * recently created. cSegList is a stack of open segments whose last entry is the innermost.
	 * elementList holds only the top-level segments.
	 */
	private Element selement;
	private Segment ssegment;
	private ElementValue evalue;
	private Vector elementList;
	private LinkedList cSegList;

	public IDocXMLSchemaParser(String f) {
		SAXParserFactory spf;
		SAXParser sp;

		schemaprop = new SchemaProp();
		cSegList = new LinkedList();

		elementList = new Vector();
		try {
			spf = SAXParserFactory.newInstance();
			spf.setValidating(false);
			// do not resolve external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sp = spf.newSAXParser();
			if (f.startsWith("xmldb:ref:///")) {
				byte[] content = getContent(f);
				if (content != null) {
					ByteArrayInputStream bis = new ByteArrayInputStream(content);
					sp.parse(new InputSource(bis), this);
				}
			} else {
				FileInputStream fis = new FileInputStream(f);
				sp.parse(new InputSource(fis), this);
			}

		} catch (ParserConfigurationException pce) {
			Object[] arguments = { pce.getMessage(), f };
			String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
			JOptionPane.showMessageDialog(null, result, "ParserConfigurationException in IDocXMLSchemaParser",
					JOptionPane.ERROR_MESSAGE);
		} catch (SAXParseException spe) {
			// The pattern receives the message, line, column and file in that order.
			Object[] arguments = { spe.getMessage(), new Integer(spe.getLineNumber()), new Integer(spe.getColumnNumber()),
					f };
			String result = MessageFormat.format(Tools.getResString("msg.error.line.col.in.file"), arguments);
			JOptionPane.showMessageDialog(null, result, "SAXParseException in IDocXMLSchemaParser",
					JOptionPane.ERROR_MESSAGE);
		} catch (SAXException se) {
			Object[] arguments = { se.getMessage(), f };
			String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
			JOptionPane.showMessageDialog(null, result, "SAXException in IDocXMLSchemaParser",
					JOptionPane.ERROR_MESSAGE);
		} catch (IOException ioe) {
			Object[] arguments = { ioe.getMessage(), f };
			String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
			JOptionPane.showMessageDialog(null, result, "IOException in IDocXMLSchemaParser", JOptionPane.ERROR_MESSAGE);
		}
	}

	private byte[] getContent(String f) {
		byte conbyte[] = null;
		int pos = f.lastIndexOf("/");
		if (pos <= 0)
			return null;

		String docname = f.substring(pos + 1);
		String path = f.substring(13, pos);

		try {
			RepositoryManager rmgr = new RepositoryManager();
			rmgr.setRepositoryType("FILESYSTEM");
			String conString = "Database=";

			conString += path;

			ICollection collection = rmgr.Connect(conString);
			IDocument doc = collection.getDocument(docname);
			conbyte = doc.getContent();
		} catch (RepositoryException re) {
			Object[] arguments = { re.getMessage() };
			String result = MessageFormat.format(Tools.getResString("msg.fail.conn.rep"), arguments);
			JOptionPane.showMessageDialog(null, result, "RepositoryException", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return conbyte;
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		charvalue.append(ch, start, length);
		isCharacters = true;
	}

	public void startElement(String uri, String localname, String name, Attributes attrs) throws SAXException {

		// The buffer is cleared on every start tag, so at a documentation end tag it holds only
		// that tag's own text.
		charvalue.delete(0, charvalue.length());

		// strip the xsd: namespace prefix
		if (name.startsWith("xsd:"))
			name = name.substring(4);

		if (IDOC_ELEMENT.equals(name)) {
			elementLevel++; // start new element

			// Level 1 is the schema's root element and level 2 is the IDoc element. Every deeper
			// element becomes a new Element, which action() later attaches to the open segment or
			// turns into a segment.
			if (elementLevel == 1)
				schemaprop.setTitle(attrs.getValue(IDOC_NAME));
			else if (elementLevel == 2) // idoc name
				idocType = attrs.getValue(IDOC_NAME);
			else {
				selement = new Element();

				selement.setName(attrs.getValue(IDOC_NAME));

				String val = attrs.getValue(IDOC_DATATYPE);

				if (val != null && val.startsWith("xsd:"))
					val = val.substring(4);

				selement.setDataType(val);
				selement.setFixed(attrs.getValue(IDOC_FIXED));
				selement.setMinOccurs(attrs.getValue(IDOC_MINOCCURS));
				selement.setMaxOccurs(attrs.getValue(IDOC_MAXOCCURS));

				// This rule depends on the last created segment, not the innermost open one: its
				// TABNAM and IDOCTYP fields get fixed lengths of 30 and 10.
				if (ssegment != null && ssegment.getName().equals("EDI_DC40")) {
					if (selement.getName().equals("TABNAM"))
						selement.setMaxLength("30");
					else if (selement.getName().equals("IDOCTYP"))
						selement.setMaxLength("10");
				}
			}

			action(ACTION_START_ELEMENT);
		} else if (IDOC_COMPLEXTYPE.equals(name)) {
			complexTypeLevel++;
			action(ACTION_START_COMPLEXTYPE);
		} else if (IDOC_SIMPLETYPE.equals(name)) {
			simpleTypeLevel++;
			action(ACTION_START_SIMPLETYPE);
		} else if (IDOC_ATTRIBUTE.equals(name)) {
			attributeLevel++;
			// An attribute's use value goes to the innermost open segment; attributes under the
			// first two element levels are ignored.
			if (elementLevel > 2 && cSegList.size() > 0) { // skip root element
				Segment seg = (Segment) cSegList.getLast();
				seg.setUse(attrs.getValue(IDOC_USE));
			}
		} else if (IDOC_RESTRICTION.equals(name)) {
			// Only the first simpleType level inside a segment field counts, and its base type
			// replaces the type attribute; the SEGMENT attribute's restriction is not a field's.
			if (simpleTypeLevel == 1 && complexTypeLevel > 2 && attributeLevel == 0) {
				String val = attrs.getValue(IDOC_BASE);
				if (val.startsWith("xsd:"))
					val = val.substring(4);
				selement.setDataType(val);
			}
		} else if (IDOC_MAXLENGTH.equals(name)) {
			// These tags are only read at the first simpleType depth. The enumeration value waits
			// in evalue until its documentation text arrives.
			if (simpleTypeLevel == 1)
				selement.setMaxLength(attrs.getValue(IDOC_VALUE));
		} else if (IDCO_ENUMERATION.equals(name)) {
			if (simpleTypeLevel == 1) {
				evalue = new ElementValue();
				evalue.setValue(attrs.getValue(IDOC_VALUE));
			}
		}
	}

	public void endElement(String uri, String localname, String name) throws SAXException {
		// strip the xsd: namespace prefix
		if (name.startsWith("xsd:"))
			name = name.substring(4);

		if (IDOC_ELEMENT.equals(name)) {
			elementLevel--;
			action(ACTION_END_ELEMENT);
		} else if (IDOC_DOCUMENTATION.equals(name)) {
			action(ACTION_DOCUMENTATION);
		} else if (IDOC_COMPLEXTYPE.equals(name)) {
			complexTypeLevel--;
			action(ACTION_END_COMPLEXTYPE);
		} else if (IDOC_SIMPLETYPE.equals(name)) {
			simpleTypeLevel--;
		} else if (IDOC_ATTRIBUTE.equals(name)) {
			attributeLevel--;
		}

		isCharacters = false;
	}

	/**
	 * These bodies are empty, and they replace DefaultHandler's fatalError, which throws its
	 * argument; so none of the three callbacks raises anything here.
	 */
	public void error(SAXParseException arg0) throws SAXException {
	}

	public void fatalError(SAXParseException arg0) throws SAXException {
	}

	public void warning(SAXParseException arg0) throws SAXException {
	}

	protected void action(byte what) {
		switch (what) {
		// The IDoc element's complexType is level 2 and a segment's is level 3. At level 3 the
		// segment joins elementList. Deeper down, its element was already added to the parent as
		// an Element, so that last entry is swapped for the segment, which copies selement's name,
		// annotation and occurrences.
		case ACTION_START_COMPLEXTYPE:
			// add all information to segment and element
			if (complexTypeLevel >= 3) {
				ssegment = new Segment();
				ssegment.copyElement(selement);
			}

			if (complexTypeLevel == 3) {
				elementList.add(ssegment);
				cSegList.add(ssegment);
			} else if (complexTypeLevel > 3) { // indent
				Segment seg = (Segment) cSegList.getLast();
				seg.removeElement();

				seg.addElement(ssegment); // segment name
				cSegList.add(ssegment);
			}

			break;

		case ACTION_END_COMPLEXTYPE:
			// The counter has already been decremented, so ending a level-3 complexType sees 2 and
			// pops its segment, while ending the IDoc's level-2 complexType sees 1 and pops
			// nothing.
			if (complexTypeLevel >= 2 && cSegList.size() > 0) { // skip root
																// element
				cSegList.removeLast();
			}
			break;

		case ACTION_START_ELEMENT:
			// Elements at level 4 and deeper are fields of the innermost open segment; level-3
			// elements are only added once their complexType makes them segments.
			if (elementLevel > 3 && cSegList.size() > 0) { // skip IDOC level
				Segment seg = (Segment) cSegList.getLast();
				seg.addElement(selement);
			}
			break;

		// Root documentation holds the '*'-separated properties. A field's documentation outside
		// any simpleType becomes its annotation, and documentation at simpleType depth 1 describes
		// the pending enumeration value, which is then added to the field.
		case ACTION_DOCUMENTATION:
			if (elementLevel == 1)
				tokeningSchemaProp(charvalue.toString());
			else if (elementLevel > 2 && simpleTypeLevel == 0) {
				selement.setAnnotation(charvalue);
			}

			if (simpleTypeLevel == 1) {
				evalue.setDesc(charvalue);
				selement.addValue(evalue);
			}

			break;
		case ACTION_END_ELEMENT:
			break;
		case ACTION_START_SIMPLETYPE:
			break;
		case ACTION_START_ATTRIBUTE:
			break;
		}
	}

	/**
	 * Splits on '*' in this fixed order: subject, author, trading partner, version (also the new
	 * version), creation date, last modified, industry type, description. An empty value keeps its
	 * place.
	 */
	private void tokeningSchemaProp(String s) {
		// The limit of -1 keeps trailing empty parts. "S*A" gives two parts, so only the subject
		// and author are set and the other properties keep their current values.
		String[] st = s.split("\\*", -1);

		if (st.length > 0)
			schemaprop.setSubject(st[0]);

		if (st.length > 1)
			schemaprop.setAuthorName(st[1]);

		if (st.length > 2)
			schemaprop.setTradingPartner(st[2]);

		if (st.length > 3) {
			schemaprop.setVersion(st[3]);
			schemaprop.setNewVersion(st[3]);
		}

		if (st.length > 4)
			schemaprop.setCreationDate(Tools.GMT2Local(st[4]));

		if (st.length > 5)
			schemaprop.setLastModified(Tools.GMT2Local(st[5]));

		if (st.length > 6)
			schemaprop.setIndustryType(st[6]);

		if (st.length > 7)
			schemaprop.setDescription(st[7]);
	}

	public String getIDocType() {
		return idocType;
	}

	public SchemaProp getSchemaProp() {
		return schemaprop;
	}

	public Vector getElementList() {
		return elementList;
	}
}
