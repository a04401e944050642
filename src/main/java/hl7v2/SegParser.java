/*
 * Loads a segment library from an XML file into a TreeMap of Segment2 objects keyed by segment ID,
 * supports the edits that a tree view and a table view need, and writes the library back as XML.
 * The constructor runs a SAX parse. In it, startElement, characters and endElement pass element
 * text through charvalue into action, which builds the current segment and field. The segment and
 * field fields therefore carry state between callbacks, and a field joins its segment only when
 * its closing tag arrives. The edit methods use one shared property order (ID, Name, DataType,
 * Position, Optionality, MaxLength, Repetition), and saveSegLib writes the same element names that
 * the parser reads.
 */
package hl7v2;

import common.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.TreeMap;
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

public class SegParser extends DefaultHandler {
    private static final String HL7_SEGMENT      = "Segment";
    private static final String HL7_FIELD        = "Field";
    private static final String HL7_ID           = "ID";
    private static final String HL7_NAME         = "Name";
    private static final String HL7_POSITION     = "Position";
    private static final String HL7_OPTIONALITY  = "Optionality";
    private static final String HL7_DATATYPE     = "DataType";
    private static final String HL7_MAXLEN       = "MaxLength";
    private static final String HL7_VALUE        = "Value";
    private static final String HL7_REP          = "Repeat";
    /**
     * Event codes passed from the SAX callbacks to action; they only need to be distinct values
     * for the switch.
     */
    private static final byte SEG_START  = 1;
    private static final byte SEG_ID     = 2;
    private static final byte SEG_END    = 3;
    private static final byte FLD_START  = 4;
    private static final byte FLD_ID      = 5;
    private static final byte FLD_NAME    = 6;
    private static final byte FLD_POS     = 7;
    private static final byte FLD_OPT     = 8;
    private static final byte FLD_DATATYPE= 9;
    private static final byte FLD_MAXLEN  = 10;
    private static final byte FLD_VALUE   = 11;
    private static final byte FLD_REP     = 12;
    private static final byte FLD_END     = 13;

    /**
     * Depth counters for open Segment and Field elements; startElement derives segflag and fldflag
     * from them, so an ID tag goes to the segment when no Field is open and to the field
     * otherwise.
     */
    private byte           segmentLevel = 0;
    private byte           fieldLevel = 0;
    private boolean        segflag = false;
    private boolean        fldflag = false;
    /**
     * Holds the text of the innermost element being read: it is cleared at every start tag and
     * grown by characters, which SAX may call several times for one run of text.
     */
    private StringBuffer   charvalue = new StringBuffer();
    private Segment2       segment;
    private Field          field;
    /**
     * Modification time of the library file, taken after parsing; it is set even when the parse
     * failed, and File.lastModified gives 0 for a missing file.
     */
    private long           lastmodified;
    
    /**
     * Segment library keyed by segment ID; TreeMap keeps the keys in ascending order, which
     * getSegKeys and saveSegLib pass on and getSegIndex expects.
     */
    private TreeMap seglib = new TreeMap();
  
    public SegParser(String f) {
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            // do not resolve external entities while reading the library file
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = spf.newSAXParser();
            FileInputStream sf = new FileInputStream(f);
            // The handler is this object, so the callbacks below fill seglib before parse returns.
            parser.parse(new InputSource(sf),this);
        }
        catch(ParserConfigurationException e)
        {
            // Each failure is shown in a dialog instead of being rethrown, so these exceptions do
            // not leave the constructor and seglib keeps whatever segments were stored before the
            // error.
            Object[] arguments = {e.getMessage(), f};
            String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
            JOptionPane.showMessageDialog(null, result, "ParserConfigurationException in SegParser", JOptionPane.ERROR_MESSAGE);
        }
        catch(SAXParseException e)
        {
            // Parse errors carry their place in the file, so this message also fills in the line
            // and column.
            Object[] arguments = {e.getMessage(), new Integer(e.getLineNumber()), new Integer(e.getColumnNumber()), f};
            String result = MessageFormat.format(Tools.getResString("msg.error.line.col.in.file"), arguments);
            JOptionPane.showMessageDialog(null, result, "SAXParseException in SegParser", JOptionPane.ERROR_MESSAGE);
        }
        catch(SAXException e)
        {
            Object[] arguments = {e.getMessage(), f};
            String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
            JOptionPane.showMessageDialog(null, result, "SAXException in SegParser", JOptionPane.ERROR_MESSAGE);
        }
        catch(IOException e)
        {
            Object[] arguments = {e.getMessage(), f};
            String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
            JOptionPane.showMessageDialog(null, result, "IOException in SegParser", JOptionPane.ERROR_MESSAGE);
        }

