/*
 * Builds an IDoc schema tree from the text of a .def file, all inside the constructor. It loads
 * the whole file into a char buffer and seeds the top-level list with a fixed control-record
 * segment. It then reads whitespace-separated words: keywords set the nesting flags and call
 * action, which pulls the following word or the rest of the line through getNextWord or
 * getNextLine from the same cursor. Segments, fields and field values are built in the segment,
 * element and evalue fields, and a group's later segments nest under its first segment through the
 * cSegList stack. The getters only hand out the finished results.
 */
package idoc;

import common.SchemaProp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

/**
 * This class parses a SAP IDoc schema from a .def file.
 */
 
class IDocDEFSchemaParser {
	
	/**
	 * Keywords of the definition text; the constructor compares each whitespace-separated word
	 * with them exactly, case included, and skips any word that matches none.
	 */
	private static final String BEGIN_RECORD_SECTION = "BEGIN_RECORD_SECTION";
	private static final String BEGIN_CONTROL_RECORD = "BEGIN_CONTROL_RECORD";
	private static final String BEGIN_FIELDS = "BEGIN_FIELDS";
	private static final String NAME = "NAME";
	private static final String TEXT = "TEXT";
	private static final String TYPE = "TYPE";
	private static final String LENGTH = "LENGTH";
	private static final String FIELD_POS = "FIELD_POS";
	private static final String BYTE_FIRST = "BYTE_FIRST";
	private static final String BYTE_LAST = "BYTE_LAST";
	private static final String VALUE_TABLE = "VALUE_TABLE";
	private static final String VALUE = "VALUE";
	private static final String VALUE_TEXT = "VALUE_TEXT";
	private static final String END_FIELDS = "END_FIELDS";
	private static final String END_CONTROL_RECORD = "END_CONTROL_RECORD";
	private static final String BEGIN_DATA_RECORD = "BEGIN_DATA_RECORD";
	private static final String END_DATA_RECORD = "END_DATA_RECORD";
	private static final String BEGIN_STATUS_RECORD = "BEGIN_STATUS_RECORD";
	private static final String END_STATUS_RECORD = "END_STATUS_RECORD";
	private static final String END_RECORD_SECTION = "END_RECORD_SECTION";
	
	private static final String BEGIN_SEGMENT_SECTION = "BEGIN_SEGMENT_SECTION";
	private static final String BEGIN_IDOC = "BEGIN_IDOC";
	private static final String BEGIN_SEGMENT = "BEGIN_SEGMENT";
	private static final String BEGIN_GROUP = "BEGIN_GROUP";
	private static final String SEGMENTTYPE = "SEGMENTTYPE";
	private static final String LEVEL = "LEVEL";
	private static final String STATUS = "STATUS";
	private static final String LOOPMIN = "LOOPMIN";
	private static final String LOOPMAX = "LOOPMAX";
	private static final String END_SEGMENT = "END_SEGMENT";
	private static final String END_GROUP = "END_GROUP";
	private static final String END_IDOC = "END_IDOC";
	/**
	 * Checked in getNextWord rather than in the constructor: reading this word ends the scan, so
	 * anything after it in the file is ignored.
	 */
	private static final String END_SEGMENT_SECTION = "END_SEGMENT_SECTION";
	
	/**
	 * Codes passed to action to choose its branch; a code with no case there does nothing.
	 */
	private static final byte EVT_START_CONTROL_REC = 0;
	private static final byte EVT_END_CONTROL_REC = 1;
	private static final byte EVT_START_DATA_REC = 2;
	private static final byte EVT_END_DATA_REC = 3;
	private static final byte EVT_START_STATUS_REC = 4;
	private static final byte EVT_END_STATUS_REC = 5;
	private static final byte EVT_START_GROUP = 6;
	private static final byte EVT_GROUP_STATUS = 7;
	private static final byte EVT_GROUP_MIN = 8;
	private static final byte EVT_GROUP_MAX = 9;
	private static final byte EVT_END_GROUP = 10;
	private static final byte EVT_START_SEG = 11;
	private static final byte EVT_SEG_TYPE = 12;
	private static final byte EVT_SEG_LEVEL = 13;
	private static final byte EVT_SEG_STATUS = 14;
	private static final byte EVT_SEG_MIN = 15;
	private static final byte EVT_SEG_MAX = 16;
	private static final byte EVT_END_SEG = 17;
	private static final byte EVT_START_FLD = 18;
	private static final byte EVT_FLD_NAME = 19;
	private static final byte EVT_FLD_TEXT = 20;
	private static final byte EVT_FLD_TYPE = 21;
	private static final byte EVT_FLD_LEN = 22;
	private static final byte EVT_FLD_VALUE = 23;
	private static final byte EVT_FLD_VALUETXT = 24;
	private static final byte EVT_END_FLD = 25;
	
