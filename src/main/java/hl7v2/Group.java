/*
 * A tree node for a loop group: an ID, a name, a sequence number and occurrence bounds, each
 * stored as its own char array, plus an ordered child list and a parent link. Setters copy the
 * characters of a String or StringBuffer into a new array, and getters turn them back into
 * Strings, with a default when a field was never set. The child list can hold Segment, Group and
 * Choice entries in any mix. clone rebuilds the whole subtree beneath the node.
 */
package hl7v2;

import java.util.Vector;

/**
 * class Group (Loop)
 *    
 *    记录Loop组的逻辑关系
 */
public class Group {
   private char[]     ID;         // Loop group ID    
   
   private char[]     name;       // Loop group name
   
   private char[]     seq;        // 组成员序号 
      
   private char[]     minOccurs;  // 周期出现最小次数
   
   private char[]     maxOccurs;  // 周期出现最大次数
	
   /**
    * Children are kept as plain Objects, in order, and entries may be Segment, Group or Choice.
    * clone copies only these three kinds.
    */
   private Vector     segList = new Vector(); //组内定义的所有Segment和Group
      
   /**
    * This link is kept separately from segList; adding a child with addSeg or insertSeg does not
    * set it.
    */
   private Group      parent;      // 上级节点
   
   // 重新实现到String的转换
   public String toString() { 
   	 // An unset ID gives "Group?". Otherwise the name is appended only when it is non-empty, e.g.
   	 // ID "Group1" with name "PV" gives "Group1-PV"; getName turns a null name into "", so it
   	 // counts as empty.
   	 if(ID == null){
   	 	return "Group?";
   	 }	  
      if(getName().length() > 0){
      	 return String.valueOf(ID)+"-"+String.valueOf(name);
      }else{
         return String.valueOf(ID);
      }
   }
   
   /**
    * Returns a new Group with fresh copies of the five char arrays and a child list filled with
    * clones, so changing the copy leaves this node untouched. The parent link is not copied and
    * stays null in the result.
    */
   public Object clone() {   	
   	  Group group = new Group();
   	  
 	   if(ID != null){ 	   		 
   	   group.ID = new char[ID.length];
   	   System.arraycopy(ID, 0, group.ID, 0, ID.length);
   	}
 	   if(name != null){ 	   		 
   	   group.name = new char[name.length];
   	   System.arraycopy(name, 0, group.name, 0, name.length);
   	}
 	   if(seq != null){ 	   		 
   	   group.seq = new char[seq.length];
   	   System.arraycopy(seq, 0, group.seq, 0, seq.length);
   	}
 	   if(minOccurs != null){ 	   		 
   	   group.minOccurs = new char[minOccurs.length];
   	   System.arraycopy(minOccurs, 0, group.minOccurs, 0, minOccurs.length);
   	}
 	   if(maxOccurs != null){ 	   		 
   	   group.maxOccurs = new char[maxOccurs.length];
   	   System.arraycopy(maxOccurs, 0, group.maxOccurs, 0, maxOccurs.length);
   	}
   	   	   	
   	// Recurses through nested groups by way of Group.clone. A child that is not a Segment, Group
   	// or Choice gets no entry in the copy.
   	for(int i=0; i<segList.size(); i++){
   		Object obj = segList.get(i);   		
   		if(obj instanceof Segment){
   		Segment subseg = (Segment)obj;
   		    group.segList.add(subseg.clone());   		     	
   		}else if(obj instanceof Group){
   			Group lp = (Group)obj;
   			group.segList.add(lp.clone());
   		}else if(obj instanceof Choice){
   			Choice chioce = (Choice)obj;
   			group.segList.add(chioce.clone());
   		}   		
   	}
   	
   	return group;
   }
   
   public Group() {
   }
   
   /*
    * 设置Group编号
    */
   public void setID(StringBuffer id) {
      // The characters are copied into a new array, so later edits to the buffer do not change the
      // ID. A null argument throws NullPointerException at length().
      this.ID = new char[id.length()];
      id.getChars(0, id.length(), ID, 0);
   }   
   public void setID(String id) {
      this.ID = new char[id.length()];
      id.getChars(0, id.length(), ID, 0);
   }   
   