        lastmodified = new File(f).lastModified();
    }

    public long getlastModified() {
        return lastmodified;
    }

    public void characters(char[] ch , int start,int length) throws SAXException {
        charvalue.append(ch,start,length);
    }
    
    public void startElement(String uri,String localname,String name,Attributes attributes) throws SAXException { 
        // Because of this clearing, endElement sees only the text read since the last opened
        // element, which for leaf elements such as ID or Name is exactly their content.
        charvalue.delete(0, charvalue.length());

        if (SegParser.HL7_SEGMENT.equals(name))
        {
            segmentLevel++;
            action(SegParser.SEG_START );
        }
        else if (SegParser.HL7_FIELD.equals(name))
        {
            fieldLevel++;
            action(SegParser.FLD_START );
        }

        // Example: at the ID directly inside a Segment, segmentLevel is 1 and fieldLevel is 0, so
        // segflag is true; at an ID inside a Field, fieldLevel is 1, so fldflag is set. The flags
        // change only on start tags.
        if (segmentLevel>0 && fieldLevel==0)
            segflag = true;
        else
            segflag = false;

        if (fieldLevel>0) 
            fldflag = true;
        else 
            fldflag = false;
    }
    
    public void endElement(String uri,String localname,String name) throws SAXException {         
        // The closing tag decides which property the collected text belongs to; other element
        // names are ignored, and so are property tags when neither flag allows them.
        if (SegParser.HL7_SEGMENT.equals(name))
        {
            segmentLevel--;
            action(SegParser.SEG_END );
        }
        else if (SegParser.HL7_FIELD.equals(name))       
        {
            fieldLevel--;
            action(SegParser.FLD_END );
        }
        else if (SegParser.HL7_ID.equals(name))
        {
            if (segflag) 
                action(SegParser.SEG_ID);
            else if (fldflag)
                action(SegParser.FLD_ID);
        }
        else if (SegParser.HL7_NAME.equals(name))
        {
            if (fldflag)
                action(SegParser.FLD_NAME);
        }
        else if (SegParser.HL7_VALUE.equals(name))
        {
            if (fldflag)
                action(SegParser.FLD_VALUE);
        }
        else if (SegParser.HL7_DATATYPE.equals(name))
        {
            if (fldflag)
                action(SegParser.FLD_DATATYPE);
        }
        else if (SegParser.HL7_REP.equals(name))
        {
            if (fldflag)
                action(SegParser.FLD_REP);
        }
        else if (SegParser.HL7_POSITION.equals(name))
        {
            if (fldflag)
                action(SegParser.FLD_POS);
        }
        else if (SegParser.HL7_OPTIONALITY.equals(name))
        {
            if (fldflag)
                action(SegParser.FLD_OPT);
        }
        else if (SegParser.HL7_MAXLEN.equals(name))
        {
            if (fldflag)
                action(SegParser.FLD_MAXLEN);
        }
    }

    /**
     * These empty overrides replace DefaultHandler's handling, so errors reported through these
     * methods raise no exception from the handler itself.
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
     * Applies one parse event to the segment or field being built; the setters receive charvalue
     * itself, so they must copy its characters, as Segment2.setID does, because the buffer is
     * cleared at the next start tag.
     */
    protected void action( byte ID) {
        switch (ID)
        {
        case SegParser.SEG_START:
            segment = new Segment2();
            break;
        case SegParser.SEG_ID:
            segment.setID(charvalue);
            // The library key is the ID text, so a later segment with the same ID replaces the
            // earlier one in the map.
            seglib.put(charvalue.toString(), segment);
            break;
        case SegParser.SEG_END:
            break;
        case SegParser.FLD_START:
            field = new Field();
            break;
        case SegParser.FLD_ID:
            field.setID(charvalue);
            break;
        case SegParser.FLD_NAME:
            field.setName(charvalue);
            break;
        case SegParser.FLD_POS:
            field.setPosition(charvalue);
            break;
        case SegParser.FLD_OPT:
            field.setOptionality(charvalue);
            break;
        case SegParser.FLD_DATATYPE:
            field.setDataType(charvalue);
            break;
        case SegParser.FLD_MAXLEN:
            field.setMaxLength(charvalue);
            break;
        case SegParser.FLD_REP:
            field.setRepetition(charvalue);
            break;
        case SegParser.FLD_END:
            // The field is attached only at its closing tag; addField then calls setPosition with
            // each field's 1-based list index, after the Position read from the file was already
            // passed in.
            segment.addField(field);
            break;
        }
    }

    /**
     * Applies an edited property from a two-column view; index follows the row order of
     * getNodeValues, and for a segment only row 0, the ID, is handled.
     */
    public void setNodeValue(Object node, int index, String value) {
        if (node instanceof Segment2) {
            Segment2 seg = (Segment2) node;
            if (index == 0) {
                // The old key is read before setID changes the ID, so the segment moves to the new
                // key; renaming PID to PV1 removes the PID entry and stores the same object under
                // PV1, replacing any segment already stored there.
                seglib.put(value, seglib.remove(seg.getID()));
                seg.setID(value);
            }
        } else if (node instanceof Field) {
            Field fld= (Field) node;
            if (index == 0) {
                fld.setID(value);
            } else if (index == 1) {
                fld.setName(value);
            } else if (index == 2) {
                fld.setDataType(value);
            } else if (index == 3) {
                fld.setPosition(value);
            } else if (index == 4) {
                fld.setOptionality(value);
            } else if (index == 5) {
                fld.setMaxLength(value);
            } else if (index == 6) {
                fld.setRepetition(value);
            }
            
        }
    }
    
    /**
     * row indexes the segment's field list and col follows the column order of getNodeFldValues;
     * an unknown segment ID is ignored, while a row outside the list makes Vector.get throw.
     */
    public void setNodeFldValue(String segid, int row, int col, String value) {
        Segment2 seg2 = (Segment2) seglib.get(segid);
        if (seg2 == null) return;
        Field fld = (Field) seg2.getFieldList().get(row);
        
        if (col == 0) {
            fld.setID(value);
        } else if (col == 1) {
            fld.setName(value);
        } else if (col == 2) {
            fld.setDataType(value);
        } else if (col == 3) {
            // A position set here lasts only until the next add, remove or insert on this segment
            // renumbers its fields.
            fld.setPosition(value);
        } else if (col == 4) {
            fld.setOptionality(value);
        } else if (col == 5) {
            fld.setMaxLength(value);
        } else if (col == 6) {
            fld.setRepetition(value);
        }
    }
    
    public void deleteNodeFld(String segid, int row) {
        Segment2 seg2 = (Segment2) seglib.get(segid);
        if (seg2 == null) return; 
        // Removing the object found at row lets removeField renumber the remaining fields, so
        // deleting row 0 of three fields leaves positions 1 and 2.
        seg2.removeField(seg2.getFieldList().get(row));
    }
    
    public void insertNodeFld(String segid, int row) {
        Segment2 seg2 = (Segment2) seglib.get(segid);
        if (seg2 == null) return; 
        // row may equal the field count, which appends; the blank field shifts later fields down
        // and every position is renumbered.
        seg2.insertField(row, new Field());
    }
    
    public Object[][] getNodeFldValues(String id) {
        Object[][] data = null;
        Segment2 seg2 = (Segment2) seglib.get(id);
        // An unknown ID still yields a seven-column array, so a table built from it keeps its
        // columns.
        if (seg2 == null) return new Object[0][7]; 
        
        data = new Object[seg2.getFieldList().size()][7];
        for (int i=0; i<seg2.getFieldList().size(); i++) {
            Field fld = (Field) seg2.getFieldList().get(i);
            data[i][0] = fld.getID();
            data[i][1] = fld.getName();
            data[i][2] = fld.getDataType();
            data[i][3] = fld.getPosition();
            data[i][4] = fld.getOptionality();
            data[i][5] = fld.getMaxLength();
            data[i][6] = fld.getRepetition();
        }
        
        return data;
    }
    
    public void removeNode(Object parent, Object child) {
        // A String parent stands for the library root, whose entries are keyed by the child's
        // toString, which for Segment2 is its ID.
        if (parent instanceof String) {
            seglib.remove(child.toString());
        } else if (parent instanceof Segment2) {
            Segment2 seg = (Segment2) parent;
            seg.removeField(child);
        }        
    }
    