	/**
	 * Created in the constructor and only handed out by getSchemaProp; this class sets nothing on
	 * it.
	 */
	private SchemaProp schemaprop;
	/**
	 * Nothing in this class changes it, so getIDocType returns this initial value.
	 */
	private String idocType = "IDOC";
	/**
	 * Field being filled; NAME creates it and END_FIELDS clears it, so a TEXT outside a field
	 * block is not attached to the last field.
	 */
	private Element element;
	/**
	 * Segment being filled; every later segment keyword writes into it until the next
	 * BEGIN_SEGMENT replaces it.
	 */
	private Segment segment;
	/**
	 * Value entry created by VALUE; it reaches the field only when a VALUE_TEXT follows.
	 */
	private ElementValue evalue;
	/**
	 * Top-level list returned by getElementList: the control record first, then, in file order,
	 * each segment outside any group and each first segment of an outermost group.
	 */
	private Vector elementList;
	/**
	 * Stack of group head segments, top at the end: a group's first segment is pushed at
	 * SEGMENTTYPE and popped at END_GROUP, and later segments of that group are added under the
	 * top.
	 */
	private LinkedList cSegList;

	private char[] filebuf;					// file content buffer
	private int curpos;					// current position
	private int endpos;						// end position
	/**
	 * Set when the cursor reaches endpos or END_SEGMENT_SECTION is read; the main loop stops after
	 * the current word, and every read in action is skipped from then on.
	 */
	private boolean eof = false;	
	
	private boolean idocflag;			// flag of "Inside Idoc definition"
	private boolean segflag;			// flag of "Inside Segment definition"
	/**
	 * Group nesting depth: BEGIN_GROUP adds one and END_GROUP takes one off, so 0 means outside
	 * any group and 1 the outermost group.
	 */
	private int groupflag;					// flag of "Inside Group definition"
	/**
	 * Reset at each BEGIN_GROUP and not restored at END_GROUP; the value 1 marks the group's first
	 * segment, the head that its later segments nest under.
	 */
	private int segcountingroup;	// the number of segments inside group
	/**
	 * These three hold the last group's STATUS, LOOPMIN and LOOPMAX words; a nested group
	 * overwrites the outer group's values, and groupmin and groupmax are multiplied into each
	 * group head at END_SEGMENT.
	 */
	private StringBuffer groupstatus = new StringBuffer();	// group status
	private StringBuffer groupmin = new StringBuffer();			// group min occurence
	private StringBuffer groupmax = new StringBuffer();
		
