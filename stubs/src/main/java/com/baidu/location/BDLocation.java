// Stand-in for the Baidu location SDK: one location result with its place names.
package com.baidu.location;

public class BDLocation {
	private final String mProvince;
	private final String mCity;
	private final String mDistrict;

	BDLocation(String province, String city, String district) {
		mProvince = province;
		mCity = city;
		mDistrict = district;
	}

	public String getProvince() {
		return mProvince;
	}

	public String getCity() {
		return mCity;
	}

	public String getDistrict() {
		return mDistrict;
	}

	// A municipality's city repeats its province, so it is named once.
	public String getAddrStr() {
		// Baidu's address string also carries street details.
		return mProvince + (mCity.equals(mProvince) ? "" : mCity) + mDistrict;
	}
}
