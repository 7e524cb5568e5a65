/*
 * Loads regedit.properties from the classpath once, on first use, and answers every lookup from
 * that one Properties object. A missing or unreadable file is only logged, so lookups then return
 * null or the given fallback.
 */
package com.talvibex.laser.service.suppercore.point;

import com.talvibex.laser.service.suppercore.log.SupperLogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 功能：读取 classpath 上的 regedit.properties
 */
public class RegeditUtil {
	public static final String SYS_CODE = "suppercore.point.RegeditUtil";
	private static final SupperLogUtil logger = new SupperLogUtil(RegeditUtil.class);
	private static final String FILE = "regedit.properties";
	private static Properties properties;

	/**
	 * Synchronized so two first callers cannot both load; properties is assigned before loading,
	 * so after a failure the empty or partial set stays and the file is not read again.
	 */
	private static synchronized Properties getProperties() {
		if (null == properties) {
			properties = new Properties();
			InputStream in = RegeditUtil.class.getClassLoader().getResourceAsStream(FILE);
			if (null == in) {
				logger.error(SYS_CODE + ".getProperties", FILE + " is not on the classpath");
				return properties;
			}
			try {
				properties.load(in);
			} catch (IOException e) {
				logger.error(SYS_CODE + ".getProperties", e);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					logger.error(SYS_CODE + ".getProperties", e);
				}
			}
		}
		return properties;
	}

	public static String getCacheUrl() {
		return getProperties().getProperty("cacheUrl");
	}

	/**
	 * Gives the host that the entry "host.&lt;host&gt;" maps the given host to, or the host itself
	 * where the file maps none.
	 */
	public static String replaceCacheUrl(String host) {
		return getProperties().getProperty("host." + host, host);
	}
}