	/**
	 * constructor
	 * @param fileName
	 */
	public IDocDEFSchemaParser(String fileName) throws IOException {
		schemaprop = new SchemaProp();
		cSegList = new LinkedList();
		elementList = new Vector();
		
		File file = new File(fileName);
		// endpos is the file's length in bytes; it sizes filebuf, and both scanners stop when
		// curpos reaches it.
		endpos = (int) file.length();
		// A read error goes to the caller, which reports it.
		BufferedReader in = null;
		filebuf = new char[endpos];
		in = new BufferedReader(new FileReader(file));
		char[] buf = new char[1024];
		int n, cnt = 0;
		// read returns -1 at the end of the stream; each chunk of up to 1024 chars is appended at
		// offset cnt.
		while ((n = in.read(buf)) > 0) {
			System.arraycopy(buf, 0, filebuf, cnt, n);
			cnt += n;
		}
		in.close();
		
		// Added before parsing, so the control record is always element 0 of elementList.
		addControlRec();
		// Clears the control record's last field, so a TEXT met before the first NAME is not
		// attached to it.
		element = null;
		StringBuffer word = new StringBuffer();
		eof = false;
		// Each pass reads one word; a keyword's action reads its own argument words, so an
		// argument read that way is not tested as a keyword.
		while (!eof) {
			this.getNextWord(word);
			// BEGIN_IDOC and END_IDOC only toggle idocflag; the words after them are read on later
			// passes as ordinary words.
			if (BEGIN_IDOC.equals(word.toString())) {
			  idocflag = true;
			  continue;
			}
			if (END_IDOC.equals(word.toString())) {
			  idocflag = false;
			  continue;
			}
			
			// Resetting the count makes the next segment the head of the new group.
			if (BEGIN_GROUP.equals(word.toString())) {
				segcountingroup = 0;
			  groupflag++;
			  continue;
			}
			// The depth drops before the pop; this needs a head pushed for the group, since
			// removeLast on an empty LinkedList throws NoSuchElementException.
			if (END_GROUP.equals(word.toString())) {
			  groupflag--;
			  this.action(EVT_END_GROUP);
			  continue;
			}
			// The count rises only inside a group; the segment is created here but is placed in
			// the tree only when its SEGMENTTYPE is read.
			if (BEGIN_SEGMENT.equals(word.toString())) {
				if (groupflag > 0) {
					segcountingroup++;
				}
				segflag = true;
			  this.action(EVT_START_SEG);
			  continue;
			}
			if (SEGMENTTYPE.equals(word.toString())) {
			  if (segflag) {
					this.action(EVT_SEG_TYPE);
			  }
			  continue;
			}
			// Outside the IDoc block STATUS is skipped; inside it, an open segment takes the word,
			// otherwise it goes to the current group.
			if (STATUS.equals(word.toString())) {
			  if (idocflag) {	// group status can only appear in top level
					if (segflag) {
			      this.action(EVT_SEG_STATUS);
					}
					else {
						this.action(EVT_GROUP_STATUS);
					}
			  }
			  continue;
			}
			// Routed like STATUS: the number goes to the open segment if there is one, otherwise
			// to the group.
			if (LOOPMIN.equals(word.toString())) {
			  if (idocflag) {	// group status can only appear in top level
					if (segflag) {
			      this.action(EVT_SEG_MIN);
					}
					else {
						this.action(EVT_GROUP_MIN);
					}
			  }
			  continue;
			}
			if (LOOPMAX.equals(word.toString())) {
			  if (idocflag) {	// group status can only appear in top level
					if (segflag) {
			      this.action(EVT_SEG_MAX);
					}
					else {
						this.action(EVT_GROUP_MAX);
					}
			  }
			  continue;
			}
			// Closing the segment lets a following STATUS, LOOPMIN or LOOPMAX reach the group
			// instead.
			if (END_SEGMENT.equals(word.toString())) {
			  this.action(EVT_END_SEG);
			  segflag = false;
			  continue;
			}
			// Field keywords count inside a segment or anywhere between BEGIN_IDOC and END_IDOC;
			// before BEGIN_IDOC they are skipped, so field lists there add nothing and the control
			// record comes only from addControlRec.
			if (BEGIN_FIELDS.equals(word.toString())) {
				if (segflag || idocflag) {
			    this.action(EVT_START_FLD);
			  }
			  continue;
			}
			if (NAME.equals(word.toString())) {
				if (segflag || idocflag) {
			    this.action(EVT_FLD_NAME);
			  }
			  continue;
			}
			if (TEXT.equals(word.toString())) {
				if (segflag || idocflag) {
			    this.action(EVT_FLD_TEXT);
			  }
			  continue;
			}
			if (TYPE.equals(word.toString())) {
				if (segflag || idocflag) {
			    this.action(EVT_FLD_TYPE);
			  }
			  continue;
			}
			if (VALUE.equals(word.toString())) {
				if (segflag || idocflag) {
		      this.action(EVT_FLD_VALUE);
			  }
			  continue;
			}
			if (VALUE_TEXT.equals(word.toString())) {
				if (segflag || idocflag) {
		      this.action(EVT_FLD_VALUETXT);
			  }
			  continue;
			}
			if (LENGTH.equals(word.toString())) {
				if (segflag || idocflag) {
			    this.action(EVT_FLD_LEN);
			  }
			  continue;
			}
			if (END_FIELDS.equals(word.toString())) {
				if (segflag || idocflag) {
			    this.action(EVT_END_FLD);
			  }
			  continue;
			}
		}
	}

	
	/**
	 * Runs one parse event against the shared state; most branches read their argument with
	 * getNextWord or getNextLine, skip that read once eof is set, and write the result into
	 * segment, element or evalue.
	 */
	protected void action(byte ID) {
		switch (ID) {
		/** group start event */
		case EVT_START_GROUP:
		  break;

  	/** fetch group status */
		case EVT_GROUP_STATUS:
		  if (!eof) {
			  this.getNextWord(groupstatus);
		  }
		  break;

		/** fetch group min occurence */
		case EVT_GROUP_MIN:
		  if (!eof) {
			  this.getNextWord(groupmin);
		  }
		  break;

		/** fetch group max occurence */
		case EVT_GROUP_MAX:
		  if (!eof) {
			  this.getNextWord(groupmax);
		  }
		  break;

		/** group end event */
		case EVT_END_GROUP:
			// Drops the head of the group just closed, so later segments of the enclosing group
			// nest under that group's own head again.
			cSegList.removeLast();
		  break;

		/** segment start event */
		case EVT_START_SEG: 
			// The word after BEGIN_SEGMENT goes into the annotation; the segment's name is set
			// later from SEGMENTTYPE.
			segment = new Segment();
			StringBuffer name = new StringBuffer();
		  if (!eof) {
			  this.getNextWord(name);
			  segment.setAnnotation("Type Definition: " + name);
		  }
		  break;
		
		/** fetch segment type */
		case EVT_SEG_TYPE:
		  name = new StringBuffer();
		  if (!eof) {
		  	this.getNextWord(name);
			  segment.setName(name);
		  }
		  // Outside groups, or as head of an outermost group, the segment joins the top-level
		  // list, and a head is also pushed; other segments go under the top head, and a nested
		  // group's head is pushed too. Example: group A, B, then nested group C, D, then E gives
		  // A top-level with B, C and E below it and D under C, because C is popped at the inner
		  // END_GROUP and E counts 3 and lands under A.
		  if (groupflag == 0 || (groupflag == 1 && segcountingroup == 1)) {
		  	elementList.add(segment);
		  	if (groupflag == 1 && segcountingroup == 1) {
		  		cSegList.add(segment);
		  	}
		  }
		  else {
		  	// getLast needs a head on the stack and throws NoSuchElementException when it is
		  	// empty.
		  	Segment seg = (Segment)cSegList.getLast();
			  seg.addElement(segment);
			  if (segcountingroup == 1) {
			  	cSegList.add(segment);
	  		}
		  }
		  break;

		/** fetch segment status */
		case EVT_SEG_STATUS:
		  StringBuffer status = new StringBuffer();
		  if (!eof) {
		  	this.getNextWord(status);
		  	setStatus(segment, status);
		  }
		  break;

		/** fetch segment min occurence */
		case EVT_SEG_MIN:
		  StringBuffer min = new StringBuffer();
		  if (!eof) {
		  	this.getNextWord(min);
			  // parseLong strips leading zeros, e.g. 0000000001 becomes 1; a non-numeric word
			  // throws NumberFormatException out of the constructor.
			  segment.setMinOccurs("" + Long.parseLong(min.toString()));
		  }
		  break;

		/** fetch segment max occurence */
		case EVT_SEG_MAX:
		  StringBuffer max = new StringBuffer();
		  if (!eof) {
		  	this.getNextWord(max);
			  segment.setMaxOccurs("" + Long.parseLong(max.toString()));
		  }
		  break;

		/** segment end event */
		case EVT_END_SEG:
		  // Only a group head takes the group's bounds, multiplied into its own: LOOPMIN 1 and
		  // LOOPMAX 99 on a head with 1 and 1 give min 1 and max 99. Both group values and the
		  // segment's min and max must already hold numbers, and a product past the long range
		  // wraps without error.
		  if (groupflag > 0 && segcountingroup == 1) {
		  	segment.setMinOccurs("" + Long.parseLong(groupmin.toString()) * Long.parseLong(segment.getMinOccurs()));
		  	segment.setMaxOccurs("" + Long.parseLong(groupmax.toString()) * Long.parseLong(segment.getMaxOccurs()));
		  }
		  break;
		
		/** field start event */
		case EVT_START_FLD: 
		  break;
		
		/** fetch field name */
		case EVT_FLD_NAME:
			// Each NAME starts a new field in the current segment, so the field order follows the
			// file.
			element = new Element();
			segment.addElement(element);
			StringBuffer name1 = new StringBuffer();
		  if (!eof) {
		  	this.getNextWord(name1);
			  element.setName(name1);
		  }
		  break;
		
		/** fetch description */
		case EVT_FLD_TEXT:
		  StringBuffer desc = new StringBuffer();
		  if (!eof) {
		  	// TEXT reads the rest of the line, so a description can contain spaces. Only a
		  	// field's TEXT is kept; the IDoc's, a segment's or a group's comes with no field open.
		  	this.getNextLine(desc);
		  	if (element != null)
			    element.setAnnotation(desc);
		  }
		  break;
		
		/** fetch data type */
		case EVT_FLD_TYPE:
		  StringBuffer type = new StringBuffer();
		  if (!eof) {
		  	this.getNextWord(type);
			  setDatatype(element, type);
		  }
		  break;
		
		/** fetch length */
		case EVT_FLD_LEN:
		  StringBuffer maxlen = new StringBuffer();
		  if (!eof) {
		  	this.getNextWord(maxlen);
		  	// Normalised like the segment bounds, e.g. 000010 becomes 10.
		  	element.setMaxLength("" + Long.parseLong(maxlen.toString()));
		  }
		  break;

		/** fetch the value in "value field" */
		case EVT_FLD_VALUE:
			evalue = new ElementValue();
		  StringBuffer value = new StringBuffer();
		  if (!eof) {
		  	this.getNextWord(value);
		  	// Drops the first and last character of the word, e.g. a three-character word keeps
		  	// only its middle one; the word needs at least two characters or deleteCharAt throws,
		  	// and it cannot hold a blank because blanks end words.
		  	value = value.deleteCharAt(0);
		  	value = value.deleteCharAt(value.length() - 1);
		  	evalue.setValue(value);
		  }
		  break;

		/** fetch the text in "value field" */
		case EVT_FLD_VALUETXT:
		  StringBuffer valuetxt = new StringBuffer();
		  if (!eof) {
		  	// Reads the rest of the line, as TEXT does.
		  	this.getNextLine(valuetxt);
		  	evalue.setDesc(valuetxt);
		  }
		  // Added even when eof stopped the read; VALUE_TEXT needs an earlier VALUE in the same
		  // field, because it adds whatever evalue currently holds.
		  element.addValue(evalue);
		  break;
		
		/** filed end event */
		case EVT_END_FLD:
		  element = null;
		  break;
		}
	}

