/*
 * Turns a notification payload, a JSON string whose "NotificationType" key selects one of many
 * mission, topic, dynamic, account and welcome kinds, into display data. initFromJson fills a
 * NotificationContent with ids, sender avatar fields and Chinese title and body text for that
 * kind. notificationTips builds a short one-line summary from the same payload. The two parse the
 * string separately, so they can be called in either order on the same input. Topic status changes
 * in both go through forumStatusWithStatus, which tests the bit flags in TopicStatus, and JSON
 * errors are printed and swallowed rather than thrown.
 */
package com.alrelio.wemission.message;

import com.alrelio.wemission.common.SnowUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable holder whose populated fields depend on the kind. For example, FinishMissionNotification
 * sets id, userID, icon, gender and content but leaves title null, while the delete kinds set
 * title and content but no icon. Strings that are never set stay null and ints stay 0.
 */
public class NotificationContent {
	/**
	 * Holds MissionID, TopicID or DynamicID depending on the kind, or the lowercase "id" key for
	 * PenddingMissionNotification. It stays null for kinds such as MissionDeleteNotification,
	 * TopicDeleteNotification, UserDeleteNotification and DynamicDeleteNotification.
	 */
	public String id;
	public String commentID;
	/**
	 * The sender's ID, read from MissionerID, CommenterID, VoterID or UserID. Administrator
	 * removals and topic status changes set a fixed 3 instead. Kinds that set neither, such as
	 * AccountBindNotification, leave it at 0.
	 */
	public int userID;
	public String icon;
	public int gender;
	/**
	 * Several kinds set only content and leave title null, so any display code must allow a null
	 * title.
	 */
	public String title;
	public String content;
	/**
	 * Assigned before any other key is read, so it is present even when a later key is missing and
	 * parsing stops.
	 */
	public String type;
	public String commenterName;
	
