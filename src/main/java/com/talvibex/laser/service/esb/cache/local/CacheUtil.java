/*
 * Keeps a static registry of ehcache CacheManager instances keyed by name, making each one on
 * first request, with blank names mapped to the default name. The constants are the shared cache
 * settings: 1000 elements in memory, overflow to disk, eternal entries. createCache uses them to
 * build a cache and add it to a manager that create must already have registered.
 */
package com.talvibex.laser.service.esb.cache.local;

import com.talvibex.laser.service.tool.util.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.Configuration;

/**
 * 功能：ehcache缓存工具类
 */
public class CacheUtil {

	public final static int maxElementsInMemory = 1000;
	public final static boolean overflowToDisk = true;
	/**
	 * With eternal set, ehcache ignores both time limits, and zero would mean no limit anyway.
	 */
	public final static boolean eternal = true;
	public final static int timeToLiveSeconds = 0;
	public final static int timeToIdleSeconds = 0;
    public final static String defcmname = "defcmname";

	
	public static Map<String,CacheManager> cmap = new ConcurrentHashMap<String,CacheManager>();

	public static CacheManager create(){
		 return create(defcmname) ;
	}
    
    public static CacheManager create(String cmName){
    	CacheManager manager = null;
   	 // Locking cmap makes the check-then-create atomic, so two callers asking for the same new
   	 // name get one manager.
   	 synchronized (cmap) {
   		 if(StringUtils.isBlank(cmName)){
   			 cmName = defcmname;
   		 }
		    if(null == cmap.get(cmName)){
		    	 // Each name gets its own manager, so one cache name can be used under several names.
		    	 manager = CacheManager.newInstance(new Configuration().name(cmName));
		    	 cmap.put(cmName, manager); 
		    }else{
		    	manager = cmap.get(cmName);
		    }
		}
    	return manager;
    }
    
    public static Cache createCache(String name,String cmName){
    	Cache cache = new Cache(name, maxElementsInMemory, overflowToDisk, eternal, timeToLiveSeconds,
	                timeToIdleSeconds);
    	// Unlike create, blank names are not mapped here; an unregistered cmName yields null and a
    	// NullPointerException.
    	cmap.get(cmName).addCache(cache);
    	return cache;
    }
}