	/**
	 * fetch next line from the buffer
	 * @param  line (StringBuffer) the wrod string buffer
	 */ 
	private void getNextLine(StringBuffer line) {
		if (line.length() > 0) {
			line.delete(0, line.length());
		}
		if (eof) return;
		
		// The blank after the keyword is already consumed, so the text must start on the keyword's
		// line; leading blanks are dropped, inner and trailing ones kept, CR dropped anywhere, and
		// the LF ends the line and is consumed.
		while (true) {
		  // Reaching the end sets eof but keeps what was read so far.
		  if (curpos == endpos){
		  	eof = true;
		    return;
		  }
		  int ch = (int)filebuf[curpos++];
		  if (ch == 0x0a) {	// line feed
		    return;
		  }
		  if (ch == 0x0d) { // skip carriage return
		    continue;
		  }
		  if (ch == ' ') {	// skip leading blanks
		  	if (line.length() > 0) {
		  	   line.append((char)ch);
		  	}
		  	continue;
		  }
			line.append((char)ch);
		}
	}

	/**
	 * fetch next word from the buffer
	 * @param  word (StringBuffer) the wrod string buffer
	 */ 
	private void getNextWord(StringBuffer word) {
		if (word.length() > 0) {
			word.delete(0, word.length());
		}
		if (eof) return;
		
		// Any CR, LF or blank ends a word, and delimiters before it are skipped because an empty
		// word does not return. Example: on two blanks, NAME, a blank and X, it returns NAME and
		// leaves the cursor on X.
		while (true) {
		  // A last word with no trailing delimiter is still returned, with eof set.
		  if (curpos == endpos){
		  	eof = true;
		    return;
		  }
		  int ch = (int)filebuf[curpos++];
		  if (ch == 0x0d || ch == 0x0a || ch == 0x20 ) {	// carriage return|line feed|blank(space)
		    if (word.length() > 0) {
		    	if (END_SEGMENT_SECTION.equals(word.toString())) {
		        eof = true;
		      }
		      return;
		    }
		  }
		  else {
		  	word.append((char)ch);
		  }
		}
	}