	/**
	 * Bit flags for a topic's state: Normal is no bit set, then Top 1, Great 2, New 4 and HasPhoto
	 * 8. Only the Top and Great bits are tested by forumStatusWithStatus.
	 */
	private class TopicStatus {
	    public static final int TopicNormal = 0;
	    public static final int TopicTop = 1;
	    public static final int TopicGreat = 2;
	    public static final int TopicNew = 1 << 2;
	    public static final int TopicHasPhoto = 1 << 3;
	}
	
	
	/**
	 * @title	：解析带自定义通知类型的JSON内容
	 * @param jsonStr	:	json 字符串
	 * @return NotificationContent实例
	 */
	public static NotificationContent initFromJson(String jsonStr){
		
		// Created before the try block so that a partly filled object, never null, is returned
		// even when parsing fails.
		NotificationContent notificationContent = new NotificationContent();
		
		try {
			JSONObject jsonContent = new JSONObject(jsonStr);
			
			//通知类别
			notificationContent.type = jsonContent.getString("NotificationType");
			
			// Each kind is matched case-sensitively with equals, and the first match wins. An
			// unknown kind leaves every field except type at its default.
			if (notificationContent.type.equals("FinishMissionNotification")) {

		        notificationContent.id = jsonContent.getString("MissionID");
		        notificationContent.userID = jsonContent.getInt("MissionerID");
		        notificationContent.icon = jsonContent.getString("MissionerIcon");
		        notificationContent.gender = jsonContent.getInt("MissionerGender");
		        // Combines two keys into one sentence, e.g. MissionerName "A" and MissionTitle "B"
		        // give "A感谢我完成了任务:B".
		        notificationContent.content = String.format("%s感谢我完成了任务:%s", jsonContent.getString("MissionerName"), jsonContent.getString("MissionTitle"));

		    }  else if (notificationContent.type.equals("MissionCommnetDeleteNotification")) {
		        notificationContent.id = jsonContent.getString("MissionID");
		        // A fixed 3 rather than a value from the payload; administrator removals carry no
		        // sender key.
		        notificationContent.userID = 3;
		        notificationContent.title = String.format("管理员删除了我的评论:%s", jsonContent.getString("Content"));
		        notificationContent.content = "我的评论包含色情、反动及其它违规内容被管理员删除了";
		    }  else if (notificationContent.type.equals("MissionCommentNotification")) {

		        notificationContent.id = jsonContent.getString("MissionID");
		        notificationContent.commentID = jsonContent.getString("CommentID");
		        notificationContent.userID = jsonContent.getInt("CommenterID");
		        notificationContent.icon = jsonContent.getString("CommenterIcon");
		        notificationContent.gender = jsonContent.getInt("CommenterGender");

		        notificationContent.title = String.format("%s评论了我的任务:%s", jsonContent.getString("CommenterName"), jsonContent.getString("MissionTitle"));
		        notificationContent.content = jsonContent.getString("Content");
		        notificationContent.commenterName = jsonContent.getString("CommenterName");
		    }  else if (notificationContent.type.equals("MissionDeleteNotification")) {
		        // No MissionID is read for this kind, so id stays null.
		        notificationContent.userID = 3;
		        notificationContent.title = String.format("管理员删除了我的任务:%s", jsonContent.getString("MissionTitle"));
		        notificationContent.content = "我的任务包含色情、反动及其它违规内容被管理员删除了";
		    }  else if(notificationContent.type.equals("MissionReplyNotification")) {

		        notificationContent.id = jsonContent.getString("MissionID");
		        notificationContent.commentID = jsonContent.getString("CommentID");
		        notificationContent.userID = jsonContent.getInt("CommenterID");
		        notificationContent.icon = jsonContent.getString("CommenterIcon");
		        notificationContent.gender = jsonContent.getInt("CommenterGender");

		        notificationContent.title = String.format("%s回复了我的评论:%s", jsonContent.getString("CommenterName"), jsonContent.getString("ReplyToContent"));
		        notificationContent.content = jsonContent.getString("Content");
		        notificationContent.commenterName = jsonContent.getString("CommenterName");
		    }  else if(notificationContent.type.equals("VoteMissionNotification")) {

		        notificationContent.id = jsonContent.getString("MissionID");
		        notificationContent.userID = jsonContent.getInt("VoterID");
		        notificationContent.icon = jsonContent.getString("VoterIcon");
		        notificationContent.gender = jsonContent.getInt("VoterGender");

		        // Only 0 selects the cancellation text; any other integer, such as 1 or 2, selects
		        // the new-signup text.
		        if (jsonContent.getInt("IsVote") == 0 ) {
		            // 取消报名
		            notificationContent.content = String.format("%s取消报名:%s", jsonContent.getString("VoterName"), jsonContent.getString("MissionTitle"));
		        } else {
		           // 新报名
		           notificationContent.content = String.format("%s报名了我的任务:%s", jsonContent.getString("VoterName"), jsonContent.getString("MissionTitle"));
		       }

		    }  else if(notificationContent.type.equals("TopicCommentDeleteNotification")) {

		        notificationContent.id = jsonContent.getString("TopicID");
		        notificationContent.userID = 3;
		        notificationContent.title = String.format("管理员删除了我的评论:%s", jsonContent.getString("Content"));
		        notificationContent.content = String.format("我的评论包含色情、反动及其它违规内容被管理员删除了");
		    }  else if(notificationContent.type.equals("TopicCommentNotification")) {

		        notificationContent.id = jsonContent.getString("TopicID");
		        notificationContent.userID = jsonContent.getInt("CommenterID");
		        notificationContent.icon = jsonContent.getString("CommenterIcon");
		        notificationContent.gender = jsonContent.getInt("CommenterGender");

		        notificationContent.title = String.format("%s评论了我的话题:%s", jsonContent.getString("CommenterName"), jsonContent.getString("TopicContent"));
		        notificationContent.content = jsonContent.getString("Content");

		        // Topic comments take their comment ID from TopicCommentID, not from the CommentID
		        // key that the mission kinds use.
		        notificationContent.commentID = jsonContent.getString("TopicCommentID");
		        notificationContent.commenterName = jsonContent.getString("CommenterName");
		    }  else if(notificationContent.type.equals("TopicDeleteNotification")) {

		        notificationContent.userID = 3;
		        notificationContent.title = String.format("管理员删除了我的话题:%s", jsonContent.getString("TopicContent"));
		        notificationContent.content = "我的话题包含色情、反动及其它违规内容被管理员删除了";
		    }  else if(notificationContent.type.equals("TopicReplyNotification")) {

		        notificationContent.id = jsonContent.getString("TopicID");
		        notificationContent.userID = jsonContent.getInt("CommenterID");
		        notificationContent.icon = jsonContent.getString("CommenterIcon");
		        notificationContent.gender = jsonContent.getInt("CommenterGender");

		        notificationContent.title = String.format("%s回复了我的评论:%s", jsonContent.getString("CommenterName"), jsonContent.getString("ReplyToContent"));
		        notificationContent.content = jsonContent.getString("Content");
		        notificationContent.commentID = jsonContent.getString("TopicCommentID");
		        notificationContent.commenterName = jsonContent.getString("CommenterName");
		    }  else if(notificationContent.type.equals("TopicStatusChangeNotification")) {
                       
		        notificationContent.id = jsonContent.getString("TopicID");
		        notificationContent.userID = 3;
		        
		        // Status is the topic's flag set before the change, and Op is the flag that
		        // changed; both go to forumStatusWithStatus.
		        int status = jsonContent.getInt("Status");
		        int operation = jsonContent.getInt("Op");
		        
		        // When Op carries neither the Top nor the Great bit, the helper returns "", so the
		        // text reads "我的话题被了:" followed by the title.
		        notificationContent.content = String.format("我的话题被%s了:%s", NotificationContent.forumStatusWithStatus(status,operation), jsonContent.getString("TopicTitle"));
		        
		    }  else if(notificationContent.type.equals("UserDeleteNotification")) {

		        notificationContent.content = String.format("我举报的用户%s已经被冻结",jsonContent.getString("UserName"));
			}  else if(notificationContent.type.equals("AccountBindNotification")) {

		        notificationContent.content = String.format("你的账号已经绑定%s",jsonContent.getString("Account"));

		    }
		    else if (notificationContent.type.equals("PenddingMissionNotification")) {
		    	// This kind and Welecome use lowercase keys "id" and "content", unlike the
		    	// capitalised keys of every other kind.
		    	notificationContent.id = jsonContent.getString("id");
		    	notificationContent.content = jsonContent.getString("content");

		    }else if (notificationContent.type.equals("Welecome")) {
		    	notificationContent.content = jsonContent.getString("content");

		    } else if (notificationContent.type.equals("TopicReplyToCommenterNotification")) {
		        notificationContent.id = jsonContent.getString("TopicID");
		        notificationContent.userID = jsonContent.getInt("CommenterID");
		        notificationContent.icon = jsonContent.getString("CommenterIcon");
		        notificationContent.gender = jsonContent.getInt("CommenterGender");
		        notificationContent.content = jsonContent.getString("Content");

		        notificationContent.commenterName = jsonContent.getString("CommenterName");
		        // Unlike TopicReplyNotification, this title names both the replier and the person
		        // being replied to, via ReplyToName.
		        notificationContent.title = String.format("%s回复了%s的评论", jsonContent.getString("CommenterName"), jsonContent.getString("ReplyToName"));
		    } else if (notificationContent.type.equals("MissionReplyToCommenterNotification")) {
		        notificationContent.id = jsonContent.getString("MissionID");
		        notificationContent.userID = jsonContent.getInt("CommenterID");
		        notificationContent.icon = jsonContent.getString("CommenterIcon");
		        notificationContent.gender = jsonContent.getInt("CommenterGender");
		        notificationContent.content = jsonContent.getString("Content");

		        notificationContent.commenterName = jsonContent.getString("CommenterName");
		        notificationContent.title = String.format("%s回复了%s的评论", jsonContent.getString("CommenterName"), jsonContent.getString("ReplyToName"));
			} else if (notificationContent.type.equals("DynamicLikeNotification")) {
		        notificationContent.userID = jsonContent.getInt("UserID");
		        notificationContent.icon = jsonContent.getString("Icon");
		        notificationContent.gender = jsonContent.getInt("Gender");
		        notificationContent.id = jsonContent.getString("DynamicID");
		        notificationContent.content = String.format("%s 喜欢我的动态", jsonContent.getString("Name"));
		    } else if (notificationContent.type.equals("DynamicCommentNotification")) {
		        notificationContent.userID = jsonContent.getInt("UserID");
		        notificationContent.icon = jsonContent.getString("Icon");
		        notificationContent.gender = jsonContent.getInt("Gender");
		        notificationContent.id = jsonContent.getString("DynamicID");
		        notificationContent.title = String.format("%s 评论了我的动态", jsonContent.getString("Name"));
		        // optString gives "" when Content is absent instead of throwing. Every other
		        // Content read in this method uses getString and would stop parsing.
		        notificationContent.content = jsonContent.optString("Content");
			} else if (notificationContent.type.equals("ReplyDynamicCommenterNotification")) {
		        notificationContent.userID = jsonContent.getInt("UserID");
		        notificationContent.icon = jsonContent.getString("Icon");
		        notificationContent.gender = jsonContent.getInt("Gender");
		        notificationContent.id = jsonContent.getString("DynamicID");
		        notificationContent.title = String.format("%s 回复了我的评论：%s", jsonContent.getString("Name"), jsonContent.getString("ReplyToContent"));
		        notificationContent.content = jsonContent.getString("Content");
			} else if (notificationContent.type.equals("ReplyDynamicNotification")) {
		        notificationContent.id = jsonContent.getString("DynamicID");
		        notificationContent.userID = jsonContent.getInt("UserID");
		        notificationContent.icon = jsonContent.getString("Icon");
		        notificationContent.gender = jsonContent.getInt("Gender");
		        notificationContent.title = String.format("%s 回复了 %s 的评论:%s", jsonContent.getString("Name"), jsonContent.getString("ReplyToName"), jsonContent.getString("ReplyToContent"));
		        notificationContent.content = jsonContent.getString("Content");
			} else if (notificationContent.type.equals("DynamicDeleteNotification")) {
		        notificationContent.userID = jsonContent.getInt("UserID");
		        // CreateTime is read as a double and formatted by SnowUtil.formatChatDate into the
		        // title. A missing or non-numeric value ends parsing before title is set.
		        notificationContent.title = String.format("管理员删除了我%s发布的动态", SnowUtil.formatChatDate(jsonContent.getDouble("CreateTime")));
		        notificationContent.content = "我的动态信息包含色情、反动及其它违规内容被管理员删除了";
		    } else if (notificationContent.type.equals("DynamicCommentDeleteNotification")) {
		        notificationContent.userID = jsonContent.getInt("UserID");
		        notificationContent.id = jsonContent.getString("DynamicID");
		        notificationContent.title = String.format("管理员删除了我的评论：%s", jsonContent.getString("Content"));
		        notificationContent.content = "我的评论包含色情、反动及其它违规内容被管理员删除了";
		    }
			

		} catch (JSONException e) {
			// Fields assigned before the failing key keep their values, and later ones stay at
			// their defaults. For example, a FinishMissionNotification missing MissionTitle keeps
			// id, userID, icon and gender but has a null content, because the format call throws
			// before the assignment.
			e.printStackTrace();
			
		}
		
		return notificationContent;
	}
	
