/*
 * Builds an in-memory library of HL7 field definitions by SAX-parsing an XML file, then serves
 * that library to table and tree views. The constructor runs the whole parse, so the object is
 * filled once construction returns; after an error it holds only the fields completed before the
 * failure. startElement tracks how deeply Field, Component and SubComponent elements are nested
 * and sets flags saying which kind is innermost. endElement uses those flags to route each leaf
 * element's text to action, which fills the current Field, Comp or SubComp and links finished
 * objects upward into fldList. The remaining public methods read, edit, insert into and remove
 * from that shared list and its children.
 */
package hl7;

import common.Tools;

import java.io.FileInputStream;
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

public class FieldParser extends DefaultHandler
{

  /**
   * Element names are matched against the qualified name SAX passes to startElement and
   * endElement.
   */
  private static final String HL7_FIELD = "Field";

  private static final String HL7_COMP = "Component";

  private static final String HL7_SUBCOMP = "SubComponent";

  private static final String HL7_ID = "ID";

  private static final String HL7_NAME = "Name";

  private static final String HL7_POSITION = "Position";

  private static final String HL7_OPTIONALITY = "Optionality";

  private static final String HL7_DATATYPE = "DataType";

  private static final String HL7_MAXLEN = "MaxLength";

  private static final String HL7_SEQ = "Sequence";

  private static final String HL7_VALUE = "Value";

  private static final String HL7_REP = "Repeat";

  /**
   * Action codes for action: field codes run 0 to 9, component codes 10 to 15 and subcomponent
   * codes 20 to 25, and each must stay distinct because action switches on them.
   */
  private static final byte FLD_START = 0;

  private static final byte FLD_ID = 1;

  private static final byte FLD_NAME = 2;

  private static final byte FLD_POS = 3;

  private static final byte FLD_OPT = 4;

  private static final byte FLD_DATATYPE = 5;

  private static final byte FLD_MAXLEN = 6;

  private static final byte FLD_VALUE = 7;

  private static final byte FLD_REP = 8;

  private static final byte FLD_END = 9;

  private static final byte COMP_START = 10;

  private static final byte COMP_DATATYPE = 11;

  private static final byte COMP_SEQUENCE = 12;

  private static final byte COMP_NAME = 13;

  private static final byte COMP_VALUE = 14;

  private static final byte COMP_END = 15;

  private static final byte SUBCOMP_START = 20;

  private static final byte SUBCOMP_DATATYPE = 21;

  private static final byte SUBCOMP_SEQUENCE = 22;

  private static final byte SUBCOMP_NAME = 23;

  private static final byte SUBCOMP_VALUE = 24;

  private static final byte SUBCOMP_END = 25;

  /**
   * Current nesting depth of Field elements, raised at each start tag and lowered at each end tag;
   * the component and subcomponent depths below work the same way.
   */
  private byte fieldLevel = 0;

  private byte compLevel = 0;

  private byte subcompLevel = 0;

  /**
   * True when a field is open but no component or subcomponent is, so the field is the innermost
   * container; all three flags are recomputed at every start tag.
   */
  private boolean fldflag = false;

  private boolean compflag = false;

  private boolean subcompflag = false;

  /**
   * Text of the current element: cleared at each start tag and appended by characters, so at an
   * end tag it holds the text collected since the last start tag.
   */
  private StringBuffer charvalue = new StringBuffer();

  /**
   * Objects under construction; a finished Comp is attached to the current field and a finished
   * SubComp to the current comp when their end tags arrive.
   */
  private Field field;

  private Comp comp;

  private SubComp subcomp;

  /**
   * Parsed fields in document order; also the root list that the tree-editing methods modify.
   */
  private Vector fldList = new Vector();

