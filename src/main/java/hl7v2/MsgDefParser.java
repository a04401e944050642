/*
 * Checks and parses a text outline of a message's structure, in which whitespace separates segment
 * IDs, [] marks an optional part, {} a repeating part, <A|B> a choice, and '#' a comment to the
 * end of the line. validateMsg scans the text once, counting delimiters, and throws a
 * MsgParserException with the line and position. parserMsg does no checking of its own, so input
 * should pass validateMsg first. It splits the text into plain segment runs for processSegment and
 * balanced regions for processGroup, which recurses into nested regions, and the option codes
 * passed down are turned into occurrence limits by setOption.
 */
package hl7v2;

public class MsgDefParser {
  
  //option values
  private final static byte OPT_1_1 = 0;
  /**
   * Occurrence codes: OPT_1_1 means exactly once, OPT_0_1 optional, OPT_0_MAX optional and
   * repeating, and OPT_1_MAX required and repeating.
   */
  private final static byte OPT_0_1 = 1;
  private final static byte OPT_0_MAX = 2;
  private final static byte OPT_1_MAX = 3;
  
  /**
   * Only the last character of the platform line separator counts as a line end, so with "\r\n" it
   * is '\n' that advances line; pos is the 1-based column of the character being checked.
   */
  public static void validateMsg(String msgdef) throws MsgParserException{
    int lbk = 0;//left bracket
    int rbk = 0;
    int lbr = 0;//left brace
    int rbr = 0;
    int lbrk = 0;//left angle bracket
    int rbrk = 0;
    int vbar = 0;//vertical bar
    int line = 1;
    int pos = 0;
    String stLineSep = System.getProperty("line.separator");
    char linesepchar = stLineSep.charAt(stLineSep.length()-1);
    //check unmatched braces and invalid characters
    for(int i=0; i<msgdef.length(); i++){
      char c = msgdef.charAt(i);
      pos++;
      if(isInvalidChar(c)){
        throw new MsgParserException(line, pos, MsgParserException.INVALID_CHARACTER);
      }else{
        // skipLine returns the index of the line end, and the loop's increment steps over it, so a
        // comment line advances line exactly once.
        if(c=='#'){
          i = skipLine(msgdef, i);
          line++;
          pos = 0;
        }else{
          if(c==linesepchar){
            line++;
            pos = 0;
          }
          if(c=='['){
            lbk++;
          }
          if(c==']'){
            rbk++;
          }
          if(c=='{'){
            lbr++;
          }
          if(c=='}'){
            rbr++;
          }
          if(c=='<'){
            lbrk++;
          }
          if(c=='>'){
            rbrk++;
          }
          if(c=='|'){
            vbar++;
          }
          // The counters restart whenever every bracket and brace opened since the last reset is
          // closed, so each top-level region is checked on its own; in "[{A}]" the reset comes at
          // ']' and not at '}'.
          if((lbk>0||lbr>0)&&lbk==rbk&&lbr==rbr){
            lbk=0;
            rbk=0;
            lbr=0;
            rbr=0;
          }
          //clear '<' and '>' counters
          if(lbrk==1&&rbrk==1){
            if(vbar==0){
              throw new MsgParserException(line, pos, MsgParserException.NEED_MORE_THAN2_SEGMENTS);
            }
            vbar = 0;
            lbrk = 0;
            rbrk = 0;
          }
          
          // lbrk is still 1 only while a choice is open, because a closing '>' resets it above;
          // any bracket or brace met in that state is rejected.
          if((lbrk==1)&&((c=='[')||(c==']')||(c=='{')||(c=='}'))){
            throw new MsgParserException(line, pos, MsgParserException.OPTION_NOT_ALLOWED_IN_CHOICE);
          }
          // A closer that outnumbers its openers fails at once, reporting the position of that
          // closer.
          if(rbk>lbk){
            throw new MsgParserException(line, pos, MsgParserException.MISSING_LEFT_BRACKET);
          }
          if(rbr>lbr){
            throw new MsgParserException(line, pos, MsgParserException.MISSING_LEFT_BRACE);
          }
          if(rbrk>lbrk){
            throw new MsgParserException(line, pos, MsgParserException.MISSING_LEFT_ANGLE_BRACKET);
          }
        }
      }
    }
    // Unclosed openers can only be detected after the whole text is read, so they are reported at
    // the position of the last character.
    if((lbrk==1)&&(rbrk==0)){
      throw new MsgParserException(line, pos, MsgParserException.MISSING_RIGHT_ANGLE_BRACKET);
    }
    if(rbk<lbk){
      throw new MsgParserException(line, pos, MsgParserException.MISSING_RIGHT_BRACKET);
    }
    if(rbr<lbr){
      throw new MsgParserException(line, pos, MsgParserException.MISSING_RIGHT_BRACE);
    }
  }
  