	/**
	 * Returns a short summary, or null when the kind is unknown, NotificationType is missing or
	 * any required key fails. It reads fewer keys than initFromJson: FinishMissionNotification
	 * needs only MissionerName here.
	 */
	public static String notificationTips(String jsonStr) {
	    
	    String tips = null;
	    
	    try {
	        JSONObject jsonContent = new JSONObject(jsonStr);
	        String notificationType = jsonContent.getString("NotificationType");
	        if (notificationType.equals("FinishMissionNotification")) {
	            tips = String.format("%s 感谢我完成了任务", jsonContent.getString("MissionerName"));
	        } 
	        else if (notificationType.equals("MissionCommnetDeleteNotification")) {
	            tips = "我的评论被删除了";
	        }
	        else if (notificationType.equals("MissionCommentNotification")) {
	            tips = String.format("%s 评论了我的任务", jsonContent.getString("CommenterName"));
	        }
	        else if (notificationType.equals("MissionDeleteNotification")) {
	            tips = "我的任务被删除了";
	        }
	        else if (notificationType.equals("MissionReplyNotification")) {
	            tips = String.format("%s 回复了我的评论", jsonContent.getString("CommenterName"));
	        }
	        else if (notificationType.equals("VoteMissionNotification")) {
	            // IsVote is not read here, so the signup wording is returned for every value.
	            tips = String.format("%s 报名了我的任务", jsonContent.getString("VoterName"));
	        }
	        else if (notificationType.equals("TopicCommentDeleteNotification")) {
	            tips = "我的评论被删除了";
	        }
	        else if (notificationType.equals("TopicCommentNotification")) {
	            tips = String.format("%s 评论了我的话题", jsonContent.getString("CommenterName"));
	        }
	        else if (notificationType.equals("TopicDeleteNotification")) {
	            tips = "我的话题被删除了";
	        }
	        else if (notificationType.equals("TopicReplyNotification")) {
	            tips = String.format("%s 回复了我的评论", jsonContent.getString("CommenterName"));
	        }
	        else if (notificationType.equals("TopicStatusChangeNotification")) {
	            
	            int status = jsonContent.getInt("Status");
	            int operation = jsonContent.getInt("Op");
                // Uses the same flag logic as initFromJson. When the helper returns "", the tip
                // becomes "我的话题被了".
                tips = String.format("我的话题被%s了", NotificationContent.forumStatusWithStatus(status,operation));
	            
	        }
	        else if(notificationType.equals("UserDeleteNotification")) {
	            tips = String.format("我举报的用户 %s 已经被冻结",jsonContent.getString("UserName"));
	        
	        }
	        else if(notificationType.equals("AccountBindNotification")) {
	            tips = String.format("你的账号已经绑定%s",jsonContent.getString("Account"));
	        }
	        else if (notificationType.equals("Welecome") || notificationType.equals("PenddingMissionNotification")) {
	        	// The welcome and mission reminder tips are the raw "content" value with nothing added.
	        	tips = jsonContent.getString("content");
	        }else if (notificationType.equals("TopicReplyToCommenterNotification")) {
	            // The mission variant on the next branch builds the identical text from the same
	            // two keys.
	            tips = String.format("%s 回复了  %s 的评论", jsonContent.getString("CommenterName"), jsonContent.getString("ReplyToName"));
	           
	        }else if (notificationType.equals("MissionReplyToCommenterNotification")) {
	            tips = String.format("%s 回复了  %s 的评论", jsonContent.getString("CommenterName"), jsonContent.getString("ReplyToName"));
		    }else if (notificationType.equals("DynamicLikeNotification")) {
		        tips = String.format("%s 喜欢我的动态", jsonContent.getString("Name"));
		    }else if (notificationType.equals("DynamicCommentNotification")) {
		        tips = String.format("%s 评论了我的动态", jsonContent.getString("Name"));
		    }else if (notificationType.equals("ReplyDynamicCommenterNotification")) {
		        tips = String.format("%s 回复了我的评论", jsonContent.getString("Name"));
		    }else if (notificationType.equals("ReplyDynamicNotification")) {
		        tips = String.format("%s 回复了 %s 的评论", jsonContent.getString("Name"), jsonContent.getString("ReplyToName"));
		    }else if (notificationType.equals("DynamicDeleteNotification")) {
		        // String.format with no arguments returns the literal unchanged, because it
		        // contains no format specifiers.
		        tips = String.format("我的动态被删除了");
		    }else if (notificationType.equals("DynamicCommentDeleteNotification")) {
		        tips = String.format("我的评论被删除了");
		    }
	        

	    }
	    catch (JSONException e) {
	        // Errors are only printed, so callers see a null return rather than an exception.
	        e.printStackTrace();
	    }
	    
	    return tips;
	    
	}
	