   /*
    * 获取Group编号
    */
   public String getID() {
   	  if(ID == null){
   	  	return "Group?";
   	  }	  else{
         return String.valueOf(ID);
      }
   }   
   
   /*
    * 设置Group名称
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
    * 获取Group名称
    */
   public String getName() {
   	  if(name == null){
   	  	return "";
   	  }	  else{
         return String.valueOf(name);
      }
   } 
 
   /*
    * 设置Group的顺序号
    */
   public void setSeq(StringBuffer s) {
      this.seq = new char[s.length()];
      s.getChars(0, s.length(), seq, 0);
   }   
   public void setSeq(String s) {
      this.seq = new char[s.length()];
      s.getChars(0, s.length(), seq, 0);
   }  
   
   /*
    * 获取Group的顺序号
    */
   public String getSeq() {
   	  if(seq == null){
   	  	return "";
   	  }	  else{
         return String.valueOf(seq);
      }
   } 
   
   /*
    * 设置Group最小重复次数
    */
   public void setMinOccurs(StringBuffer m) {
      this.minOccurs = new char[m.length()];
      m.getChars(0, m.length(), minOccurs, 0);
   }  
   public void setMinOccurs(String m) {
      this.minOccurs = new char[m.length()];
      m.getChars(0, m.length(), minOccurs, 0);
   }  
   
   /*
    * 获取Group最小重复次数
    */
   public String getMinOccurs() {
   	  if(minOccurs == null){
   	  	// An unset bound reads as "1". The value is stored and returned as text and is never
   	  	// parsed here.
   	  	return "1";
   	  }	  else{
         return String.valueOf(minOccurs);
      }
   } 
   
   /*
    * 设置Group最大重复次数
    */
   public void setMaxOccurs(StringBuffer m) {
      this.maxOccurs = new char[m.length()];
      m.getChars(0, m.length(), maxOccurs, 0);
   }  
   public void setMaxOccurs(String m) {
      this.maxOccurs = new char[m.length()];
      m.getChars(0, m.length(), maxOccurs, 0);
   } 
   
   /*
    * 获取Group最大重复次数
    */
   public String getMaxOccurs() {
   	  if(maxOccurs == null){
   	  	return "1";
   	  }	  
   	  else{
         return String.valueOf(maxOccurs);
      }
   } 
   
   /*
    * 设置Group的上级Group
    */
   public void setParent(Group p) {
      this.parent = p;
   } 
   
   /*
    * 获取Group的上级节点
    */
   public Group getParent() {
   	  return parent;
   } 
   
   /*
    * addSeg()
    * 将Segment或Group节点加入Group节点中
    */
   public void addSeg(Object o) {
      // Appends at the end, so the child becomes the last entry in sibling order.
      segList.add(o);
   }
   
   /*
    * removeSeg()
    * 将Segment或Group节点从Group中删除
    */
   public void removeSeg(Object o) {
      // Vector.remove drops only the first entry equal to o; Group does not override equals, so
      // Group children match only by identity.
      segList.remove(o);
   }
   
   /*
    * insertSeg()
    * 将Segment或Group节点插入到Group中指定的位置
    */
   public void insertSeg(int index, Object o) {
   	  // index must lie between 0 and the current size, or Vector throws
   	  // ArrayIndexOutOfBoundsException. Later siblings shift up by one.
   	  segList.add(index, o);   
   }
   
   /* 
    * 获取Group节点下所有的Segment和子节点的Vector
    */
   public Vector getSegList() {
      // This is the live Vector itself, so changes made through it change this group.
      return segList;
   } 
   
   /*
    * 获取Segment或Group节点在同级节点中的索引号
    */
   public int getSiblingPos(Object o) {
   	  // Returns -1 when o is not a direct child; nested descendants are not searched.
   	  return segList.indexOf(o);
   }   
   
}
