package fix.fixml;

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
import java.util.Hashtable;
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
 * SAX handler that builds the Element, Sequence, Choice and Attribute model from an XML Schema. It
 * keeps every element name in eleTable so that a declaration and its refs share one Element
 * object. It also serves as the editing back end for the tree view.
 */
public class FIXMLParser extends DefaultHandler {

	private static final String FIX_TITLE = "Title";

	private static final String FIX_SUBJECT = "Subject";

	private static final String FIX_AUTHORNAME = "AuthorName";

	private static final String FIX_TPARTNER = "TradingPartner";

	private static final String FIX_VERSION = "Version";

	private static final String FIX_CDATE = "CreationDate";

	private static final String FIX_LDATE = "LastModified";

	private static final String FIX_ITYPE = "IndustryType";

	private static final String FIXML = "FIXML";

	private static final String FIXMLMESSAGE = "FIXMLMessage";

	private static final String BASE = "base";

	private static final String FIXED = "fixed";

	private static final String MAXOCCURS = "maxOccurs";

	private static final String MINOCCURS = "minOccurs";

	private static final String NAME = "name";

	private static final String REF = "ref";

	private static final String TYPE = "type";

	private static final String USE = "use";

	private static final String VALUE = "value";

	private static final String XS_ATTRIBUTE = "xs:attribute";

	private static final String XS_CHOICE = "xs:choice";

	private static final String XS_COMPLEXTYPE = "xs:complexType";

	private static final String XS_DOCUMENTATION = "xs:documentation";

	private static final String XS_ELEMENT = "xs:element";

	private static final String XS_ENUMERATION = "xs:enumeration";

	private static final String XS_EXTENSION = "xs:extension";

	private static final String XS_RESTRICTION = "xs:restriction";

	private static final String XS_SEQUENCE = "xs:sequence";

	private static final String XS_SIMPLECONTENT = "xs:simpleContent";

	private static final String XS_SIMPLETYPE = "xs:simpleType";

	private static final byte ACTION_DOCUMENTATION = 0;

	private boolean elementflag = false;

	private boolean sequenceflag = false;

	private boolean choiceflag = false;

	private boolean attributeflag = false;

	private boolean scontentflag = false;

	private boolean choiceInner = false;

	private StringBuffer charvalue = new StringBuffer();

	private boolean isCharacters = false;

	private SchemaProp schemaProp;

	private FIXMLMessage xmlmessage;

	private Sequence sequence;

	private Choice choice;

	private Choice messages;

	private Element element;

	private Attribute attribute;

	private Hashtable eleTable;