  /**
   * This is the primary constructor
   * 
   * @param f xml file
   */
  public FieldParser(String f)
  {
    // Any failure during setup or parsing is shown in a modal error dialog and swallowed, so the
    // caller always gets an instance.
    try
    {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setValidating(false);
      // do not resolve external entities or load external DTDs
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser parser = spf.newSAXParser();
      FileInputStream sf = new FileInputStream(f);
      parser.parse(new InputSource(sf), this);
    }
    catch (ParserConfigurationException e)
    {
      Object[] arguments =
      {e.getMessage(), f};
      String result = MessageFormat.format(Tools.getResString("msg.error.in.file"),
          arguments);
      JOptionPane.showMessageDialog(null, result,
          "ParserConfigurationException in FieldParser", JOptionPane.ERROR_MESSAGE);
    }
    catch (SAXParseException e)
    {
      // SAXParseException is caught before SAXException because it is a subclass; it adds line and
      // column numbers to the message arguments.
      Object[] arguments =
      {e.getMessage(), new Integer(e.getLineNumber()), new Integer(e.getColumnNumber()), f};
      String result = MessageFormat.format(Tools.getResString("msg.error.line.col.in.file"),
          arguments);
      JOptionPane.showMessageDialog(null, result, "SAXParseException in FieldParser",
          JOptionPane.ERROR_MESSAGE);
    }
    catch (SAXException e)
    {
      Object[] arguments =
      {e.getMessage(), f};
      String result = MessageFormat.format(Tools.getResString("msg.error.in.file"),
          arguments);
      JOptionPane.showMessageDialog(null, result, "SAXException in FieldParser", JOptionPane.ERROR_MESSAGE);
    }
    catch (IOException e)
    {
      Object[] arguments =
      {e.getMessage(), f};
      String result = MessageFormat.format(Tools.getResString("msg.error.in.file"),
          arguments);
      JOptionPane.showMessageDialog(null, result, "IOException in FieldParser", JOptionPane.ERROR_MESSAGE);
    }
  }

  public void characters(char[] ch, int start, int length) throws SAXException
  {
    // SAX may deliver one element's text in several chunks, so each chunk is appended rather than
    // assigned.
    charvalue.append(ch, start, length);
  }

  public void startElement(String uri, String localname, String name, Attributes attributes)
      throws SAXException
  {
    // Clearing on every start tag gives each leaf element an empty buffer and drops whitespace
    // seen before it.
    charvalue.delete(0, charvalue.length());
    if (HL7_FIELD.equals(name))
    {
      fieldLevel++;
      action(FLD_START);
    }
    else if (HL7_COMP.equals(name))
    {
      compLevel++;
      action(COMP_START);
    }
    else if (HL7_SUBCOMP.equals(name))
    {
      subcompLevel++;
      action(SUBCOMP_START);
    }

    // Example: inside <Field><Component> the depths are 1, 1, 0, so only compflag is true and a
    // following Name end tag sets the component's name.
    if (fieldLevel > 0 && compLevel == 0 && subcompLevel == 0)
    {
      fldflag = true;
    }
    else
    {
      fldflag = false;
    }

    if (fieldLevel > 0 && compLevel > 0 && subcompLevel == 0)
    {
      compflag = true;
    }
    else
    {
      compflag = false;
    }

    if (fieldLevel > 0 && compLevel > 0 && subcompLevel > 0)
    {
      subcompflag = true;
    }
    else
    {
      subcompflag = false;
    }
  }

