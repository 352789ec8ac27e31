/*
 * Carries the outcome of a client call: a code and message fixed at construction, plus the parsed
 * server reply, which stays null until setJsonData is called.
 */
package main.com.mingtech.domain;

import com.alibaba.fastjson.JSONObject;

public class ResultBean {

	/**
	 * 结果编码
	 */
	private String code;

	/**
	 * 结果描述
	 */
	private String msg;

	/**
	 * 服务器返回的数据
	 */
	private JSONObject jsonData;

	/**
	 * 构造方法
	 * 
	 * @param code
	 * @param msg
	 */
	public ResultBean(String code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public JSONObject getJsonData() {
		return jsonData;
	}

	public void setJsonData(JSONObject jsonData) {
		this.jsonData = jsonData;
	}

}
