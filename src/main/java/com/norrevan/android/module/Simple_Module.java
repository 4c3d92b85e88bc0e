/*
 * Holds a status and an error string in private fields, reachable only through its
 * underscore-named accessors.
 */
package com.norrevan.android.module;

public class Simple_Module {
	/**
	 * status : fail
	 * info : 初始密码错误
	 */

	private String status;
	private String error;

	public void set_status(String status) {
		this.status = status;
	}
	public void set_error(String error) {
		this.error = error;
	}
	public String get_status() {
		return status;
	}

	public String get_error() {
		return error;
	}
}