  public void endElement(String uri, String localname, String name) throws SAXException
  {
    // Container end tags lower the depth and then fire the END action; the flags are not
    // recomputed here and keep the values set at the last start tag.
    if (HL7_FIELD.equals(name))
    {
      fieldLevel--;
      action(FLD_END);
    }
    else if (HL7_COMP.equals(name))
    {
      compLevel--;
      action(COMP_END);
    }
    else if (HL7_SUBCOMP.equals(name))
    {
      subcompLevel--;
      action(SUBCOMP_END);
    }
    else if (HL7_ID.equals(name))
    {
      // ID, Repeat, Position, Optionality and MaxLength are recorded only at field level; the same
      // tags inside a component are ignored.
      if (fldflag)
      {
        action(FLD_ID);
      }
    }
    else if (HL7_NAME.equals(name))
    {
      if (fldflag)
      {
        action(FLD_NAME);
      }
      else if (compflag)
      {
        action(COMP_NAME);
      }
      else if (subcompflag)
      {
        action(SUBCOMP_NAME);
      }
    }
    else if (HL7_VALUE.equals(name))
    {
      if (fldflag)
      {
        action(FLD_VALUE);
      }
      else if (compflag)
      {
        action(COMP_VALUE);
      }
      else if (subcompflag)
      {
        action(SUBCOMP_VALUE);
      }
    }
    else if (HL7_DATATYPE.equals(name))
    {
      if (fldflag)
      {
        action(FLD_DATATYPE);
      }
      else if (compflag)
      {
        action(COMP_DATATYPE);
      }
      else if (subcompflag)
      {
        action(SUBCOMP_DATATYPE);
      }
    }
    else if (HL7_REP.equals(name))
    {
      if (fldflag)
      {
        action(FLD_REP);
      }
    }
    else if (HL7_SEQ.equals(name))
    {
      // Sequence is recorded only for components and subcomponents, never for a field.
      if (compflag)
      {
        action(COMP_SEQUENCE);
      }
      else if (subcompflag)
      {
        action(SUBCOMP_SEQUENCE);
      }
    }
    else if (HL7_POSITION.equals(name))
    {
      if (fldflag)
      {
        action(FLD_POS);
      }
    }
    else if (HL7_OPTIONALITY.equals(name))
    {
      if (fldflag)
      {
        action(FLD_OPT);
      }
    }
    else if (HL7_MAXLEN.equals(name))
    {
      if (fldflag)
      {
        action(FLD_MAXLEN);
      }
    }
  }

  /**
   * The recoverable-error and warning callbacks do nothing, so those conditions are never shown to
   * the user.
   */
  public void error(SAXParseException e) throws SAXException
  {
  }

  public void fatalError(SAXParseException e) throws SAXException
  {
  }

  public void warning(SAXParseException e) throws SAXException
  {
  }

  /**
   * START codes allocate a fresh object, value codes pass the text buffer to a setter, and END
   * codes attach the finished object to its parent: a field to fldList, a comp to the current
   * field, a subcomp to the current comp.
   */
  protected void action(byte ID)
  {
    switch (ID)
    {
      case FLD_START:
        field = new Field();
        break;
      case FLD_ID:
        field.setID(charvalue);
        break;
      case FLD_NAME:
        field.setName(charvalue);
        break;
      case FLD_POS:
        field.setPosition(charvalue);
        break;
      case FLD_OPT:
        field.setOptionality(charvalue);
        break;
      case FLD_DATATYPE:
        field.setDataType(charvalue);
        break;
      case FLD_MAXLEN:
        field.setMaxLength(charvalue);
        break;
      case FLD_VALUE:
        field.setValue(charvalue);
        break;
      case FLD_REP:
        field.setRepetition(charvalue);
        break;
      case FLD_END:
        fldList.add(field);
        break;
      case COMP_START:
        comp = new Comp();
        break;
      case COMP_DATATYPE:
        comp.setDataType(charvalue);
        break;
      case COMP_SEQUENCE:
        comp.setSeq(charvalue);
        break;
      case COMP_NAME:
        comp.setName(charvalue);
        break;
      case COMP_VALUE:
        comp.setValue(charvalue);
        break;
      case COMP_END:
        field.addComp(comp);
        break;
      case SUBCOMP_START:
        subcomp = new SubComp();
        break;
      case SUBCOMP_DATATYPE:
        subcomp.setDataType(charvalue);
        break;
      case SUBCOMP_SEQUENCE:
        subcomp.setSeq(charvalue);
        break;
      case SUBCOMP_NAME:
        subcomp.setName(charvalue);
        break;
      case SUBCOMP_VALUE:
        subcomp.setValue(charvalue);
        break;
      case SUBCOMP_END:
        comp.addSubComp(subcomp);
        break;
    }
  }

  /**
   * Builds one row per parsed field: a 1-based line number, the field ID and the name, so
   * colLength must be at least 3; for two fields the result is {{1, id0, name0}, {2, id1, name1}}.
   */
  public Object[][] getLibFldData(int colLength)
  {
    Object[][] data = null;
    Field fld = null;
    data = new Object[fldList.size()][colLength];
    for (int i = 0; i < fldList.size(); i++)
    {
      fld = (Field) fldList.get(i);
      data[i][0] = new Integer(i + 1);
      data[i][1] = fld.getID();
      data[i][2] = fld.getName();
    }
    return data;
  }

