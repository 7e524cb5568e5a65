/*
 * Wraps a java.util.logging Logger named after the given class and writes each entry as the code,
 * " : " and the message.
 */
package com.talvibex.laser.service.suppercore.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 功能：日志工具类，基于 java.util.logging。code 是调用处的 SYS_CODE 加方法名。
 */
public class SupperLogUtil {

	private final Logger logger;

	public SupperLogUtil(Class<?> clazz) {
		this.logger = Logger.getLogger(clazz.getName());
	}

	public void info(String message) {
		logger.info(message);
	}

	/**
	 * Logged at FINE, below the INFO level that the default java.util.logging setup prints.
	 */
	public void debug(String code, String message) {
		logger.fine(code + " : " + message);
	}

	public void error(String code, Throwable e) {
		logger.log(Level.SEVERE, code, e);
	}

	public void error(String code, String message) {
		logger.severe(code + " : " + message);
	}
}
