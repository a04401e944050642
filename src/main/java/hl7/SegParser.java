/*
 * Reads an XML file of segment definitions with SAX into a list of Segment objects, each holding
 * Field, Comp and SubComp children, and then serves that list as an editable model. The
 * constructor runs the whole parse. startElement and endElement track nesting depth per element
 * kind, the text between tags collects in one shared buffer, and action builds or fills the
 * current object or attaches it to its parent. After parsing, getNodeValues and setNodeValue read
 * and write a node's attributes as numbered rows, and addNode and removeNode change the tree, with
 * a String parent standing for the top-level list.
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

public class SegParser extends DefaultHandler{
    /**
     * These are matched exactly and case-sensitively against the qualified element name SAX
     * passes, so a prefixed name such as x:Segment matches none of them and is ignored.
     */
    private static final String HL7_SEGMENT = "Segment";
    private static final String HL7_FIELD = "Field";
    private static final String HL7_COMP = "Component";
    private static final String HL7_SUBCOMP = "SubComponent";
    private static final String HL7_ID = "ID";
    private static final String HL7_NAME ="Name";
    private static final String HL7_POSITION = "Position";
    private static final String HL7_OPTIONALITY = "Optionality";
    private static final String HL7_DATATYPE = "DataType";
    private static final String HL7_MAXLEN = "MaxLength";
    private static final String HL7_MAXOCCURS = "MaxOccurs";
    private static final String HL7_MINOCCURS = "MinOccurs";
    private static final String HL7_SEQ = "Sequence";
    private static final String HL7_VALUE = "Value";
    private static final String HL7_DESC = "Description";
    private static final String HL7_REP = "Repeat";

    /**
     * Event codes passed to action, one for the start, each leaf value and the end of every level;
     * only their distinctness matters, since they are used just as switch labels.
     */
    private static final byte SEG_START = 1;
    private static final byte SEG_ID = 2;
    private static final byte SEG_NAME = 3;
    private static final byte SEG_MINOCCURS = 4;
    private static final byte SEG_MAXOCCURS = 5;
    private static final byte SEG_SEQUENCE = 6;
    private static final byte SEG_END = 7;
    private static final byte FLD_START = 10;
    private static final byte FLD_ID = 11;
    private static final byte FLD_NAME = 12;
    private static final byte FLD_POS = 13;
    private static final byte FLD_OPT = 14;
    private static final byte FLD_DATATYPE = 15;
    private static final byte FLD_MAXLEN = 16;
    private static final byte FLD_VALUE = 17;
    private static final byte FLD_REP = 18;
    private static final byte FLD_END = 19;
    private static final byte COMP_START = 20;
    private static final byte COMP_DATATYPE = 21;
    private static final byte COMP_SEQUENCE = 22;
    private static final byte COMP_NAME = 23;
    private static final byte COMP_VALUE = 24;
    private static final byte COMP_END = 25;
    private static final byte SUBCOMP_START = 30;
    private static final byte SUBCOMP_DATATYPE = 31;
    private static final byte SUBCOMP_SEQUENCE = 32;
    private static final byte SUBCOMP_NAME = 33;
    private static final byte SUBCOMP_VALUE = 34;
    private static final byte SUBCOMP_END = 35;

    /**
     * Nesting depth of each container element, raised in startElement and lowered in endElement;
     * only zero versus non-zero is ever tested.
     */
    private byte segmentLevel = 0;
    private byte fieldLevel = 0;
    private byte compLevel = 0;
    private byte subcompLevel = 0;
    /**
     * These flags say which object a closing leaf element belongs to: segment header, field,
     * component or subcomponent. They are recomputed only in startElement, so a leaf's own start
     * tag sets them from the containers open around it. The four conditions exclude each other, so
     * at most one is true.
     */
    private boolean segflag = false;
    private boolean fldflag = false;
    private boolean compflag = false;
    private boolean subcompflag = false;
    /**
     * Holds the text read since the most recent start tag, so for a leaf element it holds exactly
     * that element's content when endElement fires.
     */
    private StringBuffer charvalue = new StringBuffer();
    /**
     * Objects under construction; each START code replaces the matching one with a new instance,
     * so objects already attached to a parent are not overwritten by later values.
     */
    private Segment segment;
    private Field field;
    private Comp comp;
    private SubComp subcomp;
    /**
     * Parsed segments in document order; the editing methods below change this same list.
     */
    private Vector seglist = new Vector();

    /**
     * Parses file f completely before returning. Any failure is shown in a modal error dialog with
     * the message and file name instead of being thrown, and seglist keeps whatever segments were
     * finished before it.
     */
    public SegParser(String f){
        try{
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // No DTD validation is done; the file only has to be well-formed for the handler
            // methods to run.
            spf.setValidating(false);
            // do not resolve external entities from the parsed file
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = spf.newSAXParser();
            FileInputStream sf = new FileInputStream(f);
            // The handler is this object, so characters, startElement and endElement receive every
            // event and fill seglist during this call.
            parser.parse(new InputSource(sf), this);
        }catch(ParserConfigurationException e){
            Object[] arguments = {e.getMessage(),f};
            String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
            JOptionPane.showMessageDialog(null,result,
                                          "ParserConfigurationException in SegParser",
                                          JOptionPane.ERROR_MESSAGE);
        }catch(SAXParseException e){
            // Line and column of the parse position are filled into the resource pattern together
            // with the message and file name as arguments 0 to 3.
            Object[] arguments = {e.getMessage(),new Integer(e.getLineNumber()),new Integer(e.getColumnNumber()),f};
            String result = MessageFormat.format(Tools.getResString("msg.error.line.col.in.file"), arguments);
            JOptionPane.showMessageDialog(null,result,
                                          "SAXParseException in SegParser",
                                          JOptionPane.ERROR_MESSAGE);
        }catch(SAXException e){
            Object[] arguments = {e.getMessage(),f};
            String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
            JOptionPane.showMessageDialog(null,result,
                                          "SAXException in SegParser",
                                          JOptionPane.ERROR_MESSAGE);
        }catch(IOException e){
            Object[] arguments = {e.getMessage(),f};
            String result = MessageFormat.format(Tools.getResString("msg.error.in.file"), arguments);
            JOptionPane.showMessageDialog(null,result,
                                          "IOException in SegParser",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * A SAX parser may split one text node over several calls, so chunks are appended rather than
     * assigned.
     */
    public void characters(char[] ch, int start, int length)
        throws SAXException{
        charvalue.append(ch, start, length);
    }

    public void startElement(String uri, String localname,
                             String name, Attributes attributes)
        throws SAXException{
        // Clearing at every start tag, container tags included, keeps whitespace and text from
        // earlier elements out of the next leaf's value.
        charvalue.delete(0,charvalue.length());
        if(HL7_SEGMENT.equals(name)){
            segmentLevel++;
            action(SEG_START);
        }else if(HL7_FIELD.equals(name)){
            fieldLevel++;
            action(FLD_START);
        }else if(HL7_COMP.equals(name)){
            compLevel++;
            action(COMP_START);
        }else if(HL7_SUBCOMP.equals(name)){
            subcompLevel++;
            action(SUBCOMP_START);
        }
        // Example: inside Segment, Field and Component, a Name start tag sees segmentLevel 1,
        // fieldLevel 1, compLevel 1 and subcompLevel 0, so only compflag is set and the closing
        // Name goes to COMP_NAME. A SubComponent directly under a Field, with no Component open,
        // sets none of the flags, so its leaf values are ignored.
        if(segmentLevel>0 && fieldLevel==0)
            segflag = true;
        else
            segflag = false;
        if(fieldLevel>0 && compLevel==0 && subcompLevel==0)
            fldflag = true;
        else
            fldflag = false;
        if(fieldLevel>0 && compLevel>0 && subcompLevel==0)
            compflag = true;
        else
            compflag = false;
        if(fieldLevel>0 && compLevel>0 && subcompLevel>0)
            subcompflag = true;
        else
            subcompflag = false;
    }

    public void endElement(String uri, String localname, String name)
        throws SAXException{
        // Container end tags lower their depth and then act; the flags are left as they were until
        // the next start tag refreshes them.
        if(HL7_SEGMENT.equals(name)){
            segmentLevel--;
            action(SEG_END);
        }else if(HL7_FIELD.equals(name)){
            fieldLevel--;
            action(FLD_END);
        }else if(HL7_COMP.equals(name)){
            compLevel--;
            action(COMP_END);
        }else if(HL7_SUBCOMP.equals(name)){
            subcompLevel--;
            action(SUBCOMP_END);
        }else if(HL7_ID.equals(name)){
            // Each leaf tag is dispatched only in the contexts listed; in any other context, such
            // as an ID inside a component, its value is dropped.
            if(segflag)
                action(SEG_ID);
            else if(fldflag)
                action(FLD_ID);
        }else if(HL7_NAME.equals(name)){
            if(segflag)
                action(SEG_NAME);
            else if(fldflag)
                action(FLD_NAME);
            else if(compflag)
                action(COMP_NAME);
            else if(subcompflag)
                action(SUBCOMP_NAME);
        }else if(HL7_VALUE.equals(name)){
            if(fldflag)
                action(FLD_VALUE);
            else if(compflag)
                action(COMP_VALUE);
            else if(subcompflag)
                action(SUBCOMP_VALUE);
        }else if(HL7_DATATYPE.equals(name)){
            if(fldflag)
                action(FLD_DATATYPE);
            else if(compflag)
                action(COMP_DATATYPE);
            else if(subcompflag)
                action(SUBCOMP_DATATYPE);
        }else if(HL7_REP.equals(name)){
            // Repeat, Position, Optionality and MaxLength are accepted only inside a field, and
            // MinOccurs and MaxOccurs only in a segment header.
            if(fldflag)
                action(FLD_REP);
        }else if(HL7_MINOCCURS.equals(name)){
            if(segflag)
                action(SEG_MINOCCURS);
        }else if(HL7_MAXOCCURS.equals(name)){
            if(segflag)
                action(SEG_MAXOCCURS);
        }else if(HL7_SEQ.equals(name)){
            if(segflag)
                action(SEG_SEQUENCE);
            else if(compflag)
                action(COMP_SEQUENCE);
            else if(subcompflag)
                action(SUBCOMP_SEQUENCE);
        }else if(HL7_POSITION.equals(name)){
            if(fldflag)
                action(FLD_POS);
        }else if(HL7_OPTIONALITY.equals(name)){
            if(fldflag)
                action(FLD_OPT);
        }else if(HL7_MAXLEN.equals(name)){
            if(fldflag)
                action(FLD_MAXLEN);
        }
    }

    /**
     * All three callbacks do nothing; they replace DefaultHandler's fatalError, which throws the
     * exception it is given.
     */
    public void error(SAXParseException e)throws SAXException{}
    public void fatalError(SAXParseException e)throws SAXException{}
    public void warning(SAXParseException e)throws SAXException{}

    /**
     * Applies one event to the current objects. Leaf codes copy charvalue through the matching
     * setter, and END codes attach the finished object to its parent, or to seglist for a segment.
     * Each END needs its parent already set: FLD_END needs a segment, COMP_END a field and
     * SUBCOMP_END a component.
     */
    protected void action(byte ID){
        switch (ID){
        case SEG_START:{
            segment = new Segment();
            break;
        }
        case SEG_ID:{
            segment.setID(charvalue);
            break;
        }
        case SEG_NAME:{
            segment.setName(charvalue);
            break;
        }
        case SEG_MINOCCURS:{
            segment.setMinOccurs(charvalue);
            break;
        }
        case SEG_MAXOCCURS:{
            segment.setMaxOccurs(charvalue);
            break;
        }
        case SEG_SEQUENCE:{
            segment.setSeq(charvalue);
            break;
        }
        case SEG_END:{
            // The segment is appended when its closing tag is read, so seglist keeps document
            // order and the segment's fields are already attached by then.
            seglist.add(segment);
            break;
        }
        case FLD_START:{
            field = new Field();
            break;
        }
        case FLD_ID:{
            field.setID(charvalue);
            break;
        }
        case FLD_NAME:{
            field.setName(charvalue);
            break;
        }
        case FLD_POS:{
            field.setPosition(charvalue);
            break;
        }
        case FLD_OPT:{
            field.setOptionality(charvalue);
            break;
        }
        case FLD_DATATYPE:{
            field.setDataType(charvalue);
            break;
        }
        case FLD_MAXLEN:{
            field.setMaxLength(charvalue);
            break;
        }
        case FLD_VALUE:{
            field.setValue(charvalue);
            break;
        }
        case FLD_REP:{
            field.setRepetition(charvalue);
            break;
        }
        case FLD_END:{
            // Segment.addField renumbers every field's position to its 1-based place in the list,
            // so a Position value read earlier is replaced; the third Field of a segment ends with
            // position 3 whatever its Position text was.
            segment.addField(field);
            // if object reused, must be cloned!!!
            break;
        }
        case COMP_START:{
            comp = new Comp();
            break;
        }
        case COMP_DATATYPE:{
            comp.setDataType(charvalue);
            break;
        }
        case COMP_SEQUENCE:{
            comp.setSeq(charvalue);
            break;
        }
        case COMP_NAME:{
            comp.setName(charvalue);
            break;
        }
        case COMP_VALUE:{
            comp.setValue(charvalue);
            break;
        }
        case COMP_END:{
            // The component is attached only at its end tag, after all its subcomponents and leaf
            // values have been set.
            field.addComp(comp);
            // if object reused, must be cloned!!!
            break;
        }
        case SUBCOMP_START:{
            subcomp = new SubComp();
            break;
        }
        case SUBCOMP_DATATYPE:{
            subcomp.setDataType(charvalue);
            break;
        }
        case SUBCOMP_SEQUENCE:{
            subcomp.setSeq(charvalue);
            break;
        }
        case SUBCOMP_NAME:{
            subcomp.setName(charvalue);
            break;
        }
        case SUBCOMP_VALUE:{
            subcomp.setValue(charvalue);
            break;
        }
        case SUBCOMP_END:{
            comp.addSubComp(subcomp);
            // if object reused, must be cloned!!!
            break;
        }
        }
    }

    /**
     * Writes one edited value back. index is the row of the table getNodeValues builds for the
     * same node type; row 3 of a Field table is the position, so setNodeValue(field, 3, v) sets
     * it. Indexes past the last row and other node types, the String root included, change
     * nothing.
     */
    public void setNodeValue(Object node, int index, String value){
        if(node instanceof Segment){
            Segment seg = (Segment)node;
            if(index==0){
                seg.setID(value);
            }else if(index==1){
                seg.setName(value);
            }else if(index==2){
                seg.setSeq(value);
            }else if(index==3){
                seg.setMinOccurs(value);
            }else if(index==4){
                seg.setMaxOccurs(value);
            }
        }else if(node instanceof Field){
            Field fld = (Field)node;
            if(index==0){
                fld.setID(value);
            }else if(index==1){
                fld.setName(value);
            }else if(index==2){
                fld.setDataType(value);
            }else if(index==3){
                fld.setPosition(value);
            }else if(index==4){
                fld.setOptionality(value);
            }else if(index==5){
                fld.setMaxLength(value);
            }else if(index==6){
                fld.setRepetition(value);
            }
        }else if(node instanceof Comp){
            Comp comp = (Comp)node;
            if(index==0){
                comp.setDataType(value);
            }else if(index==1){
                comp.setName(value);
            }else if(index==2){
                comp.setSeq(value);
            }
        }else if(node instanceof SubComp){
            SubComp subcomp = (SubComp)node;
            if(index==0){
                subcomp.setDataType(value);
            }else if(index==1){
                subcomp.setName(value);
            }else if(index==2){
                subcomp.setSeq(value);
            }
        }
    }

    /**
     * A String parent stands for the root, so child is removed from seglist; a Segment parent also
     * renumbers its remaining fields' positions. Any other parent type is ignored.
     */
    public void removeNode(Object parent, Object child){
        if(parent instanceof String){
            seglist.remove(child);
        }else if(parent instanceof Segment){
            Segment seg = (Segment)parent;
            seg.removeField(child);
        }else if(parent instanceof Field){
            Field fld = (Field)parent;
            fld.removeComp(child);
        }else if(parent instanceof Comp){
            Comp comp = (Comp)parent;
            comp.removeSubComp(child);
        }
    }

    /**
     * Inserts child at index pos under parent. For the root and a Segment the insert goes into a
     * Vector, so pos must lie between 0 and the current child count or the insert throws.
     */
    public void addNode(Object parent,Object child, int pos){
        if(parent instanceof String){
            seglist.add(pos, child);
        }else if(parent instanceof Segment){
            ((Segment)parent).insertField(pos, child);
        }else if(parent instanceof Field){
            ((Field)parent).insertComp(pos, child);
        }else if(parent instanceof Comp){
            ((Comp)parent).insertSubComp(pos, child);
        }
    }

    /**
     * Inserts child right after sibling, or first when sibling is null. A String parent means the
     * root segment list. Under a segment, a sibling not in the list gives index -1, so the child
     * also goes to the front.
     */
    public void addNode(Object parent,Object sibling, Object child){
        if(parent instanceof String){
            // indexOf compares with equals, which Segment does not override, so the sibling must
            // be the very object held in the list; a sibling not found gives -1 and the child goes
            // first.
            seglist.add(seglist.indexOf(sibling)+1, child);
        }else if(parent instanceof Segment){
            Segment seg = (Segment)parent;
            if(sibling == null)
                seg.insertField(0, child);
            else
                seg.insertField(seg.getSiblingPos(sibling)+1, child);
        }else if(parent instanceof Field){
            Field fld = (Field)parent;
            if(sibling == null)
                fld.insertComp(0, child);
            else
                fld.insertComp(fld.getSiblingPos(sibling)+1, child);
        }else if(parent instanceof Comp){
            Comp comp = (Comp)parent;
            if(sibling == null)
                comp.insertSubComp(0, child);
            else
                comp.insertSubComp(comp.getSiblingPos(sibling)+1, child);
        }
    }

    /**
     * Builds a two-column table for display: column 0 holds a label from the resource bundle and
     * column 1 the node's current value. The row order matches the indexes setNodeValue accepts.
     * The String root gets a single row with the value HL7, and an unknown node type returns null.
     */
    public Object[][] getNodeValues(Object node){
        Object data[][] = null;
        if(node instanceof String){
            data=new Object[1][2];
            data[0][0]=Tools.getResString("schema.tag.std").toUpperCase();
            data[0][1] = "HL7";
        }else if(node instanceof Segment){
            Segment seg = (Segment)node;
            data = new Object[5][2];
            data[0][0]=Tools.getResString("schema.tag.id");
            data[1][0]=Tools.getResString("schema.tag.name").toUpperCase();
            data[2][0]=Tools.getResString("schema.tag.seq2").toUpperCase();
            data[3][0]=Tools.getResString("schema.tag.minoccurs").toUpperCase();
            data[4][0]=Tools.getResString("schema.tag.maxoccurs").toUpperCase();
            // The getters supply defaults for unset values, so a segment parsed without MinOccurs
            // shows 1.
            data[0][1]=seg.getID();
            data[1][1]=seg.getName();
            data[2][1]=seg.getSeq();
            data[3][1]=seg.getMinOccurs();
            data[4][1]=seg.getMaxOccurs();
        }else if(node instanceof Field){
            Field field = (Field)node;
            data = new Object[7][2];
            data[0][0]=Tools.getResString("schema.tag.item").toUpperCase();
            data[1][0]=Tools.getResString("schema.tag.name").toUpperCase();
            data[2][0]=Tools.getResString("schema.tag.dt").toUpperCase();
            data[3][0]=Tools.getResString("schema.tag.seq2").toUpperCase();
            data[4][0]=Tools.getResString("schema.tag.opt").toUpperCase();
            data[5][0]=Tools.getResString("schema.tag.len2").toUpperCase();
            data[6][0]=Tools.getResString("schema.tag.repeat").toUpperCase();
            data[0][1]=field.getID();
            data[1][1]=field.getName();
            data[2][1]=field.getDataType();
            data[3][1]=field.getPosition();
            data[4][1]=field.getOptionality();
            data[5][1]=field.getMaxLength();
            data[6][1]=field.getRepetition();
        }else if(node instanceof Comp){
            Comp comp = (Comp)node;
            data = new Object[3][2];
            data[0][0]=Tools.getResString("schema.tag.dt").toUpperCase();
            data[1][0]=Tools.getResString("schema.tag.name").toUpperCase();
            data[2][0]=Tools.getResString("schema.tag.seq2").toUpperCase();
            data[0][1]=comp.getDataType();
            data[1][1]=comp.getName();
            data[2][1]=comp.getSeq();
        }else if(node instanceof SubComp){
            SubComp subcomp = (SubComp)node;
            data = new Object[3][2];
            data[0][0]=Tools.getResString("schema.tag.dt").toUpperCase();
            data[1][0]=Tools.getResString("schema.tag.name").toUpperCase();
            data[2][0]=Tools.getResString("schema.tag.seq2").toUpperCase();
            data[0][1]=subcomp.getDataType();
            data[1][1]=subcomp.getName();
            data[2][1]=subcomp.getSeq();
        }
        return data;
    }
    
    /**
     * One row per segment in list order: column 0 is the 1-based row number, column 1 the ID and
     * column 2 the name. colLength must be at least 3, and any further columns stay null.
     */
    public Object[][] getLibSegData(int colLength){
        Object obj = null;
        Object data[][] = new Object[seglist.size()][colLength];
        
        for(int i=0; i<seglist.size(); i++){
            Segment seg = (Segment)seglist.get(i);
            data[i][0] = new Integer(i+1);
            data[i][1] = seg.getID();
            data[i][2] = seg.getName();
        }
        return data;
    }
    
    public Object[][] getLibFldData(int colLength, int index){
        Object data[][]=null;
        // index selects a segment in seglist and must be in range. Each field row fills columns 0
        // to 3 with ID, name, data type and maximum length, so colLength must be at least 4. A
        // list entry that is not a Field leaves its row all null.
        Segment seg = (Segment)seglist.get(index);
        data = new Object[seg.getFieldList().size()][colLength];
        Object obj = null;
        
        for(int i=0; i<seg.getFieldList().size(); i++){
            obj = seg.getFieldList().get(i);
            if(obj instanceof Field){
                Field ele = (Field)obj;
                data[i][0] = ele.getID();
                data[i][1] = ele.getName();
                data[i][2] = ele.getDataType();
                data[i][3] = ele.getMaxLength();
            }
        }
        
        return data;
    }

    public Segment getCopySegment(int index){
        Segment seg = (Segment)seglist.get(index);
        // Segment.clone copies the segment's values and clones each field into a new list, so
        // editing the copy's values or field list leaves the stored segment unchanged.
        return (Segment)seg.clone();
    }

    public Vector getSegList(){
        // Returns the live list, not a copy, so changes made through it are seen by every method
        // here.
        return seglist;
    }
}