  /**
   * Buffers characters and flushes them at region boundaries. For "MSH [EVN] PID", "MSH " is
   * flushed as a required segment when '[' opens, "[EVN]" goes to processGroup when its counts
   * balance, and " PID" is flushed after the loop.
   */
  public static void parserMsg(String msgdef, HL7Doc hl7doc){
    int lbk = 0;//left bracket
    int rbk = 0;
    int lbr = 0;//left brace
    int rbr = 0;
    StringBuffer temp = new StringBuffer();//holder to handle Segments and Groups
    for(int i=0; i<msgdef.length(); i++){
      char c = msgdef.charAt(i);
      if(c=='#'){
        i = skipLine(msgdef, i);
      }else{
        if(c=='['){
          lbk++;
        }
        if(c==']'){
          rbk++;
        }
        if(c=='{'){
          lbr++;
        }
        if(c=='}'){
          rbr++;
        }
        // True only for the first opener of a top-level region, which ends the run of plain
        // segments buffered before it.
        if(((c=='[')&&(lbk==1)&&(rbk==0)&&(lbr==0)&&(rbr==0))||
           ((c=='{')&&(lbr==1)&&(rbr==0)&&(lbk==0)&&(rbk==0))){
          processSegment(temp, hl7doc, OPT_1_1);
          temp.delete(0, temp.length());
        }
        //add current char to the buffer
        temp.append(c);
        // At this point the buffer holds the complete region with its outer delimiters, which
        // processGroup needs in order to read the option.
        if((lbk>0||lbr>0)&&lbk==rbk&&lbr==rbr){
          processGroup(temp, hl7doc);
          temp.delete(0, temp.length());
          lbk=0;
          rbk=0;
          lbr=0;
          rbr=0;
        }
      }
    }
    processSegment(temp, hl7doc, OPT_1_1);
  }
  
  /**
   * Splits on whitespace, and each token becomes a Segment with the given option, added to a
   * document or group parent and dropped for any other parent type. A '<' hands over to
   * processChoice, whose returned index of '>' the loop increment steps past.
   */
  private static void processSegment(StringBuffer segs, Object parent, byte option) {
    StringBuffer temp = new StringBuffer();
    for(int i=0; i<segs.length(); i++){
      char c = segs.charAt(i);
      if(Character.isWhitespace(c)){
        if(temp.length()>0){
          Segment seg = new Segment();
          seg.setID(temp);
          setOption(seg, option);
          if(parent instanceof HL7Doc){
            ((HL7Doc)parent).addSegment(seg);
          }else if(parent instanceof Group){
            ((Group)parent).addSeg(seg);
          }
          temp.delete(0, temp.length());
        }
      }else if(c=='<'){
        i = processChoice(segs, i, parent);
      }else{
        temp.append(c);
      }
    }
    // Flushes a final token that has no trailing whitespace after it.
    if(temp.length()>0){
      Segment seg = new Segment();
      seg.setID(temp);
      setOption(seg, option);
      if(parent instanceof HL7Doc){
        ((HL7Doc)parent).addSegment(seg);
      }else if(parent instanceof Group){
        ((Group)parent).addSeg(seg);
      }
    }
  }
  
  /**
   * For "[EVN]" the interior holds one token, so no Group is made and EVN itself becomes optional;
   * for "{[A B]}" a Group with OPT_0_MAX is added, and A and B become required members of it.
   */
  private static void processGroup(StringBuffer group, Object parent) {
    byte opt = processGroupOption(group);
    if(isGroup(group)){
      Group grp = new Group();
      setOption(grp, opt);
      if(parent instanceof HL7Doc){
        ((HL7Doc)parent).addSegment(grp);
      }else{
        ((Group)parent).addSeg(grp);
      }
      parent = grp;
      //now at segment level, reset options
      opt = OPT_1_1;
    }
    int lbk = 0;//left bracket
    int rbk = 0;
    int lbr = 0;//left brace
    int rbr = 0;
    StringBuffer temp = new StringBuffer();//holder to handle Segments and Groups
    // The interior is split exactly as parserMsg splits the whole text, and nested regions recurse
    // into processGroup under the current parent.
    for(int i=0; i<group.length(); i++){
      char c = group.charAt(i);
      if(c=='['){
        lbk++;
      }
      if(c==']'){
        rbk++;
      }
      if(c=='{'){
        lbr++;
      }
      if(c=='}'){
        rbr++;
      }
      if(((c=='[')&&(lbk==1)&&(rbk==0)&&(lbr==0)&&(rbr==0))||
         ((c=='{')&&(lbr==1)&&(rbr==0)&&(lbk==0)&&(rbk==0))){
        processSegment(temp, parent, opt);
        temp.delete(0, temp.length());
      }
      //add current char to the buffer
      temp.append(c);
      if((lbk>0||lbr>0)&&lbk==rbk&&lbr==rbr){
        processGroup(temp, parent);
        temp.delete(0, temp.length());
        lbk=0;
        rbk=0;
        lbr=0;
        rbr=0;
      }
    }
    processSegment(temp, parent, opt);
  }
  
