/*
 * Holds a status string and a list of entries, each with id, listorder, name, url, pic, end and
 * modelid; every field is public and also has underscore-named accessors.
 */
package com.norrevan.android.module;

import java.util.List;

public class Ad_Module {

	/**
	 * status : success
	 * datas : [{"id":2,"listorder":0,"name":"书法美图","url":...,"pic":...,"end":0,"modelid":"swmt"}, ...]
	 */

	public String status;
	public List<Datas> datas;

	public void set_status(String status) {
		this.status = status;
	}
	/**
	 * set_data and get_data read and write the field named datas, despite the shorter accessor
	 * name.
	 */
	public void set_data(List<Datas> data) {
		this.datas = data;
	}
	public String get_status() {
		return status;
	}

	public List<Datas> get_data() {
		return datas;
	}

	/**
	 * Nested item type, distinct from the top-level Datas class in this package; Datas inside this
	 * file means this nested one.
	 */
	public static class Datas {
		/**
		 * id : 2
		 * listorder : 0
		 * name : 书法美图
		 * end : 0
		 * modelid : swmt
		 */

		public Integer id;
		/**
		 * Like id, the Integer fields stay null when unset, so unboxing them to int throws
		 * NullPointerException.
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
}
