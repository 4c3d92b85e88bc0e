package com.norrevan.android.Json_Module;

/**
 * Json 中间模块。
 */
public class Medium_Module {
	/**
	 * status and data are public and also have accessors; both stay null until set.
	 */
	public String status;
	public Data data;

	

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
	public void set_data(Data data) {
		this.data = data;
	}

	/**
	 * @return 返回Json 多传数据 data 类
	 * 
	 */
	public Data get_data() {
		return data;
	}

	/**
	 * Nested data class holding a version code and a release date.
	 */
	@SuppressWarnings("all")
	/**
	 * Json data 类
	 * 包含以下属性：
	 * 版本码；更新日期；
	 * 
	 */
	static public class Data {
		/**
		 * The version code is kept as a string, so comparing versions numerically needs parsing
		 * first.
		 */
		public String version_code;
		public String release_date;
		
		/**
		 * @设置 数据 版本码
		 * 
		 */
		public void set_version_code(String version_code){
			this.version_code = version_code;
		}
		
		/**
		 * @return 返回 数据 版本码 
		 * 
		 */
		public String get_version_code(){
			return version_code;
		}
		
		/**
		 * @设置 数据 更新日期 
		 * 
		 */
		public void set_release_date(String release_date){
			this.release_date = release_date;
		}
		
		/**
		 * @return 返回 数据 更新日期 
		 * 
		 */
		public String get_release_date(){
			return release_date;
		}
	}
}
