/*
 * Holds one address as public fields: place names, matching numeric ids and a phone string.
 */
package com.norrevan.android.model;

public class ReceiveAddress {

	public String province;
	public String city;
	public String district;
	public String street;
	public String address;
	public int addressid;
	public int provinceid;
	public int cityid;
	public int districtid;
	public int defaultAddress;
	public String phone;

}
