/*
 * Reports a parse failure in a message-structure definition, pairing an integer error code with a
 * readable text. The public code constants are indexes into errormessages, so their values must
 * stay in step with the array order.
 */
package hl7v2;

import common.Tools;

/**
 * message parsing exception
 */
public class MsgParserException extends java.lang.Exception {

  public final static int UNKNOWN_ERROR = 0;
  public final static int MISSING_LEFT_BRACE = 1;
  public final static int MISSING_LEFT_BRACKET = 2;
  public final static int MISSING_LEFT_ANGLE_BRACKET = 3;
  public final static int NEED_MORE_THAN2_SEGMENTS = 4;
  public final static int OPTION_NOT_ALLOWED_IN_CHOICE = 5;
  public final static int MISSING_RIGHT_ANGLE_BRACKET = 6;
  public final static int MISSING_RIGHT_BRACE = 7;
  public final static int MISSING_RIGHT_BRACKET = 8;
  public final static int INVALID_CHARACTER = 9;
  
  /**
   * Filled once, when the class is initialized, by looking up each resource key through
   * Tools.getResString.
   */
  final static String[] errormessages = {
    Tools.getResString("HL7.msg.parsing.unknown.error"),
    Tools.getResString("HL7.msg.parsing.missing.left.brace"),
    Tools.getResString("HL7.msg.parsing.missing.left.bracket"),
    Tools.getResString("HL7.msg.parsing.missing.left.angle.bracket"),
    Tools.getResString("HL7.msg.parsing.need.more.seg.in.choice"),
    Tools.getResString("HL7.msg.parsing.not.allowed.in.choice"),
    Tools.getResString("HL7.msg.parsing.missing.right.angle.bracket"),
    Tools.getResString("HL7.msg.parsing.missing.right.brace"),
    Tools.getResString("HL7.msg.parsing.missing.right.bracket"),
    Tools.getResString("HL7.msg.invalid.character")
  };
  
  private int errorcode;
  
  /**
   * errorcode keeps the int default 0, which is UNKNOWN_ERROR.
   */
  public MsgParserException(){
    super();
  }

  public MsgParserException(String msg){
    super(msg);
    errorcode = UNKNOWN_ERROR;
  }
  
  public MsgParserException(int line, int pos, int errorcode){
    super("Line '"+line+"', Position '"+pos+"': "+errormessages[errorcode]);
    this.errorcode = errorcode;
  }
  
  /**
   * Builds its message from the code's text followed by the caller's detail, with no line or
   * position.
   */
  public MsgParserException(int errorcode, String msg){
    super(errormessages[errorcode]+": "+msg);
    this.errorcode = errorcode;
  }

public int getErrorcode() {
  return errorcode;
}

public void setErrorcode(int errorcode) {
  this.errorcode = errorcode;
}
}
