/*
 * Holds the same public fields as ReceiveAddress, with no shared type linking them.
 */
package com.norrevan.android.model;

public class SPReceiveAddress {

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