  /**
   * Flattens one field for the detail grid: row 0 holds the field's ID, name, data type and
   * maximum length, and each component row is followed directly by its subcomponents' rows, with
   * the fourth column blank; colLength must be at least 4 and index a valid position in fldList.
   */
  public Object[][] getLibFldDetlData(int colLength, int index)
  {

    Object[][] data = null;
    Comp comp = null;
    SubComp scomp = null;
    Field fld = (Field) fldList.get(index);
    // The row count is the field's getChildCount plus one header row. Example: components C1
    // (subcomponents S1, S2) and C2 fill rows 0 to 4 as field, C1, S1, S2, C2, with idx walking
    // them in that order.
    data = new Object[fld.getChildCount() + 1][colLength];
    data[0][0] = fld.getID();
    data[0][1] = fld.getName();
    data[0][2] = fld.getDataType();
    data[0][3] = fld.getMaxLength();
    int idx = 1;
    for (int i = 0; i < fld.getCompList().size(); i++)
    {
      comp = (Comp) fld.getCompList().get(i);
      data[idx][0] = comp.getSeq();
      data[idx][1] = comp.getName();
      data[idx][2] = comp.getDataType();
      data[idx][3] = "";
      idx++;
      for (int j = 0; j < comp.getSubCompList().size(); j++)
      {
        scomp = (SubComp) comp.getSubCompList().get(j);
        data[idx][0] = scomp.getSeq();
        data[idx][1] = scomp.getName();
        data[idx][2] = scomp.getDataType();
        data[idx][3] = "";
        idx++;
      }
    }

    return data;
  }
  
  /**
   * Returns label/value pairs for a tree node's property table: a String node stands for the root
   * and yields one row, Field yields 7 rows, Comp and SubComp yield 3 each, and any other type
   * gives null.
   */
  public Object[][] getNodeValues(Object node)
  {
    Object[][] data = null;
    if (node instanceof String)
    {
      data = new Object[1][2];
      data[0][0] = Tools.getResString("schema.tag.std").toUpperCase();
      data[0][1] = "HL7";
    }
    else if (node instanceof Field)
    {
      Field field = (Field) node;
      data = new Object[7][2];
      // Row order matches the index codes setNodeValue accepts for a Field, 0 for the ID through 6
      // for the repetition, so an edit in row n writes back through index n.
      data[0][0] = Tools.getResString("schema.tag.item").toUpperCase();
      data[1][0] = Tools.getResString("schema.tag.name").toUpperCase();
      data[2][0] = Tools.getResString("schema.tag.dt").toUpperCase();
      data[3][0] = Tools.getResString("schema.tag.seq2").toUpperCase();
      data[4][0] = Tools.getResString("schema.tag.opt").toUpperCase();
      data[5][0] = Tools.getResString("schema.tag.len2").toUpperCase();
      data[6][0] = " REPEAT";

      data[0][1] = field.getID();
      data[1][1] = field.getName();
      data[2][1] = field.getDataType();
      data[3][1] = field.getPosition();
      data[4][1] = field.getOptionality();
      data[5][1] = field.getMaxLength();
      data[6][1] = field.getRepetition();
    }
    else if (node instanceof Comp)
    {
      Comp comp = (Comp) node;
      data = new Object[3][2];
      // Component and subcomponent rows follow setNodeValue's order too: 0 data type, 1 name, 2
      // sequence.
      data[0][0] = Tools.getResString("schema.tag.dt").toUpperCase();
      data[1][0] = Tools.getResString("schema.tag.name").toUpperCase();
      data[2][0] = Tools.getResString("schema.tag.seq2").toUpperCase();
      
      data[0][1] = comp.getDataType();
      data[1][1] = comp.getName();
      data[2][1] = comp.getSeq();
    }
    else if (node instanceof SubComp)
    {
      SubComp subcomp = (SubComp) node;
      data = new Object[3][2];
      data[0][0] = Tools.getResString("schema.tag.dt").toUpperCase();
      data[1][0] = Tools.getResString("schema.tag.name").toUpperCase();
      data[2][0] = Tools.getResString("schema.tag.seq2").toUpperCase();
      
      data[0][1] = subcomp.getDataType();
      data[1][1] = subcomp.getName();
      data[2][1] = subcomp.getSeq();
    }
    return data;
  }
  
