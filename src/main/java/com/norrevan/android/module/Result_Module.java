/*
 * Holds six string fields of an operation's result: status, state, url, message, info and referer,
 * each public and with its own getter and setter.
 */
package com.norrevan.android.module;

public class Result_Module {

	/**
	 * status : 1
	 * state : success
	 * url : http://baidu.com
	 * message : 修改成功
	 */

	public String status;
	public String url;
	public String message;
	public String info;
	public String referer;
	public String state;

	public void set_info(String info) {
		this.info = info;
	}

	public String get_info() {
		return info;
	}

	public void set_message(String message) {
		this.message = message;
	}

	public String get_message() {
		return message;
	}

	/**
	 * status is kept as a String, so a numeric status such as 1 in the sample above is held as the
	 * text "1".
	 */
	public void set_status(String status) {
		this.status = status;
	}

	public String get_status() {
		return status;
	}

	public void set_url(String url) {
		this.url = url;
	}

	public String get_url() {
		return url;
	}

	public void set_referer(String referer) {
		this.referer = referer;
	}

	public String get_referer() {
		return referer;
	}

	public void set_state(String state) {
		this.state = state;
	}

	public String get_state() {
		return state;
	}
}
