/*
 * Holds a single registration value, the cache URL, behind a plain getter and setter.
 */
package com.talvibex.laser.service.suppercore.point;

/**
 * 功能：注册信息，cacheUrl 的格式为 index:scheme:ip:port:name
 */
public class RegeditBean {

	private String cacheUrl;

	public String getCacheUrl() {
		return cacheUrl;
	}

	public void setCacheUrl(String cacheUrl) {
		this.cacheUrl = cacheUrl;
	}
}
