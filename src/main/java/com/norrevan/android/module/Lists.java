/*
 * Holds one entry with id, listorder, name, url, pic, end and modelid, the same fields as
 * Ad_Module.Datas, through public fields and underscore-named accessors.
 */
package com.norrevan.android.module;

public class Lists {
	/**
	 * id : 3
	 * listorder : 0
	 * end : 0
	 * modelid : swmt
	 */

	public Integer id;
	/**
	 * Boxed Integer fields such as listorder and end are null until set; unboxing them to int then
	 * throws NullPointerException.
	 */
	public Integer listorder;
	public String name;
	public String url;
	public String pic;
	public Integer end;
	public String modelid;

	public void set_id(Integer id) {
		this.id = id;
	}
	public void set_listorder(Integer listorder) {
		this.listorder = listorder;
	}
	public void set_name(String name) {
		this.name = name;
	}
	public void set_url(String url) {
		this.url = url;
	}
	public void set_pic(String pic) {
		this.pic = pic;
	}
	public void set_end(Integer end) {
		this.end = end;
	}
	public void set_modelid(String modelid) {
		this.modelid = modelid;
	}
	public Integer get_id() {
		return id;
	}

	public Integer get_listorder() {
		return listorder;
	}

	public String get_name() {
		return name;
	}

	public String get_url() {
		return url;
	}

	public String get_pic() {
		return pic;
	}

	public Integer get_end() {
		return end;
	}

	public String get_modelid() {
		return modelid;
	}
}
