/*
 * Holds a status string and a list of the top-level Datas groups from this package, each pairing a
 * type string with its Lists entries.
 */
package com.norrevan.android.module;

import java.util.List;

public class Ads_Module {

	/**
	 * status : success
	 * datas : [{"type":"swmt","lists":[...]},{"type":"dsfc","lists":[...]}]
	 */

	public String status;
	public List<Datas> datas;

	public void set_status(String status) {
		this.status = status;
	}
	public void set_datas(List<Datas> datas) {
		this.datas = datas;
	}
	public String get_status() {
		return status;
	}

	public List<Datas> get_datas() {
		return datas;
	}
}
