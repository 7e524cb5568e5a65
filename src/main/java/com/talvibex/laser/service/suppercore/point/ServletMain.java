/*
 * Keeps one RegeditBean in a static field shared by the whole class; it starts null and each
 * setRegeditBean call replaces it.
 */
package com.talvibex.laser.service.suppercore.point;

/**
 * 功能：进程入口登记的注册信息；登记的 cacheUrl 不为空时优先于 regedit.properties
 */
public class ServletMain {

	private static RegeditBean regeditBean;

	public static RegeditBean getRegeditBean() {
		return regeditBean;
	}

	public static void setRegeditBean(RegeditBean regeditBean) {
		ServletMain.regeditBean = regeditBean;
	}
}