	public FIXMLParser(String fileName) {
		xmlmessage = new FIXMLMessage();
		schemaProp = new SchemaProp();
		this.eleTable = new Hashtable();

		// Parse failures are shown in a dialog and not rethrown, so the object is still built with
		// whatever was read before the error.
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setValidating(false);
			// Do not resolve external entities or DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Parse the input
			SAXParser parser = spf.newSAXParser();

			// The prefix is 13 characters long, which is the offset getContent uses to cut out the
			// repository path.
			if (fileName.startsWith("xmldb:ref:///")) {
				byte[] content = this.getContent(fileName);
				if (content != null) {
					ByteArrayInputStream stream = new ByteArrayInputStream(
							content);
					parser.parse(new InputSource(stream), this);
				}
			} else {
				FileInputStream stream = new FileInputStream(fileName);
				parser.parse(new InputSource(stream), this);
			}

		} catch (ParserConfigurationException e) {
			Object[] arguments = { e.getMessage(), fileName };
			String result = MessageFormat.format(Tools
					.getResString("msg.error.in.file"), arguments);
			JOptionPane.showMessageDialog(null, result,
					"ParserConfigurationException in FIXMLParser",
					JOptionPane.ERROR_MESSAGE);
		} catch (SAXParseException e) {
			Object[] arguments = { e.getMessage(),
					new Integer(e.getLineNumber()),
					new Integer(e.getColumnNumber()), fileName };
			String result = MessageFormat.format(Tools
					.getResString("msg.error.line.col.in.file"), arguments);
			JOptionPane.showMessageDialog(null, result,
					"SAXParseException in FIXMLParser",
					JOptionPane.ERROR_MESSAGE);
		} catch (SAXException e) {
			Object[] arguments = { e.getMessage(), fileName };
			String result = MessageFormat.format(Tools
					.getResString("msg.error.in.file"), arguments);
			JOptionPane.showMessageDialog(null, result,
					"SAXException in FIXMLParser", JOptionPane.ERROR_MESSAGE);
		} catch (IOException e) {
			Object[] arguments = { e.getMessage(), fileName };
			String result = MessageFormat.format(Tools
					.getResString("msg.error.in.file"), arguments);
			JOptionPane.showMessageDialog(null, result,
					"IOException in FIXMLParser", JOptionPane.ERROR_MESSAGE);
		}
	}

	private byte[] getContent(final String fileName) {
		byte[] content = null;
		int pos = fileName.lastIndexOf("/");
		if (pos <= 0)
			return null;
		String docname = fileName.substring(pos + 1);
		String path = fileName.substring(13, pos);

		try {
			RepositoryManager rm = new RepositoryManager();
			rm.setRepositoryType("FILESYSTEM");
			String conString = "Database=";
			conString += path;
			ICollection coll = rm.Connect(conString);
			IDocument idoc = coll.getDocument(docname);
			content = idoc.getContent();
		} catch (RepositoryException e) {
			Object[] arguments = { e.getMessage() };
			String result = MessageFormat.format(Tools
					.getResString("msg.fail.conn.rep"), arguments);
			JOptionPane.showMessageDialog(null, result, "RepositoryException",
					JOptionPane.ERROR_MESSAGE);
		}
		return content;
	}

	/**
	 * Builds a blank message: a FIXMLMessage element whose sequence holds Header and
	 * ApplicationMessage. All three are registered in eleTable with one reference each, the same
	 * as a parsed declaration would give.
	 */
	public FIXMLParser(final FIXMLMessage message) {
		this.xmlmessage = message;
		this.eleTable = new Hashtable();
		schemaProp = new SchemaProp();
		this.element = new Element();
		element.setName("FIXMLMessage");
		this.eleTable.put("FIXMLMessage", element);
		element.increaseRef();
		this.xmlmessage.setElement(element);

		this.sequence = new Sequence();
		element.setSequence(sequence);

		this.element = new Element();
		element.setName("Header");
		this.eleTable.put("Header", element);
		element.increaseRef();
		this.sequence.addElement(element);

		this.element = new Element();
		element.setName("ApplicationMessage");
		this.eleTable.put("ApplicationMessage", element);
		element.increaseRef();
		this.sequence.addElement(element);
	}

	/**
	 * SAX may deliver one text node in several calls, so the pieces are appended rather than
	 * replaced.
	 */
	public void characters(char ch[], int start, int length)
			throws SAXException {
		this.charvalue.append(ch, start, length);
		this.isCharacters = true;
	}

	/**
	 * Receive notification of the start of an element. Element Tag must start
	 * with "xs" if the element is defined in XML Schema namespace
	 */
	public void startElement(String uri, String localname, String name,
			Attributes attributes) throws SAXException {
		// Text is kept per element; clearing it here stops text from the previous element running
		// into this one.
		this.charvalue.delete(0, this.charvalue.length());
		if (XS_ATTRIBUTE.equals(name)) {
			this.attributeflag = true;
			this.getAttAttributeValue(attributes);
			if ("FIXVersion".equals(this.attribute.getName()))
				this.xmlmessage.setVersion(this.attribute.getFixed());
		} else if (XS_CHOICE.equals(name)) {
			this.choiceflag = true;
			this.choiceInner = true;
			this.choice = new Choice();
		} else if (XS_COMPLEXTYPE.equals(name)) {
		} else if (XS_SIMPLECONTENT.equals(name)) {
			this.scontentflag = true;
		} else if (XS_EXTENSION.equals(name)) {
			// The base type of a simpleContent extension goes to the element most recently named
			// by an xs:element.
			if (this.scontentflag)
				this.element.setType(attributes.getValue(BASE));
		} else if (XS_ELEMENT.equals(name)) {
			this.elementflag = true;
			this.getEleAttributeValue(attributes);
		} else if (XS_ENUMERATION.equals(name)) {
			// Enumeration values are kept only inside an xs:attribute; those under other
			// restrictions are dropped.
			if ((this.attributeflag) && (this.attribute != null))
				this.attribute.addEnum(attributes.getValue(VALUE));
		} else if (XS_SEQUENCE.equals(name)) {
			this.sequenceflag = true;
			this.choiceInner = false;
			// A fresh sequence is attached to the current element only when its end tag is
			// reached.
			this.sequence = new Sequence();
		} else if (XS_RESTRICTION.equals(name)) {
			if (this.attributeflag) {
				this.attribute.setType(attributes.getValue(BASE));
			}
		}
	}

	/**
	 * Receive notification of the end of an element. Element Tag must start
	 * with "xs" if the element is defined in XML Schema namespace
	 */
	public void endElement(String uri, String localname, String name)
			throws SAXException {
		if (XS_ATTRIBUTE.equals(name)) {
			this.attributeflag = false;
			// The attribute belongs to the element most recently named by an xs:element, not to
			// any enclosing ref.
			this.element.addAttribute(this.attribute);
		} else if (XS_CHOICE.equals(name)) {
			this.choiceflag = false;
			if (this.element != null)
				this.element.setChoice(this.choice);
			// The choice under ApplicationMessage is remembered as the message list returned by
			// getMessageList.
			if (this.element != null
					&& this.element.getName().equals("ApplicationMessage")) {
				this.messages = this.choice;
			}
		} else if (XS_COMPLEXTYPE.equals(name)) {
		} else if (XS_DOCUMENTATION.equals(name)) {
			action(ACTION_DOCUMENTATION);
		} else if (XS_SIMPLECONTENT.equals(name)) {
			this.scontentflag = false;
		} else if (XS_EXTENSION.equals(name)) {
		} else if (XS_ELEMENT.equals(name)) {
			this.elementflag = false;
		} else if (XS_SEQUENCE.equals(name)) {
			this.sequenceflag = false;
			if (this.element != null)
				this.element.setSequence(this.sequence);
		} else if (XS_ENUMERATION.equals(name)) {
		}
		this.isCharacters = false;
	}

	/**
	 * Used to perform specific actions when a certain event occurs. *
	 */
	protected void action(byte id) {
		switch (id) {
		case ACTION_DOCUMENTATION:
			// the collected documentation text holds the schema properties
			// separated by "*"
			tokeningSchemaProp(this.charvalue.toString());
			break;
		}
	}

	/**
	 * Broadcast a recoverable error, we do not need to provide the
	 * implementation for it in this application.
	 */
	public void error(SAXParseException e) throws SAXException {
	}

	/**
	 * Broadcast a non-recoverable error, we do not need to provide the
	 * implementation for it in this application.
	 */
	public void fatalError(SAXParseException e) throws SAXException {
	}

	/**
	 * Broadcast a warning, we do not need to provide the implementation for it
	 * in this application.
	 */
	public void warning(SAXParseException e) throws SAXException {
	}

	/**
	 * Parse the attribute tag to get the attribute properties
	 */
	private void getAttAttributeValue(final Attributes attributes) {
		this.attribute = new Attribute();

		if (attributes.getValue(NAME) != null) {
			this.attribute.setName(attributes.getValue(NAME));
		}
		if (attributes.getValue(TYPE) != null) {
			this.attribute.setType(attributes.getValue(TYPE));
		}
		if (attributes.getValue(FIXED) != null) {
			this.attribute.setFixed(attributes.getValue(FIXED));
		}
		if (attributes.getValue(USE) != null) {
			this.attribute.setUse(attributes.getValue(USE));
		}
	}

	/**
	 * Parse the element tag to get the element properties
	 */
	private void getEleAttributeValue(final Attributes attributes) {
		Object obj;
		/*
		 * An element with a name reuses the element already registered under
		 * that name in the hashtable, or registers a new one, and increases
		 * its reference number
		 */
		if (attributes.getValue(NAME) != null) {
			// Looking the name up first lets a declaration reuse an Element that an earlier ref
			// already created, so both resolve to one object.
			String key = attributes.getValue(NAME);
			obj = this.eleTable.get(key);
			if (obj != null)
				this.element = (Element) obj;
			else {
				this.element = new Element();
				this.eleTable.put(key, this.element);
			}
			this.element.setName(key);
			// The reference count grows for name declarations here and for each ref below.
			this.element.increaseRef();
			if (key.equals(FIXMLMESSAGE))
				this.xmlmessage.setElement(this.element);
		}

		/*
		 * If the reference does not exist, a new element is created and
		 * registered. The referenced element is added to the current sequence
		 * or choice and gets its minoccurs and maxoccurs
		 */
		if (attributes.getValue(REF) != null) {
			String key = attributes.getValue(REF);
			obj = this.eleTable.get(key);
			Element ele = null;
			if (obj == null) {
				ele = new Element();
				this.eleTable.put(key, ele);
			} else
				ele = (Element) obj;
			ele.setName(key);
			ele.increaseRef();
			// When both flags are set, a ref goes into whichever of the two was opened last.
			if (this.sequenceflag && !(this.choiceflag && this.choiceInner))
				this.sequence.addElement(ele);
			else if (this.choiceflag) {
				this.choice.addElement(ele);
			}

			// Occurrence limits are stored on the shared Element, so the last ref read sets them
			// for every place it is used.
			if (attributes.getValue(MINOCCURS) != null) {
				ele.setMinOccurs(attributes.getValue(MINOCCURS));
			}

			if (attributes.getValue(MAXOCCURS) != null) {
				ele.setMaxOccurs(attributes.getValue(MAXOCCURS));
			}
		}
	}

	/**
	 * To set the property value of the node
	 */
	public void setNodeValue(final Object node, final int index,
			final String value) {
		// here we need to figure out the specific type of the object and call
		// different setxxx
		if (node instanceof FIXMLMessage) {
			FIXMLMessage msg = (FIXMLMessage) node;
			if (index == 0) {
				msg.setVersion(value);
			}
		} else if (node instanceof Element) {
			Element ele = (Element) node;
			if (index == 0) {
				ele.setName(value);
			} else if (index == 1) {
				ele.setType(value);
			} else if (index == 2) {
				ele.setMinOccurs(value);
			} else if (index == 3) {
				ele.setMaxOccurs(value);
			}
		} else if (node instanceof Attribute) {
			Attribute att = (Attribute) node;
			if (index == 0) {
				att.setName(value);
			} else if (index == 1) {
				att.setType(value);
			} else if (index == 2) {
				att.setFixed(value);
			} else if (index == 3) {
				att.setUse(value);
			} else if (index == 4) {
				att.setEnumValue(value);
			}
		}
	}

	/**
	 * Picks the shortest run of "?" not yet used as a key, e.g. "???" when "?" and "??" exist, and
	 * registers it. The reference count is not increased.
	 */
	public Element getNewElement() {
		Element ele = new Element();
		StringBuffer buf = new StringBuffer();
		buf.append("?");
		while (true) {
			String key = buf + "";
			if (!this.eleTable.containsKey(key)) {
				ele.setName(key);
				this.eleTable.put(key, ele);
				break;
			} else
				buf.append("?");
		}
		return ele;
	}

	/*
	 * Add a child to a parent when mouse right click on a node and newChild is
	 * selected
	 */
	public void addNode(final Object parent, final Object sibling,
			final Object child) {
		if (parent instanceof Element) {
			Element ele = (Element) parent;
			if (child instanceof Choice)
				ele.setChoice((Choice) child);
			else if (child instanceof Sequence)
				ele.setSequence((Sequence) child);
			else if (child instanceof Attribute) {
				if (sibling == null)
					ele.insertAttribute(0, (Attribute) child);
				else {
					ele.insertAttribute(ele.getSiblingPos(sibling) + 1,
							(Attribute) child);
				}
			}
		} else if (parent instanceof Sequence) {
			Sequence seq = (Sequence) parent;
			if (sibling == null)
				seq.insertElement(0, child);
			else {
				seq.insertElement(seq.getSiblingPos(sibling) + 1, child);
			}
		} else if (parent instanceof Choice) {
			Choice choice = (Choice) parent;
			if (sibling == null)
				choice.insertElement(0, child);
			else {
				choice.insertElement(choice.getSiblingPos(sibling) + 1, child);
			}
		}
	}

	/**
	 * Below operation have covered when the node is removed 1. Remove the
	 * element from eletable. Attribute are not in hashtable 2. Remove the
	 * sequence/choice 3. Set sequence/choice to null 4. Remove the child
	 * sequence/choice or element in the sequence/choice 5. Remove the child
	 * element in the child sequence/choice 6. decrease the reference number in
	 * eletable
	 */
	public void removeNode(final Object parent, final Object child) {
		Element ele;
		if (parent instanceof Element) {
			ele = (Element) parent;
			// The attribute is not in the eleTable
			if (child instanceof Attribute)
				ele.removeAttribute(child);
			else if (child instanceof Sequence) {
				Sequence seq = (Sequence) child;
				// References held inside the removed group are released before it is detached,
				// including those nested further down.
				decElementListRef(seq.getSeqList());
				seq = null;
				ele.setSequence(null);
			} else if (child instanceof Choice) {
				Choice choice = (Choice) child;
				decElementListRef(choice.getChoiceList());
				choice = null;
				ele.setChoice(null);
			}
		} else if (parent instanceof Sequence) {
			Sequence seq = (Sequence) parent;
			ele = (Element) child;
			this.decElementRef(ele);
			seq.removeElement(ele);
			ele = null;
		} else if (parent instanceof Choice) {
			Choice choice = (Choice) parent;
			ele = (Element) child;
			this.decElementRef(ele);
			choice.removeElement(ele);
			ele = null;
		}
	}

	/*
	 * decrease the reference number of all the element in a list
	 */
	private void decElementListRef(Vector list) {
		for (int i = 0; i < list.size(); i++) {
			Element ele = (Element) list.get(i);
			this.decElementRef(ele);
		}
	}

	/*
	 * decrease the reference number of a signle element
	 */
	private void decElementRef(Element ele) {
		if (ele.getSequence() != null) {
			Sequence seq = ele.getSequence();
			decElementListRef(seq.getSeqList());
		} else if (ele.getChoice() != null) {
			Choice choice = ele.getChoice();
			decElementListRef(choice.getChoiceList());
		}
		ele.decreaseRef();
		if (ele.getRefNum() == 0)
			this.eleTable.remove(ele.getName());
	}

	/**
	 * Check if the eletable contains the a element name when change the name
	 * value in the table
	 */
	public boolean containsEleName(final Element ele, final String value) {
		if (ele.getName().equals(value))
			return false;
		else if (!this.eleTable.containsKey(value)) {
			// need to change the key for the ele
			this.eleTable.put(value, ele);
			this.eleTable.remove(ele.getName());
			return false;
		} else
			return true;
	}

	/**
	 * Get the property value of the node
	 */
	public Object[][] getNodeValues(final Object node) {
		Object[][] data = (Object[][]) null;
		if (node instanceof FIXMLMessage) {
			data = this.getDocProps();
		} else if (node instanceof Sequence) {
			data = new Object[1][2];
			data[0][0] = Tools.getResString("schema.tag.seq");
			data[0][1] = Tools.getResString("schema.tag.seq.list");
		} else if (node instanceof Choice) {
			data = new Object[1][2];
			data[0][0] = Tools.getResString("schema.tag.choice");
			data[0][1] = Tools.getResString("schema.tag.choice.list");
		} else if (node instanceof Element) {
			Element ele = (Element) node;
			data = new Object[4][2];
			data[0][0] = Tools.getResString("schema.tag.name");
			data[1][0] = Tools.getResString("schema.tag.datatype");
			data[2][0] = Tools.getResString("schema.tag.minoccurs");
			data[3][0] = Tools.getResString("schema.tag.maxoccurs");
			data[0][1] = ele.getName();
			data[1][1] = ele.getType();
			data[2][1] = ele.getMinOccurs();
			data[3][1] = ele.getMaxOccurs();
		} else if (node instanceof Attribute) {
			Attribute att = (Attribute) node;
			data = new Object[5][2];
			data[0][0] = Tools.getResString("schema.tag.name");
			data[1][0] = Tools.getResString("schema.tag.datatype");
			data[2][0] = Tools.getResString("schema.tag.fixed");
			data[3][0] = Tools.getResString("schema.tag.use");
			data[4][0] = Tools.getResString("schema.tag.values");
			data[0][1] = att.getName();
			data[1][1] = att.getType();
			data[2][1] = att.getFixed();
			data[3][1] = att.getUse();
			data[4][1] = att.getEnumValue();
		}
		return data;
	}

	/*
	 * The symbol between the content is "*"; an empty value keeps its place
	 */
	private void tokeningSchemaProp(String values) {
		String[] tokens = values.split("\\*", -1);

		if (tokens.length > 0) {
			this.schemaProp.setSubject(tokens[0]);
		}

		if (tokens.length > 1) {
			this.schemaProp.setAuthorName(tokens[1]);
		}

		if (tokens.length > 2) {
			this.schemaProp.setTradingPartner(tokens[2]);
		}

		if (tokens.length > 3) {
			// One token sets both the version and the new version.
			this.schemaProp.setVersion(tokens[3]);
			this.schemaProp.setNewVersion(tokens[3]);
		}

		if (tokens.length > 4) {
			this.schemaProp.setCreationDate(Tools.GMT2Local(tokens[4]));
		}

		if (tokens.length > 5) {
			this.schemaProp.setLastModified(Tools.GMT2Local(tokens[5]));
		}

		if (tokens.length > 6) {
			this.schemaProp.setIndustryType(tokens[6]);
		}

		if (tokens.length > 7) {
			this.schemaProp.setDescription(tokens[7]);
		}
	}

	/**
	 * Return the message list in the base ele
	 */
	public Vector getMessageList() {
		// messages is set only when a choice closes under ApplicationMessage.
		return this.messages.getChoiceList();
	}

	/**
	 * Return the messages
	 */
	public FIXMLMessage getMessages() {
		return this.xmlmessage;
	}

	/**
	 * Reset the messages
	 */
	public void setMessages(FIXMLMessage msg) {
		this.xmlmessage = msg;
	}

	/**
	 * Return the hashtable contains all element
	 */
	public Hashtable getEleTable() {
		return this.eleTable;
	}

	public void setEleTable(Hashtable etable) {
		this.eleTable = etable;
	}

	public SchemaProp getSchemaProp() {
		return this.schemaProp;
	}

	/**
	 * Return the document properties
	 */
	public Object[][] getDocProps() {
		Object[][] data = new Object[1][2];
		data[0][0] = " Version";
		data[0][1] = this.xmlmessage.getVersion();
		return data;
	}
}
