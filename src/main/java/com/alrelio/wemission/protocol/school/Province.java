/*
 * Serializable province record with id, name, Version and Deleted fields. toString prints all four
 * and is the only method.
 */
package com.alrelio.wemission.protocol.school;

import java.io.Serializable;

/**
 * 省份信息Bean
 */
public class Province implements Serializable {
	
	public int ProvinceID;

	public String ProvinceName;
	public int Version;
	public int Deleted;
	private static final long serialVersionUID = -3025489401765562643L;
	@Override
	public String toString() {
		return "Province [ProviceID=" + ProvinceID + ", ProvinceName="
				+ ProvinceName + ", Version=" + Version + ", Deleted=" + Deleted
				+ "]";
	}

}
