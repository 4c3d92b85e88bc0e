package com.norrevan.android.Json_Module;

import java.util.List;

/**
 * @Json 恶魔模块
 */
public class Nightmare_Module {

	/**
	 * data is a list of entries, each with its own tag list; both stay null until set.
	 */
	private List<Data> data;
	private String status;


	/**
	 * @设置 Json status
	 * 
	 */
	public void set_status(String status) {
		this.status = status;
	}

	/**
	 * @return 返回Json status
	 * 
	 */
	public String get_status() {
		return status;
	}

	/**
	 * @设置 Json data 类
	 * 
	 */
	public void set_data(List<Data> data) {
		// The list is stored as given, not copied, so later changes by the caller show here.
		this.data = data;
	}

	/**
	 * @return 返回Json 多传数据 data 类
	 * 
	 */
	public List<Data> get_data() {
		return data;
	}

	@SuppressWarnings("all")
	/**
	 * Json data 类
	 * 包含以下属性：
	 * 标签；
	 * 
	 */
	static public class Data {
		private List<String> tags;

		/**
		 * @设置 tags 标签
		 * 
		 */
		public void set_tags(List<String> tags) {
			this.tags = tags;
		}

		/**
		 * @return 返回 tags 标签
		 * 
		 */
		public List<String> get_tags() {
			return tags;
		}

	}
}