  /**
   * Inserts child at pos: a String parent means the root field list, a Field parent takes a
   * component and a Comp parent takes a subcomponent.
   */
  public void addNode(Object parent, Object child, int pos)
  {
    if (parent instanceof String)
    {
      fldList.insertElementAt(child, pos);
    }
    if (parent instanceof Field)
    {
      ((Field) parent).insertComp(pos, child);
    }
    else if (parent instanceof Comp)
    {
      ((Comp) parent).insertSubComp(pos, child);
    }
  }

    /**
     * A null sibling inserts the child first; otherwise the child goes right after the sibling.
     * A String parent means the root field list.
     */
    public void addNode(Object parent, Object sibling, Object child)
    {
      if (parent instanceof String) {
      	// If sibling is not in the list, indexOf gives -1 and the child is inserted at position 0.
      	fldList.insertElementAt(child, fldList.indexOf(sibling)+1);
      } else if (parent instanceof Field){
      	Field fld = (Field) parent;
      	if (sibling == null) {
      		fld.insertComp(0, child);
      	} else {
      		fld.insertComp(fld.getSiblingPos(sibling)+1, child);
      	}
      } else if (parent instanceof Comp) {
      	Comp comp = (Comp) parent;
      	if (sibling == null) {
      		comp.insertSubComp(0, child);
      	} else {
      		comp.insertSubComp(comp.getSiblingPos(sibling)+1, child);
      	}
      }
    }
  
  /**
   * Removes child from the container that matches parent's type; a parent of any other type leaves
   * everything unchanged.
   */
  public void removeNode(Object parent, Object child)
  {
    if (parent instanceof String)
    {
      fldList.remove(child);
    }
    else if (parent instanceof Field)
    {
      Field fld = (Field) parent;
      fld.removeComp(child);
    }
    else if (parent instanceof Comp)
    {
      Comp comp = (Comp) parent;
      comp.removeSubComp(child);
    }
  }
  
  /**
   * index selects the property in the same order as the rows built by getNodeValues; other indexes
   * and unknown node types are ignored.
   */
  public void setNodeValue(Object node, int index, String value)
  {
    if (node instanceof Field)
    {
      Field fld = (Field) node;
      if (index == 0)
      {
      	fld.setID(value);
      }
      else if (index == 1)
      {
      	fld.setName(value);
      }
      else if (index == 2)
      {
      	fld.setDataType(value);
      }
      else if (index == 3)
      {
      	fld.setPosition(value);
      }
      else if (index == 4)
      {
      	fld.setOptionality(value);
      }
      else if (index == 5)
      {
      	fld.setMaxLength(value);
      }
      else if (index == 6) 
      {
      	fld.setRepetition(value);
      }
    }
    else if (node instanceof Comp)
    {
      Comp comp = (Comp) node;
      if (index == 0)
      {
      	comp.setDataType(value);
      }
      else if (index == 1)
      {
      	comp.setName(value);
      }
      else if (index == 2)
      {
      	comp.setSeq(value);
      }
    }
    else if (node instanceof SubComp)
    {
      SubComp subcomp = (SubComp) node;
      if (index == 0)
      {
      	subcomp.setDataType(value);
      }
      else if (index == 1)
      {
      	subcomp.setName(value);
      }
      else if (index == 2)
      {
      	subcomp.setSeq(value);
      }
    }
  }
  
  public Field getCopyField(int index)
  {
    // Returns the result of clone instead of the stored Field, so the caller gets a separate Field
    // object.
    Field fld = (Field) fldList.get(index);
    return (Field) fld.clone();
  }
  
  public Vector getFldList()
  {
    // Returns the live list, so changes made through it change this parser's data.
    return fldList;
  }
}
