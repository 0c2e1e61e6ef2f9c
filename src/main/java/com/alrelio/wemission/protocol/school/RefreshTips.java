/*
 * Plain holder for one tip text with its id, Version and Deleted values; toString prints all four.
 */
package com.alrelio.wemission.protocol.school;

public class RefreshTips {

	public int RefreshTipsID;
	public String Text;
	public int Version;
	public int Deleted;
	@Override
	public String toString() {
		return "RefreshTips [RefreshTipsID=" + RefreshTipsID + ", Text=" + Text
				+ ", Version=" + Version + ", Deleted=" + Deleted + "]";
	}

}