/**
 * Re-adds a segment under its current ID or inserts a field at pos; pos goes straight to
 * Vector.add, so it must lie between 0 and the field count.
 */
public void addNode(Object parent, Object child, int pos) {
    if (parent instanceof String) {
        String key = ((Segment2)child).getID();
        seglib.put(key, child);
    } else if (parent instanceof Segment2) {
        ((Segment2)parent).insertField(pos, child);
    }        
}    
    
public void addNode(Object parent, Object sibling, Object child) {
    if (parent instanceof String) {
        if (child instanceof Segment2) {
            // A new segment gets a key not yet used in seglib, and its ID is set to that key so
            // that the map key and the ID stay equal.
            String key = getUniqueKey(seglib, child.toString());
            Segment2 seg2 = (Segment2)child;
            seg2.setID(key);
            seglib.put(key, child);
        } else {
            Segment2 seg2 = (Segment2) parent;
            seg2.insertField(0, child);
        }
    } else if (parent instanceof Segment2) {
        Segment2 seg2 = (Segment2) parent;
        // The child goes right after sibling; if sibling is not in the list, indexOf gives -1 and
        // the child lands at index 0.
        seg2.insertField(seg2.getSiblingPos(sibling)+1, child);
    }        
}
    
    /**
     * Builds label and value rows for a property sheet: one row for the root or a segment, and
     * seven for a field in the order used by setNodeValue's index; any other node gives null.
     */
    public Object[][] getNodeValues(Object node) {
        Object[][] data = null;
        
        if (node instanceof String) {      // seglib selected
            data = new Object[1][2];
            data[0][0] = "Segment Library";
            data[0][1] = node.toString();
        } else if (node instanceof Segment2) {       // Segment selected
            Segment2 seg = (Segment2) node;
            data = new Object[1][2];
            data[0][0] = Tools.getResString("schema.tag.id");
            data[0][1] = seg.getID();
        } else if (node instanceof Field) {
            Field field = (Field) node;
            data = new Object[7][2];
            data[0][0] = Tools.getResString("schema.tag.item").toUpperCase();
            data[1][0] = Tools.getResString("schema.tag.name").toUpperCase();
            data[2][0] = Tools.getResString("schema.tag.dt").toUpperCase();
            data[3][0] = Tools.getResString("schema.tag.seq2").toUpperCase();
            data[4][0] = Tools.getResString("schema.tag.opt").toUpperCase();
            data[5][0] = Tools.getResString("schema.tag.len2").toUpperCase();
            data[6][0] = Tools.getResString("schema.tag.repeat").toUpperCase();
            data[0][1] = field.getID();
            data[1][1] = field.getName();
            data[2][1] = field.getDataType();
            data[3][1] = field.getPosition();
            data[4][1] = field.getOptionality();
            data[5][1] = field.getMaxLength();
            data[6][1] = field.getRepetition();
        }
        
        return data;
    }
    
    /**
     * Returns the live map, so changes made through it alter this library and what saveSegLib
     * writes.
     */
    public TreeMap getSeglib() {
        return seglib;
    }
    
    public Object[] getSegKeys() {
        return seglib.keySet().toArray();
    }
    
    /**
     * Writes every segment in ascending key order inside a MasterSegments root, using the element
     * names the constructor parses; as is passed on unchanged to Tools.writeUTF_8File.
     */
    public void saveSegLib(String file, boolean as) {
        StringBuffer xmlbuf = new StringBuffer();
        xmlbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xmlbuf.append("<MasterSegments Standard=\"HL7\">");
            
        Object[] keys = getSegKeys();
        for (int i=0; i < keys.length; i++) {
            if (seglib.containsKey(keys[i].toString())) {
                Segment2 seg2 = (Segment2) seglib.get(keys[i].toString());
                populateSegment(seg2, xmlbuf);
            }
        }
        
        xmlbuf.append("</MasterSegments>");
        
        Tools.writeUTF_8File(file, xmlbuf, as);
    }
    
    private void populateSegment(Segment2 seg, StringBuffer xmlbuf) {
        xmlbuf.append("<Segment>");
        xmlbuf.append("<ID>" + Tools.escapeXml(seg.getID()) + "</ID>");
        
        Vector flist = seg.getFieldList();
        for (int i=0; i<flist.size(); i++) {
            Field fld = (Field) flist.get(i);
            populateField(fld, xmlbuf);
        }
        
        xmlbuf.append("</Segment>");
    }
    
    private void populateField(Field fld, StringBuffer xmlbuf) {
        xmlbuf.append("<Field>");
        xmlbuf.append("<ID>" + Tools.escapeXml(fld.getID()) + "</ID>");
        // Name goes into a CDATA section instead of going through Tools.escapeXml like the other
        // values.
        xmlbuf.append("<Name><![CDATA[" + fld.getName() + "]]></Name>");
        xmlbuf.append("<Position>" + Tools.escapeXml(fld.getPosition()) + "</Position>");
        xmlbuf.append("<Optionality>" + Tools.escapeXml(fld.getOptionality()) + "</Optionality>");
        xmlbuf.append("<DataType>" + Tools.escapeXml(fld.getDataType()) + "</DataType>");
        xmlbuf.append("<MaxLength>" + Tools.escapeXml(fld.getMaxLength()) + "</MaxLength>");
        xmlbuf.append("<Repeat>" + Tools.escapeXml(fld.getRepetition()) + "</Repeat>");
        
        xmlbuf.append("</Field>");
    }
    
    // appends '?' until the key is not yet used in the map
    private String getUniqueKey(TreeMap map, String inikey) {
        StringBuffer newkey = new StringBuffer(inikey);
        
        // With MSH and MSH? already taken, the loop runs twice and returns MSH??.
        while (map.containsKey(newkey.toString())) {
            newkey.append('?');
        }
        
        return newkey.toString();
    }
    
    /**
     * Returns the first index whose key sorts at or after newkey, which for the ascending keys
     * from getSegKeys is where newkey belongs; keys EVN, MSH, PID with newkey NK1 give 2. If every
     * key sorts before newkey the last index is returned, and an empty array gives -1.
     */
    public int getSegIndex(Object[] keys, String newkey) {
        int i = 0;
        
        for (i=0; i<keys.length; i++) {
            if (keys[i].toString().compareTo(newkey) >= 0) return i;
        }
        
        return i-1;
    }
    
    /**
     * Marks each field of every segment by whether fldlib holds an entry under that field's ID; a
     * key mapped to null counts as absent because get is tested, not containsKey.
     */
    public void checkFldDefinition(TreeMap fldlib) {
        Iterator it = seglib.values().iterator();
        while (it.hasNext()) {     // loop each segment
            Segment2 seg1 = (Segment2) it.next();
            Vector flist = seg1.getFieldList();
            for (int i=0; i<flist.size(); i++) {
                Field fld = (Field) flist.get(i);
                if (fldlib.get(fld.getID()) != null)
                    fld.setIsFLdLib(true);
                else
                    fld.setIsFLdLib(false);    
            }
        }
    }
}
