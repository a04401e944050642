/*
 * Loads a whole file into a char array and reads through it with the cursor curpos. isValid skips
 * leading blanks, CR, LF and 0x0B, then checks that the first segment ID is "MSH", leaving curpos
 * at that ID. getSegID and getSegment look ahead and put curpos back. nextField consumes up to the
 * next '|' or line end, and nextSegment moves past the next CR and an LF that follows it. Once
 * eofdoc is set, the read methods return 0 or false and nothing clears it. analyzeField works only
 * on a field string it is given and records component counts in repeat and matrixList.
 */
package hl7v2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/*********************************************************
 *      HL7文件封装类，实际上有能力处理任何文件
 *
 *      文件内容按1024个字符的块读入内存
*********************************************************/
public class HL7File
{
	/**
	 * The two results isValid can return.
	 */
	public static final byte FILE_OPEN_OK  = 0;
	public static final byte FILE_NOT_HL7  = 1;
            		
	private char[] filebuf;
	
	private int curpos;
	
	private int endpos;
	
	private boolean eofdoc = false;	
	
	/**
	 * Set by analyzeField to the number of '~' in the last field it analyzed, so a field with no
	 * repetition gives 0.
	 */
	private int repeat;//域重复的次数
	
	/**
	 * One decimal string per component position, holding the largest subcomponent count seen at
	 * that position.
	 */
	private Vector	matrixList = new Vector(); // 用于记录Segment和含有子成分的域矩阵
	
	public HL7File(String filename) throws IOException
	{	    
		File file = new File(filename);
		// The buffer is sized by the file length in bytes, while FileReader decodes with the
		// platform default charset. With multi-byte text fewer chars arrive and the tail stays
		// '\0'. Read errors go to the caller.
		endpos = (int)file.length();
		
		// Read all the msg to memory as char array
		filebuf = new char [endpos];
		// Reads in 1024-char chunks until read returns -1 or 0, copying each chunk into the buffer
		// at offset cnt.
		BufferedReader in = new BufferedReader(new FileReader(file));
		char buf[] = new char[1024];
		int n;
		int cnt=0;
		while((n = in.read(buf)) > 0){
			System.arraycopy(buf, 0, filebuf, cnt, n);
			cnt += n;
		}
		in.close();
        
        // endpos becomes the index of the last char. Every scan stops when curpos reaches it, so
        // that last character is never consumed, and peeking filebuf[curpos] after a scan stays in
        // bounds. An empty file gives -1.
        endpos--;      
	}
	
	/**
	 * With endpos at 0, each later scan meets curpos >= endpos at once and reports the end without
	 * touching the null buffer. isValid returns FILE_NOT_HL7.
	 */
	public void close()
	{
		filebuf = null;
		curpos  = 0;
		endpos  = 0;
	}

	// HL7文件现在只是检查以MSH开头
    // 不继续检查是否有行分隔符
	public byte isValid()
	{
		// endpos is the length minus one, so a file of 0 or 1 characters is rejected here.
		if(endpos <= 0) {
			return FILE_NOT_HL7;
		}
		else {
			while(curpos < endpos) {
				int ch = (int)filebuf[curpos++];
				
				// Stops at the first character that is not a space, CR, LF or 0x0B.
				if(ch != (int)' ' && ch != (int)'\r' && ch != (int)'\n' && ch != (int)0xb) 
				{
					curpos--;   // back up
					break;
				} 
			} 
		}
                 
		StringBuffer id= new StringBuffer();
		// getSegID restores curpos, so on success the cursor stays at the start of "MSH".
		getSegID(id); 
			
		if(!id.toString().equals("MSH"))
			return FILE_NOT_HL7;
		else
			return FILE_OPEN_OK;
	}

	/**
	 * Only '\r' ends a segment here. A line ending only in '\n' is passed over, and the scan goes
	 * on to the next '\r'.
	 */
	public void nextSegment()
	{
		int ch;

		while(true)
		{
			if(curpos >= endpos)
			{
				eofdoc = true;
				return;
			}
			
			ch = (int)filebuf[curpos++];
			if(ch == (int)'\r') {
				break;
			}
		}
		if(filebuf[curpos]==(int)'\n')
		    curpos++;
	
		return;
	}
	
	// getSegment()实际只是把该段的全部字符做为ID返回
	// 不再对域进行解析
	public long getSegment(StringBuffer id)
	{
		if(eofdoc)
			return 0L;

		if(id.length()>0)
			id.delete(0, id.length());

		int filepos = curpos; 
		int ch;
		
		while(true)
		{
			if(curpos >= endpos)
			{
				eofdoc = true;
				return 0L;
			}
						
			ch = (int)filebuf[curpos++];
            if(ch == (int)'\r' || ch == (int)'\n')
            {
            	curpos = filepos;
                return id.length();
            }
            else
            	id.append((char)ch);
		} 	
	}	

