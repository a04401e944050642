/*
 * The root of a message tree: an ID, a name, a standard and a version, each kept as a char array,
 * plus the top-level list of Segment, Group and Choice entries. Getters supply defaults when a
 * field is unset: "HL7?", "", "HL7" and "2.3.1". Three queries walk the tree recursively.
 * duplicatedID looks for repeated segment IDs across nested groups, getTotalCount counts entries,
 * and resetSeq renumbers sequence numbers and group IDs in place through counters that are shared
 * across the recursion.
 */
package hl7v2;

import java.util.Hashtable;
import java.util.Vector;

/**
 * class HL7Doc
 *    
 *    记录HL7文档的逻辑关系
 */
public class HL7Doc {
   private char[]     ID;         // HL7 message ID    
   
   private char[]     name;       // HL7 message Name
   
   private char[]     standard;   // HL7 Standard Name
   
   private char[]     version;    // HL7 Version：2.1, 2.2, 2.2.1,…
	
   /**
    * Holds the live top-level entries. setSegList swaps in the caller's Vector without copying it,
    * so changes made through either reference are seen by both.
    */
   private Vector     segList = new Vector();  // 根节点下的Segment和Group序列
      
   // 重新实现到String的转换
   public String toString() { 
   	 if(ID == null){
   	  return "HL7?";
   	  }else{
          return String.valueOf(ID);
      }
   }
     
   /*
    * 设置消息编号
    */
   public void setID(StringBuffer id) {
      this.ID = new char[id.length()];
      id.getChars(0, id.length(), ID, 0);
   }
   public void setID(String id) {
      this.ID = new char[id.length()];
      id.getChars(0, id.length(), ID, 0);
   }   
   
   /*
    * 获取消息编号
    */
   public String getID() {   	
      if (ID == null) {
      	return "HL7?";
      }else{
         return String.valueOf(ID);
      }
   }
   
   /*
    * 设置消息名称
    */
   public void setName(StringBuffer n) {
      this.name = new char[n.length()];
      n.getChars(0, n.length(), name, 0);
   }   
   public void setName(String n) {
      this.name = new char[n.length()];
      n.getChars(0, n.length(), name, 0);
   }   
   
   /*
    * 获取消息名称
    */
   public String getName() {
   	  if(name == null){
   	  	return "";
   	  }	  
   	  else{
         return String.valueOf(name);
      }
   }
   
      
   /*
    * 设置标准名称
    */
   public void setStandard(StringBuffer st) {
      this.standard = new char[st.length()];
      st.getChars(0, st.length(), standard, 0);
   }   
   public void setStandard(String st) {
      this.standard = new char[st.length()];
      st.getChars(0, st.length(), standard, 0);
   }
   
   /*
    * 获取标准名称
    */
   public String getStandard() {
   	  if(standard == null){
   	  	return "HL7";
   	  }	  
   	  else{
         return String.valueOf(standard);
      }
   } 
   
   /*
    * 设置HL7标准版本
    */
   public void setVersion(StringBuffer v) {
      this.version = new char[v.length()];
      v.getChars(0, v.length(), version, 0);
   }
   public void setVersion(String v) {
      this.version = new char[v.length()];
      v.getChars(0, v.length(), version, 0);
   }   
   
   /*
    * 获取HL7标准版本
    */
   public String getVersion() {
   	  if(version == null){
   	  	// A message with no version set reads as "2.3.1".
   	  	return "2.3.1";
   	  }	  
   	  else{
         return String.valueOf(version);
      }
   } 
   
   /*
    * addSegment()
    * 在HL7Doc节点下增加Segment或Loop节点
    */
   public void addSegment(Object o) {
      segList.add(o);
   }
   
   /*
    * removeSegment()
    * 在HL7Doc节点下删除Segment或Loop节点
    */
   public void removeSegment(Object o) {
      segList.remove(o);
   }
   
   /*
    * insertSegment()
    * 将Segment或Group节点插入到根节点中指定的位置
    */
   public void insertSegment(int index, Object o) {
   	  // index must lie between 0 and the size, or Vector throws ArrayIndexOutOfBoundsException.
   	  segList.add(index, o);   
   }
   
   /*
    * getSiblingPos()
    * 获取Segment或Group节点在根节点中的索引号(在节点链中的位置)
    * 节点为Segment或Group
    */
   public int getSiblingPos(Object o) {
   	  return segList.indexOf(o);
   }   
 
   /* 
    * 获取根节点下所有的Segment和Group节点
    */
   public Vector getSegList() {
      return segList;
   } 
   
   /* 
    * 设置根节点下所有的Segment和Group节点
    */
   public void setSegList(Vector list) {
      // A null list would make the query methods throw NullPointerException when they call size().
      segList = list;
   } 
   