  /**
   * Reads from i up to '>', keeping only characters that are neither whitespace nor '<', then
   * splits on '|'. The Choice is added to its parent before its members, and the first ID also
   * names the choice; the index of '>' is returned.
   */
  private static int processChoice(StringBuffer segs, int i, Object parent) {
    StringBuffer temp = new StringBuffer();
    while(segs.charAt(i)!='>'){
      if((!Character.isWhitespace(segs.charAt(i)))&&(segs.charAt(i)!='<')){
        temp.append(segs.charAt(i));
      }
      i++;
    }
    String[] ids = temp.toString().split("\\|");
    Choice choice = new Choice();
    if(parent instanceof HL7Doc){
      ((HL7Doc)parent).addSegment(choice);
    }else{
      ((Group)parent).addSeg(choice);
    }
    for(int j=0; j<ids.length; j++){
      String segid = ids[j].trim();
      Segment seg = new Segment();
      seg.setID(segid);
      if(j==0){
        choice.setID(segid);
      }
      choice.addSeg(seg);
    }
    return i;
  }
  
  /**
   * Rewrites the buffer to the region's interior and returns the combined option; both "{[A]}" and
   * "[{A}]" give OPT_0_MAX with the interior "A".
   */
  private static byte processGroupOption(StringBuffer group) {
    byte opt = OPT_1_1;
    String temp = group.toString();
    temp = temp.trim();
    if(temp.startsWith("{")&&temp.endsWith("}")){
      opt = OPT_1_MAX;
      temp = temp.substring(1, temp.length()-1);
      temp = temp.trim();
      // isOuterLoop keeps "{[A] [B]}" at OPT_1_MAX: the interior "[A] [B]" starts and ends with
      // brackets, but they belong to two separate regions.
      if(temp.startsWith("[")&&temp.endsWith("]")&&isOuterLoop(temp, '[')){
        opt = OPT_0_MAX;
        temp = temp.substring(1, temp.length()-1);  
      }
    }else if(temp.startsWith("[")&&temp.endsWith("]")){
      opt = OPT_0_1;
      temp = temp.substring(1, temp.length()-1);
      temp = temp.trim();
      if(temp.startsWith("{")&&temp.endsWith("}")&&isOuterLoop(temp, '{')){
        opt = OPT_0_MAX;
        temp = temp.substring(1, temp.length()-1);  
      }
    }
    group.delete(0, group.length());
    group.append(temp);
    return opt;
  }
  
  /**
   * Scans only the interior between the first and last characters. A closing delimiter that
   * outnumbers its openers means the first opener closes early, so the outer pair is not one
   * construct.
   */
  private static boolean isOuterLoop(String temp, char delimiter) {
    int lbk = 0;//left bracket
    int rbk = 0;
    int lbr = 0;//left brace
    int rbr = 0;
    for(int i=1; i<(temp.length()-1); i++){
      char c = temp.charAt(i);
      if(c=='['){
        lbk++;
      }
      if(c==']'){
        rbk++;
      }
      if(c=='{'){
        lbr++;
      }
      if(c=='}'){
        rbr++;
      }
      if(delimiter=='['&&c==']'&&rbk>lbk){
        return false;
      }
      if(delimiter=='{'&&c=='}'&&rbr>lbr){
        return false;
      }
    }
    return true;
  }
  
  /**
   * Whitespace left after trimming means at least two tokens. A choice also makes a group, as
   * only a group carries the option.
   */
  private static boolean isGroup(StringBuffer group) {
    String temp = group.toString().trim();
    for(int i=0; i<temp.length(); i++){
      if(Character.isWhitespace(temp.charAt(i))||(temp.charAt(i)=='<')){
        return true;
      }
    }
    return false;
  }
  
  /**
   * OPT_1_1 sets nothing, leaving the object's own defaults; repeating is recorded as the maximum
   * string ">1", and objects other than Group and Segment are ignored.
   */
  private static void setOption(Object obj, byte option){
    if(obj instanceof Group){
      Group group = (Group)obj;
      if(option==OPT_0_1){
        group.setMinOccurs("0");//should be set min occurrence only
      }else if(option==OPT_1_MAX){
        group.setMaxOccurs(">1");//should be set max occurrence only
      }else if(option==OPT_0_MAX){
        group.setMinOccurs("0");
        group.setMaxOccurs(">1");
      }
    }else if(obj instanceof Segment){
      Segment seg = (Segment)obj;
      if(option==OPT_0_1){
        seg.setMinOccurs("0");
      }else if(option==OPT_1_MAX){
        seg.setMaxOccurs(">1");
      }else if(option==OPT_0_MAX){
        seg.setMinOccurs("0");
        seg.setMaxOccurs(">1");
      }
    }
  }
  
  /**
   * Returns the index of the line-end character, or the text length when none follows; for "#x\nA"
   * starting at index 0 it returns 2.
   */
  private static int skipLine(String msgdef, int i){
    String stLineSep = System.getProperty("line.separator");
    char sepchar = stLineSep.charAt(stLineSep.length()-1);
    while(i<msgdef.length() && msgdef.charAt(i)!=sepchar){
      i++;
    }
    return i;
  }
  
  /**
   * Returns true when ch occurs anywhere in spechar.
   */
  private static boolean isInvalidChar(char ch){
    String spechar = "~!@$%^&*()__+";
    if(spechar.lastIndexOf(ch)<0){
      return false;
    }
    return true;
  }

}
