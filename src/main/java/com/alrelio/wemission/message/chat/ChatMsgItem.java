/*
 * Holds one chat message as a plain mutable record. The twelve-argument constructor fills the
 * message fields, while isPlaying, id, userID, icon, gender and title keep their defaults until
 * set directly. toString prints every field.
 */
package com.alrelio.wemission.message.chat;

public class ChatMsgItem {
	
  /**
   * The status values a sent message takes while it is sending and once it failed (0 once sent).
   */
  public static final int STATUS_SENDING = 2;
  public static final int STATUS_FAILED = 3;
  
  public String name;
  public String time;
  public long publishTime;
  public String text;
  /**
   * Starts true only for the no-argument constructor; the full constructor overwrites it from
   * isComeMsg.
   */
  public boolean isComMeg = true;
  public String messageID;
  
  public int chatObjectType;
  public int chatObjectID;
  public int type;
  public String content;
  public Object data;
  /**
   * Compared against STATUS_SENDING and STATUS_FAILED; it is 0 after the no-argument constructor.
   */
  public int status;
  
  public boolean isPlaying;
  public String id;
  public int userID;
  public String icon;
  public int gender;
  public String title;
  
  
  public ChatMsgItem(String name, String time, long publishTime,String text,boolean isComeMsg,String messageID,int chatObjectType,int chatObjectID,int type,String content,Object data,int status){
    this.name = name;
    this.time = time;
    this.publishTime = publishTime;
    this.text = text;
    this.isComMeg = isComeMsg;
    this.messageID = messageID;
    this.chatObjectType = chatObjectType;
    this.chatObjectID = chatObjectID;
    this.type = type;
    this.content = content;
    this.data = data;
    this.status = status;    
  }
  
  
  /**
   * Leaves every field at its Java default except isComMeg, which starts true, so callers must
   * assign the fields they need afterwards.
   */
  public ChatMsgItem(){
    
  }
  

@Override
public String toString() {
	return "ChatMsgItem [name=" + name + ", time=" + time + ", publishTime="
			+ publishTime + ", text=" + text + ", isComMeg=" + isComMeg
			+ ", messageID=" + messageID + ", chatObjectType="
			+ chatObjectType + ", chatObjectID=" + chatObjectID + ", type="
			+ type + ", content=" + content + ", data=" + data + ", status="
			+ status + ", isPlaying=" + isPlaying + ", id=" + id + ", userID="
			+ userID + ", icon=" + icon + ", gender=" + gender + ", title="
			+ title + "]";
}

  
  

}