   /*
    * 根据当前文档所有Segment的组合, 判断是否存在重复的ID
    */
   public boolean duplicatedID(String id) {  
   	  // The table maps each segment ID seen so far. Seeding it with the given id makes the method
   	  // also report a clash with that id, e.g. id "PID" against top-level segments MSH, PID
   	  // returns true at PID.
   	  Hashtable idtable = new Hashtable();
   	  Object obj = null;
   	  
   	  // 先登记给定的ID
   	  idtable.put(id, id);  
   	    	  
      // The walk stops at the first repeat found. Only Group and Segment entries are examined, so
      // Choice entries and their contents add no IDs. A null id makes Hashtable.put throw
      // NullPointerException.
      for(int i=0; i<segList.size(); i++){
      	obj = segList.get(i);
      	
      	if(obj instanceof Group){
      		Group group = (Group)obj;
      		   
      		if(isDuplicateID(group, idtable)){
      		   return true;
      		}
      	}else if(obj instanceof Segment){
      		Segment seg = (Segment)obj;
      		  
      		if(idtable.get(seg.getID()) != null){
      		   return true;
            }else{
         			idtable.put(seg.getID(), seg);
            }
      	}
      }
            
      return false;
   }
   
   /*
    * 递归所有Group, 判断是否存在重复ID的Seg
    */ 
   private boolean isDuplicateID(Group group, Hashtable idtable) {
   	  Object obj = null;
   	   
      for(int i=0; i<group.getSegList().size(); i++){
      	obj = group.getSegList().get(i);
      	
      	if(obj instanceof Group){
      		Group lp = (Group)obj;
      		   
      		if(isDuplicateID(lp, idtable)){
      		   return true;
      		}
      	}else if(obj instanceof Segment){
      		Segment seg = (Segment)obj;
      		  
      		if(idtable.get(seg.getID()) != null){
      		   return true;
            }else{
         			idtable.put(seg.getID(), seg);
            }
      	}
      }
            
      return false;
   }
   
   /*
    * 获取消息的Segment总数
    */
   public int getTotalCount() {
   	  // Every entry at this level counts once, groups and choices included, and only Groups are
   	  // descended into. For example, [MSH, Group{PID, PV1}] gives 2 + 2 = 4.
   	  int count = segList.size();
   	  Object obj = null;
   	  
      for(int i=0; i<segList.size(); i++){
      	obj = segList.get(i);
      	if(obj instanceof Group){
      		Group group = (Group)obj;
      		   
      		count += getSegCount(group);
      	}    	
      }
      
      return count;
   }
   
   /*
    * 递归Group获得所有成员的个数
    */
   private int getSegCount(Group g) {
   	  // Counts the group's direct entries, then adds the counts of nested groups; the group itself
   	  // was already counted by its caller.
   	  int count = g.getSegList().size();
   	  Object obj = null;
   	  
      for(int i=0; i<g.getSegList().size(); i++){
      	obj = g.getSegList().get(i);
      	
      	if(obj instanceof Group){
      		Group lp = (Group)obj;
      		   
      		count += getSegCount(lp);
      	}    	
      }
      
      return count;
   }
   
   /*
    * 重置指定列表的SEQ, 并在loopnum大于0时重新编号Group ID
    * 这里list一定是引用
    */
   public void resetSeq(Vector list, int seqnum[], int loopnum[]) {
   	  Object obj = null;
   	  
   	  for(int i=0; i<list.size(); i++){
   	     obj = list.get(i);
   	     
   	     if(obj instanceof Segment){
   	  	     Segment seg = (Segment)obj;
   	  	     seg.setSeq(""+seqnum[0]);
   	  	     seqnum[0]++;
   	  	 }else if(obj instanceof Group){
               Group lp = (Group)obj;
               // For example, with seqnum {1}, loopnum {1} and [MSH, Group{PID, PV1}]: MSH gets 1,
               // the group gets 2 and becomes Group1, PID gets 3 and PV1 gets 4. The counters end
               // at 5 and 2.
               lp.setSeq(""+seqnum[0]);
               
               // With loopnum[0] at 0 or below, group IDs are left as they are and only sequence
               // numbers change.
               if(loopnum[0] > 0){
        	       lp.setID("Group"+loopnum[0]);
        	       loopnum[0]++; 
        	   }
               
   	  	       seqnum[0]++;
               resetSeq(lp.getSegList(), seqnum, loopnum);            
            }else if(obj instanceof Choice){
                Choice chioce = (Choice)obj;
               
                resetSeq(chioce.getSegList(), seqnum, loopnum);     
            }  
   	  }
   	     	  
   }
}