	/**
	 * set element data type
	 * @param  element
	 * @param  word the datatype string buffer
	 */ 
	private void setDatatype(Element element, StringBuffer word) {

		// Prefix match on the type word: CHARACTER, DATS and TIMS map to string, date and time,
		// and any other type also becomes string.
		if (word.toString().startsWith("CHARACTER")) {
      element.setDataType("string");
		}
		else if (word.toString().startsWith("DATS")) {
      element.setDataType("date");
		}
		else if (word.toString().startsWith("TIMS")) {
      element.setDataType("time");
		}
		else {
      element.setDataType("string");
		}
	}

	/**
	 * set segment status
	 * @param  segment
	 * @param  word the segment string buffer
	 */ 
	private void setStatus(Segment segment, StringBuffer word) {

		// OPTIONAL maps to optional; MANDATORY and any other word map to required.
		if (word.toString().startsWith("OPTIONAL")) {
      segment.setUse("optional");
		}
		else if (word.toString().startsWith("MANDATORY")) {
      segment.setUse("required");
		}
		else {
      segment.setUse("required");
		}
	}

	/**
	 * add the SAP control record to the element list
	 */
	private void addControlRec() {
		
		// The fixed control-record layout with its field lengths. It leaves segment pointing at
		// its last entry until the first parsed segment replaces it.
		segment = new Segment();
	  segment.setName("EDI_DC");
	  segment.setAnnotation("Control Record");
	  segment.setMinOccurs("1");
	  segment.setMaxOccurs("1");
	  segment.setUse("required");
	  // The list holds this same Segment object, so the fields added below show up through it.
	  elementList.add(segment);
	  
		element = new Element();
		element.setName("TABNAM");
		element.setAnnotation("Name of table structure");
		element.setDataType("string");
		element.setMaxLength("10");
		segment.addElement(element);

		element = new Element();
		element.setName("MANDT");
		element.setAnnotation("Client");
		element.setDataType("string");
		element.setMaxLength("3");
		segment.addElement(element);

		element = new Element();
		element.setName("DOCNUM");
		element.setAnnotation("IDoc number");
		element.setDataType("string");
		element.setMaxLength("16");
		segment.addElement(element);

		element = new Element();
		element.setName("DOCREL");
		element.setAnnotation("SAP Release for IDoc");
		element.setDataType("string");
		element.setMaxLength("4");
		segment.addElement(element);

		element = new Element();
		element.setName("STATUS");
		element.setAnnotation("Status of IDoc");
		element.setDataType("string");
		element.setMaxLength("2");
		segment.addElement(element);

		element = new Element();
		element.setName("DIRECT");
		element.setAnnotation("Direction");
		element.setDataType("string");
		element.setMaxLength("1");
		segment.addElement(element);

		element = new Element();
		element.setName("OUTMOD");
		element.setAnnotation("Output mode");
		element.setDataType("string");
		element.setMaxLength("1");
		segment.addElement(element);

		element = new Element();
		element.setName("EXPRSS");
		element.setAnnotation("Overriding in inbound processing");
		element.setDataType("string");
		element.setMaxLength("1");
		segment.addElement(element);

		element = new Element();
		element.setName("TEST");
		element.setAnnotation("Test flag");
		element.setDataType("string");
		element.setMaxLength("1");
		segment.addElement(element);

		element = new Element();
		element.setName("IDOCTYP");
		element.setAnnotation("Name of basic type");
		element.setDataType("string");
		element.setMaxLength("30");
		segment.addElement(element);

		element = new Element();
		element.setName("CIMTYP");
		element.setAnnotation("Extension (defined by customer)");
		element.setDataType("string");
		element.setMaxLength("30");
		segment.addElement(element);

		element = new Element();
		element.setName("MESTYP");
		element.setAnnotation("Message type");
		element.setDataType("string");
		element.setMaxLength("30");
		segment.addElement(element);

		element = new Element();
		element.setName("MESCOD");
		element.setAnnotation("Message code");
		element.setDataType("string");
		element.setMaxLength("3");
		segment.addElement(element);

		element = new Element();
		element.setName("MESFCT");
		element.setAnnotation("Message function");
		element.setDataType("string");
		element.setMaxLength("3");
		segment.addElement(element);

		element = new Element();
		element.setName("STD");
		element.setAnnotation("EDI standard, flag");
		element.setDataType("string");
		element.setMaxLength("1");
		segment.addElement(element);

		element = new Element();
		element.setName("STDVRS");
		element.setAnnotation("EDI standard, version and release");
		element.setDataType("string");
		element.setMaxLength("6");
		segment.addElement(element);

		element = new Element();
		element.setName("STDMES");
		element.setAnnotation("EDI message type");
		element.setDataType("string");
		element.setMaxLength("6");
		segment.addElement(element);

		element = new Element();
		element.setName("SNDPOR");
		element.setAnnotation("Sender port (SAP System, external subsystem)");
		element.setDataType("string");
		element.setMaxLength("10");
		segment.addElement(element);

		element = new Element();
		element.setName("SNDPRT");
		element.setAnnotation("Partner type of sender");
		element.setDataType("string");
		element.setMaxLength("2");
		segment.addElement(element);

		element = new Element();
		element.setName("SNDPFC");
		element.setAnnotation("Partner Function of Sender");
		element.setDataType("string");
		element.setMaxLength("2");
		segment.addElement(element);

		element = new Element();
		element.setName("SNDPRN");
		element.setAnnotation("Partner number of sender");
		element.setDataType("string");
		element.setMaxLength("10");
		segment.addElement(element);

		element = new Element();
		element.setName("SNDSAD");
		element.setAnnotation("Sender address (SADR)");
		element.setDataType("string");
		element.setMaxLength("21");
		segment.addElement(element);

		element = new Element();
		element.setName("SNDLAD");
		element.setAnnotation("Logical address of sender");
		element.setDataType("string");
		element.setMaxLength("70");
		segment.addElement(element);

		element = new Element();
		element.setName("RCVPOR");
		element.setAnnotation("Receiver port");
		element.setDataType("string");
		element.setMaxLength("10");
		segment.addElement(element);

		element = new Element();
		element.setName("RCVPRT");
		element.setAnnotation("Partner type of recipient");
		element.setDataType("string");
		element.setMaxLength("2");
		segment.addElement(element);

		element = new Element();
		element.setName("RCVPFC");
		element.setAnnotation("Partner function of recipient");
		element.setDataType("string");
		element.setMaxLength("2");
		segment.addElement(element);

		element = new Element();
		element.setName("RCVPRN");
		element.setAnnotation("Partner number of recipient");
		element.setDataType("string");
		element.setMaxLength("10");
		segment.addElement(element);

		element = new Element();
		element.setName("RCVSAD");
		element.setAnnotation("Recipient address (SADR)");
		element.setDataType("string");
		element.setMaxLength("21");
		segment.addElement(element);

		element = new Element();
		element.setName("RCVLAD");
		element.setAnnotation("Logical address of recipient");
		element.setDataType("string");
		element.setMaxLength("70");
		segment.addElement(element);

		element = new Element();
		element.setName("CREDAT");
		element.setAnnotation("Created on");
		// CREDAT and CRETIM are the only date and time fields here; every other control field is a
		// string.
		element.setDataType("date");
		element.setMaxLength("8");
		segment.addElement(element);

		element = new Element();
		element.setName("CRETIM");
		element.setAnnotation("Time created");
		element.setDataType("time");
		element.setMaxLength("6");
		segment.addElement(element);

		element = new Element();
		element.setName("REFINT");
		element.setAnnotation("Transmission file (EDI Interchange)");
		element.setDataType("string");
		element.setMaxLength("14");
		segment.addElement(element);

		element = new Element();
		element.setName("REFGRP");
		element.setAnnotation("Message group (EDI Message Group)");
		element.setDataType("string");
		element.setMaxLength("14");
		segment.addElement(element);

		element = new Element();
		element.setName("REFMES");
		element.setAnnotation("Message (EDI Message)");
		element.setDataType("string");
		element.setMaxLength("14");
		segment.addElement(element);

		element = new Element();
		element.setName("ARCKEY");
		element.setAnnotation("Key for external message archive");
		element.setDataType("string");
		element.setMaxLength("70");
		segment.addElement(element);

		element = new Element();
		element.setName("SERIAL");
		element.setAnnotation("Serialization");
		element.setDataType("string");
		element.setMaxLength("20");
		segment.addElement(element);
	}

	/**
	 * get element list
	 */
	public Vector getElementList() {
		// Returns the live list, not a copy, so changes made by a caller show in later calls.
		return elementList;
	}

	/**
	 * get idoc type
	 */
	public String getIDocType() {
		return idocType;
	}

	/**
	 * get interface property
	 * @return  interface property
	 */
	public SchemaProp getSchemaProp() {
		return schemaprop;
	}
}
