/*
 * Declares two ways to send the user to the login screen, one naming a page.
 */
package com.norrevan.android.activity.common;

public interface SPIViewController {
	/**
	 * 跳转至登录界面
	 */
	void gotoLoginPage();
	
	/**
	 * 跳转至登录界面
	 */
	void gotoLoginPage(String page);
}