	/**
	 * Maps an Op bit and the prior status to an action word. The Top bit is tested before the
	 * Great bit, so Op 3 is reported only as a pinning change.
	 */
	private static String forumStatusWithStatus(int status, int operation) {
	    
	    String op ="";
        
        // Op names the flag that changed; the topic's status before it tells setting from
        // cancelling. For example, status 0 and Op 1 yield "置顶", status 1 and Op 1 "取消置顶".
        if ((operation & TopicStatus.TopicTop) == TopicStatus.TopicTop ) {
            // The Top bit already set in the prior status means this change removes it, e.g.
            // status 3 with Op 1 gives "取消置顶".
            if ((status & TopicStatus.TopicTop) == TopicStatus.TopicTop) {
                op ="取消置顶";
            } else {
                op ="置顶";
            }
        } else if ((operation & TopicStatus.TopicGreat) == TopicStatus.TopicGreat ) {
            // Reached only when Op lacks the Top bit. For example, status 0 with Op 2 gives "加精",
            // and status 2 with Op 2 gives "取消加精".
            if ((status & TopicStatus.TopicGreat) == TopicStatus.TopicGreat) {
                op ="取消加精";
            } else {
                op ="加精";
            }
        }
	    
	    // Returns "" when Op has neither bit, for example Op 0 or Op 4.
	    return op;
	}
	

	/**
	 * Lists every field, with unset strings printed as "null".
	 */
	@Override
	public String toString() {
		return "NotificationContent [id=" + id + ", commentID=" + commentID
				+ ", userID=" + userID + ", icon=" + icon + ", gender="
				+ gender + ", title=" + title + ", content=" + content
				+ ", type=" + type + ", commenterName=" + commenterName + "]";
	}
}
