/*
 * Serializable school record holding id, name, branch, keywords, province code, coordinates, and
 * Version and Deleted values. toString prints every instance field.
 */
package com.alrelio.wemission.protocol.school;

import java.io.Serializable;

/**
 * 学校信息Bean
 */
public class School  implements  Serializable {
	
	public int SchoolID;
	public String SchoolName;
	public String BranchSchool;
	public String Keywords;
	public int ProvinceCode;
	public double Longitude;
	public double Latitude;
	public int Version;
	public int Deleted;

	/**
	 * Java serialization checks this value when reading stored School objects, so changing it
	 * breaks reading earlier ones.
	 */
	private static final long serialVersionUID = -7321174169800060655L;
	@Override
	public String toString() {
		return "School [SchoolID=" + SchoolID + ", SchoolName=" + SchoolName + ", BranchSchool="
				+ BranchSchool + ", Keywords=" + Keywords + ", ProvinceCode=" + ProvinceCode + ", Longitude="
				+ Longitude + ", Latitude=" + Latitude + ", Version=" + Version + ", Deleted=" + Deleted + "]";
	}
	
}
