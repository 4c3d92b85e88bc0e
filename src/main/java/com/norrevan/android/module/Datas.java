/*
 * Groups Lists entries under one type string; both fields are public and also reachable through
 * underscore-named getters and setters.
 */
package com.norrevan.android.module;

import java.util.List;

public class Datas {
	/**
	 * type : swmt
	 * lists : [{"id":3,"listorder":0,"name":...,"url":...,"pic":...,"end":0,"modelid":"swmt"}, ...]
	 */

	public String type;
	public List<Lists> lists;

	public void set_type(String type) {
		this.type = type;
	}
	public void set_lists(List<Lists> lists) {
		this.lists = lists;
	}
	public String get_type() {
		return type;
	}

	public List<Lists> get_lists() {
		return lists;
	}
}
