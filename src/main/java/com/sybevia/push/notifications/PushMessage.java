/*
 * Carries the four string fields read from a push payload, each an empty string until it is set,
 * and builds the status-bar sentence for the comment, follow, like and mention types.
 */
package com.sybevia.push.notifications;

public class PushMessage {
	
	String notificationType="";
	String username="";
	String image_id="";
	String from="";
	
	public String getNotificationType() {
		return notificationType;
	}
	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getImage_id() {
		return image_id;
	}
	public void setImage_id(String image_id) {
		this.image_id = image_id;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	
	/**
	 * These builders use their argument, not the username field. Example: getLikeMsg("ana") gives
	 * "ana liked your photo."
	 */
	public String getCommentMsg(String username){
		return username+" commented on your photo.";
	}
	
	public String getFollowMsg(String username){
		return username+" started following you.";
	}
	
	public String getLikeMsg(String username){
		return username+" liked your photo.";
	}
	public String getMentionMsg(String username){
		return username+" just mentioned you in a snap!";
	}
	
	
	
	

}