	/**
	 * Consumes up to and including the next '|', CR or LF, and returns true only when '|' ended
	 * the field. For example, "PID|1|X\r" yields "PID" true, "1" true and "X" false.
	 */
	public boolean nextField(StringBuffer id)
	{
		if(eofdoc)
			return false;

		if(id.length()>0)
			id.delete(0, id.length());

		int ch;
		
		while(true)
		{
			if(curpos >= endpos)
			{
				eofdoc = true;
				return false;
			}
			
			ch = (int)filebuf[curpos++];
            if('|' == ch || ch == (int)'\r' || ch == (int)'\n')
            {
                break;
            }
            else
            	id.append((char)ch);
		} 
		
		if(ch == (int)'\r' || ch == (int)'\n')
	        return false;
	    else
	    	return true;
	}	

	// 
	// 取Segemnt ID
	//
	public long getSegID(StringBuffer id )
	{
		if(eofdoc)
			return 0L;

		if(id.length()>0)
			id.delete(0, id.length());

		int filepos = curpos;
		
		int ch;
		
		while(true)
		{
			if(curpos >= endpos)
			{
				eofdoc = true;
				return 0L;
			}
			
			ch = (int)filebuf[curpos++];
            if('|' == ch || ch == (int)'\r' || ch == (int)'\n')
            {
                break;
            }
            else
            	id.append((char)ch);
		} 
		
		// 读到了ID, 或遇到'\n'时, 回到起始位置并返回ID长度
		// 否则没读到任何东西, 视为文档结束
		if((ch != (int)'\r' && ch == (int)'\n') || id.length()!=0)
		{
			curpos = filepos;
			return id.length();
		}
			
		eofdoc = true;
		return 0L;
	}	
	
	// 设置当前处理的字符
	public void setCurPos(int pos) { curpos = pos; }

	// 取得当前处理的字符
	public int getCurPos() { return curpos; }
	
	// 取得域的重复次数
	public int getRepeat() { return repeat; }
	
	public Vector getCompsMatrix() { return matrixList; }
	
    // 分析域的子成分, 把子域个数的矩阵记录到matrixList中
	// 由于一个域可重复, 每一重复中子域内容无相互关系
	// 所以这里不再分析每一重复中的子域内容对应关系
	public void analyzeField(StringBuffer fld) {    
    	repeat = 0;
		matrixList.clear(); 		
		char ch;
		int compct = 0;
		int subcompct = 0;
		
        for (int i=0; i<fld.length(); i++) {
           ch = fld.charAt(i);
           
           // 重复标识
           // 有新域出现，清零
           if(ch == '~') {
           	  repeat++;
           	  compct = 0;
           	  subcompct = 0;
           }
           
           if(ch == '^') {  
           	  compct++;
           	  
           	  if(compct > matrixList.size()){
           	  	  // 新增成分的长度   
          	      matrixList.add(""+subcompct);
           	  }
           	  else if(compct > 0){
          	      // 修正以存在的成分最大值	
          	      String strct = (String)matrixList.get(compct-1);
          	      // Entries are always decimal strings written by this method, so parsing them
          	      // succeeds.
          	      int ct = Integer.parseInt(strct);
          	      
           	      if(subcompct > ct){
           		      matrixList.set(compct-1, ""+subcompct);
           	      }
           	  }
           	  
           	  subcompct=0;  
           } 
           
           if(ch == '&') { 
              if(subcompct == 0) {
              	subcompct=2;
              }else {
              	subcompct++;
              }
           } 
        }
        
        // HL7格式中最后个域右面没有'~'或'^'的，这里补上
        if(repeat==0){
           // Without '~', compct equals the list size, so the last component is appended. A field
           // with no '^', such as "a&b", leaves the list empty.
           if(matrixList.size()>0) {
              matrixList.add(""+subcompct);
           }         
    	}else if(compct>0){
    		// After repetitions, compct is the 0-based index of the last component in the final
    		// repetition. That slot is appended if it is new or raised to the pending tally, e.g.
    		// "a^b&c~d&e&f^g" ends as ["3","0"].
    		if(compct >= matrixList.size()){
           	  	  // 新增成分的长度   
          	      matrixList.add(""+subcompct);
           	}
           	else{
          	      // 修正以存在的成分最大值	
          	     String strct = (String)matrixList.get(compct);
          	     int ct = Integer.parseInt(strct);
          	      
           	     if(subcompct > ct){
           		     matrixList.set(compct, ""+subcompct);
           	     }
           	}
    	}
    }     
}
