/*
 * Serializable description of an app release: name, code, forceVersion, download url, size and
 * change notes.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;

/**
 * 更新版本号Bean
 */
public class Version implements Serializable {

	private static final long serialVersionUID = -2574141347208466946L;
	public String versionName;
	public int versionCode;
	public int forceVersion;
	public String url;
	public int size;
	public String whatsNews;
	
}
