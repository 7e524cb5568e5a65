/*
 * Wraps one ehcache Cache that is registered in a manager taken from CacheUtil's registry. It
 * offers plain key-value access, plus a hash-like layer that keeps a Map<String,String> per key.
 * The constructor finds or creates the manager, builds the cache with CacheUtil's settings and
 * adds it, and every later call goes through getCache(). Map writes read the whole map, change it
 * and put it back as a new Element. putMap and delMap are synchronized on the instance, but plain
 * put and get are not.
 */
package com.talvibex.laser.service.esb.cache.local;

import com.talvibex.laser.service.suppercore.log.SupperLogUtil;
import com.talvibex.laser.service.tool.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

/**
 * 功能：基于ehcache的本地缓存
 */
public class LocalCache {
	/**
	 * Prefix for log tags; the constructor appends ".LocalCache".
	 */
	public static final String SYS_CODE = "ecache.CACHE.local.LocalCache";
	protected final SupperLogUtil logger = new SupperLogUtil(this.getClass());
	public Cache cache;
	private String cacheName;
	private String cacheManagerName;
	private CacheManager cacheManager;
	public Cache getCache() {
		return cache;
	}
	public void setCache(Cache cache) {
		this.cache = cache;
	}
	public String getCacheName() {
		return cacheName;
	}
	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}
	public String getCacheManagerName() {
		return cacheManagerName;
	}
	public void setCacheManagerName(String cacheManagerName) {
		this.cacheManagerName = cacheManagerName;
	}
	public CacheManager getCacheManager() {
		return cacheManager;
	}
	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}
	/**
	 * A blank manager name means the default one. A missing manager is created on demand; if it
	 * still cannot be found, the error is logged and the cache stays null, so later put or get
	 * calls fail.
	 */
	public LocalCache(String name ,String cmName ) {
		if(StringUtils.isBlank(cmName)){
			cmName = CacheUtil.defcmname;
		}
		this.setCacheManager(CacheUtil.cmap.get(cmName));
		if(null==this.getCacheManager()){
			CacheUtil.create(cmName) ;
			this.setCacheManager(CacheUtil.cmap.get(cmName));
			if(null==this.getCacheManager()){
				logger.error(SYS_CODE+".LocalCache", cmName+" is null");
				return ;
			}
		}
		this.setCacheName(name);
		this.setCacheManagerName(cmName);
	       CacheConfiguration cacheConfiguration =
	                new CacheConfiguration(name,CacheUtil.maxElementsInMemory).overflowToDisk(CacheUtil.overflowToDisk)
	                        .eternal(CacheUtil.eternal).timeToLiveSeconds(CacheUtil.timeToLiveSeconds)
	                        .timeToIdleSeconds(CacheUtil.timeToIdleSeconds);
	        this.setCache( new Cache(cacheConfiguration));
	        // ehcache rejects a second cache with the same name in one manager, so each name must
	        // be used once per manager.
	        this.getCacheManager().addCache(this.cache);
	}
	
	
	//单条
	public void put(Object objKey,Object objValue){
		// A new Element replaces any value already held under the key.
		getCache().put(new Element(objKey, objValue));
	}	
	
	public Object get(Object objKey ){
		 Element el = getCache().get(objKey );
		 if(null==el){
			 return null;
		 }
		 return el.getObjectValue() ;
	}
		
	//BY MAP
	public synchronized void putMap(String objKey,String field,String value){
		// The map is put back after the write, as an entry that overflowed to disk is read back
		// as a copy; the lock keeps two writers from each installing a new map.
		Map<String, String> objValue = (Map<String, String>) get(objKey) ;
		if(null==objValue){
			// ConcurrentHashMap refuses null keys and values, so a null field or value throws
			// here.
			objValue = new ConcurrentHashMap<String, String>();
		}
		objValue.put(field, value);
		put(objKey, objValue);
	}
	
	public void putMapAll(String objKey,Map<String, String>value){
		   // Replaces the whole entry with the given map, whereas putMap merges one field into the
		   // existing map.
		   put(objKey,value);	
	}
	
	public String getMap(String objKey,String field){
		Map<String, String> objValue = (Map<String, String>) get(objKey) ;
		if(null==objValue){
			return null;
		}else{
			return objValue.get(field);
		}
	}
	
	/**
	 * With exactly one field, Java picks the fixed-arity getMap above, so this overload serves
	 * zero or several fields.
	 */
	public List<String> getMap(String objKey,String... fields){
		if(null == fields){
			return null ;
		}
		Map<String, String> objValue = (Map<String, String>) get(objKey) ;
		if(null==objValue){
			return null;
		}else{
			List<String> list = new ArrayList<String>();
			for(String field :fields){
				// Missing fields add null, keeping the list in step with fields: ("a","x") on
				// {a=1} gives [1, null].
				list.add(objValue.get(field));
			}
			return list;
		}
	}
	
	public Map<String, String> getMapAll(String objKey){
	    return (Map<String, String>) get(objKey);	
	}

	public void del(String objKey ){
		getCache().remove(objKey);	
	}
	
	public synchronized void delMap(String objKey, String... fields ){
		if(null == fields){
			return  ;
		}
		Map<String, String> objValue = (Map<String, String>) get(objKey) ;
		if(null==objValue){
			return  ;
		}
		for(String field :fields){
			objValue.remove(field);
		}
		// The entry is written back even when every field was removed, so the key stays as an
		// empty map rather than being deleted.
		put(objKey, objValue);
	}
	

	
}
