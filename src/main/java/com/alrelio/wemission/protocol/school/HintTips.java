/*
 * Plain holder pairing an error code with its language and format tip.
 */
package com.alrelio.wemission.protocol.school;

/**
 * 校验错误Bean
 */
public class HintTips {

	public String Lang;
	public int ErrorCode;
	public String FormatTips;
	public int Version;
	public int Deleted;
	
}
