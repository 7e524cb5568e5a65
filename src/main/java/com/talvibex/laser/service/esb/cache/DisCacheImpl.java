/*
 * Provides a two-level key-value cache. Reads go first to per-instance local caches and fall back
 * to Redis through the RedisUtil singleton, while writes, list, set and version operations go
 * straight to Redis. Each key's refresh behaviour comes from an interval stored in the Redis hash
 * "synctimer": -1 always reads Redis, 0 keeps a locally cached value with no refresh, and any
 * other value (60000 ms by default) compares versions against the Redis key "key-ver" once that
 * much time has passed. The typed JSON getters all go through get and differ only in the
 * FormatJson parser they supply.
 */
package com.talvibex.laser.service.esb.cache;

import com.fasterxml.jackson.core.type.TypeReference;
import com.talvibex.laser.service.esb.cache.local.CacheUtil;
import com.talvibex.laser.service.esb.cache.local.LocalCache;
import com.talvibex.laser.service.suppercore.cache.dis.DisCache;
import com.talvibex.laser.service.tool.util.JsonUtil;
import com.talvibex.laser.service.tool.util.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DisCacheImpl implements DisCache{
	/**
	 * Default refresh interval in milliseconds, used when "synctimer" has no entry for a key.
	 */
	private static final Long SYNC_TIME=60000L;
    /**
     * Last version seen per key; exesync treats a missing entry, or one that differs from the
     * Redis "key-ver" value, as a change.
     */
    private Map<String, String> versionMap = new ConcurrentHashMap<String, String>();
    /**
     * Time in milliseconds of the last version check per key, written by exesync.
     */
    private Map<String, Long> timeMap = new ConcurrentHashMap<String, Long>();
    /**
     * Per-key refresh interval, filled on first lookup by getSyncTime and kept for the life of the
     * instance.
     */
    private Map<String, Long> timeValueMap = new ConcurrentHashMap<String, Long>();
	public Map<String, Long> getTimeValueMap() {
		return timeValueMap;
	}
	public void setTimeValueMap(Map<String, Long> timeValueMap) {
		this.timeValueMap = timeValueMap;
	}
	public Map<String, String> getVersionMap() {
		return versionMap;
	}
	public void setVersionMap(Map<String, String> versionMap) {
		this.versionMap = versionMap;
	}
	public Map<String, Long> getTimeMap() {
		return timeMap;
	}

	public void setTimeMap(Map<String, Long> timeMap) {
		this.timeMap = timeMap;
	}
	/**
	 * Returns the key's interval from timeValueMap. On a miss it reads field key of the
	 * "synctimer" hash and falls back to SYNC_TIME when that is blank. The result is cached, so
	 * later edits to "synctimer" are not seen by this instance, and a non-numeric value makes
	 * Long.valueOf throw NumberFormatException.
	 */
	private Long getSyncTime(String key){
		Long syncTime = getTimeValueMap().get(key);
		if(null==syncTime){
			String st=RedisUtil.getRedisUtil().getMap("synctimer", key);
			if(StringUtils.isBlank(st)){
				syncTime=SYNC_TIME;
			}else{
				syncTime=Long.valueOf(st);
			}
			getTimeValueMap().put(key, syncTime);
		}
		return syncTime;
		
	}
	/**
	 * Decides whether a locally cached value must be reloaded from Redis. Example with interval
	 * 60000: last check at 1000 and now 61000 gives a gap of 60000, so the version is compared;
	 * now 30000 returns false without touching Redis.
	 */
	private boolean exesync(String key) {
		boolean sync = false;
		if(rometflag(key)){
			return true;
		}
		Long vtime = getTimeMap().get(key);
		Long ctime = System.currentTimeMillis();
		Long syncTime=getSyncTime(key);
		if(null==syncTime){
			syncTime=SYNC_TIME;
		}
		// An interval of 0 disables refreshing, so a value stays local once cached.
		if("0".equals(String.valueOf(syncTime))){
			return false;
		}
		// 取值间隔超过同步时间,检查是否有变化
		if (vtime == null || ctime - vtime >= syncTime) {
			// Stamped before the comparison so the next check waits a full interval whatever this
			// one finds.
			getTimeMap().put(key, ctime);
			if ( null == getVersionMap().get(key) || !getVersionMap().get(key).equals(RedisUtil.getRedisUtil().get(key + "-ver")))
				sync = true;
		}
		return sync;
	}
	/**
	 * True when the key's interval is -1, which makes every read go straight to Redis.
	 */
	private boolean rometflag(String key){
		Long syncTime=getSyncTime(key);
		if("-1".equals(String.valueOf(syncTime))){
			return true;
		}
		return false;
	}
	private static final String stringCache="StringCache";
	private static final String mapCache="MapCache";
	private static final String OBJECT_CACHE="ObjectCache";
	/**
	 * One local cache each for plain strings, hash fields and objects, all under
	 * CacheUtil.defcmname; del clears all three.
	 */
	private LocalCache stringLocalCache=new LocalCache(stringCache, CacheUtil.defcmname);
	private LocalCache mapLocalCache=new LocalCache(mapCache, CacheUtil.defcmname);
	private LocalCache objectLocalCache=new LocalCache(OBJECT_CACHE, CacheUtil.defcmname);
	
	
	public void set(String key,String value){
		RedisUtil.getRedisUtil().set(key, value);
	}
	public void setJson(String key, Object value) {
		RedisUtil.getRedisUtil().set(key, JsonUtil.buildNormalBinder().toJson(value));
		
	}
	/**
	 * Increments the version key before writing the value, so readers whose interval has elapsed
	 * see a version change in exesync and reload.
	 */
	public void setJsonVer(String key,Object value){
		RedisUtil.getRedisUtil().addVersion(key+"-ver");
		RedisUtil.getRedisUtil().set(key, JsonUtil.buildNormalBinder().toJson(value));
	}
	public void append(String key,String value){
		RedisUtil.getRedisUtil().append(key, value);
	}
	
	/**
	 * A local miss or a due refresh reads Redis. A null from Redis is not cached, so an absent key
	 * costs a Redis read on every call.
	 */
	public String get(String key){
		if(rometflag(key)){
			return RedisUtil.getRedisUtil().get(key);
		}
		String obj = (String) stringLocalCache.get(key);
		if (null == obj || exesync(key)) {
			obj = RedisUtil.getRedisUtil().get(key);
			if(null!=obj){
				stringLocalCache.put(key, obj);
			}
		}
		return obj;
	}
	
	public String getRemot(String key){
		return RedisUtil.getRedisUtil().get(key);
	}
	/**
	 * Parser supplied by each typed getter; the anonymous subclasses below ignore classz and use
	 * the classes they capture.
	 */
	abstract class FormatJson{
		abstract <T> T format(String json,Class<T> classz);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getRemot(String key,Class<T> classz,FormatJson formatJson){
		String json=getRemot(key);
		if (StringUtils.isBlank(json)) {
			return null;
		}
		return formatJson.format(json, classz);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T get(String key,Class<T> classz,FormatJson formatJson){
		String json=get(key);
		if (StringUtils.isBlank(json)) {
			return null;
		}
		return formatJson.format(json, classz);
	}
	
	
	public List getListJson(final String key, final Class clazz){
		return get(key, List.class, new FormatJson() {
			<T> T format(String json, Class<T> classz){
				return (T)JsonUtil.buildNormalBinder().getJsonToList(json, clazz);
			}
		});
	}
	
	public List getListByMapJson(final String key, final Class clazz){
		return get(key, List.class, new FormatJson() {
			<T> T format(String json,Class<T> classz){
				return (T) JsonUtil.buildNormalBinder().getJsonToListByMap(json, clazz);
			}
		});
	}
	public Object getObjectJson(final String key,final Class clazz){
		return get(key, Object.class, new FormatJson() {
			<T> T format(String json,Class<T> classz){
				return (T) JsonUtil.buildNormalBinder().getJsonToObject(json, clazz);
			}
		});
	}
	
	public Map getMapJson(final String key,final Class keyclazz, final Class valueclazz){
		return get(key, Map.class, new FormatJson() {
			<T> T format(String json,Class<T> classz){
				return (T) JsonUtil.buildNormalBinder().getJsonToMap(json, keyclazz,valueclazz);
			}
		});
	}
	public Map getConcMapJson(final String key,final Class keyclazz, final Class valueclazz){
		return get(key, Map.class, new FormatJson() {
			<T> T format(String json,Class<T> classz){
				return (T) JsonUtil.buildNormalBinder().getJsonToConcMap(json, keyclazz,valueclazz);
			}
		});
	}
	/**
	 * Object.class only fills the signature; the TypeReference decides the parsed type.
	 */
	public <T> Object getObject(final String key,final TypeReference<T> typeReference){
		return get(key, Object.class, new FormatJson() {
			< K> K format(String json,Class<K> classz){
				return (K) JsonUtil.buildNormalBinder().getJsonToObject(json, typeReference);
			}
		});
	}
	public Map getMapByListJson(final String key,final Class keyclazz, final Class valueclazz){
		return get(key, Map.class, new FormatJson() {
			<T> T format(String json,Class<T> classz){
				return (T) JsonUtil.buildNormalBinder().getJsonToMapByList(json, keyclazz,valueclazz);
			}
		});
	}
	/**
	 * Same parsing as getMapByListJson, but reads Redis directly and skips the local cache and
	 * refresh checks.
	 */
	public Map getRemotMapByListJson(final String key,final Class keyclazz, final Class valueclazz){
		return getRemot(key, Map.class, new FormatJson() {
			<T> T format(String json,Class<T> classz){
				return (T) JsonUtil.buildNormalBinder().getJsonToMapByList(json, keyclazz,valueclazz);
			}
		});
	}
	public Map getMapByMapJson(final String key,final Class keyclazz, final Class valueclazz){
		return get(key, Map.class, new FormatJson() {
			<T> T format(String json,Class<T> classz){
				return (T) JsonUtil.buildNormalBinder().getJsonToMapByMap(json, keyclazz,valueclazz);
			}
		});
	}
	/**
	 * Clears the key from this instance's local caches before deleting it in Redis.
	 */
	public void del(String key){
		stringLocalCache.del(key);
		mapLocalCache.del(key);
		objectLocalCache.del(key);
		RedisUtil.getRedisUtil().del(key);
	}
	
	
	public void setVer(String key,String value){
		RedisUtil.getRedisUtil().setVer(key, value);
	}
	
	public void appendVer(String key,String value){
		RedisUtil.getRedisUtil().appendVer(key, value);
	}
	public void delVer(String key){
		RedisUtil.getRedisUtil().delVer(key);
	}
	
	public void setList(String key,String... strings){
		RedisUtil.getRedisUtil().setList(key, strings);
	}
	public void setListVer(String key,String... strings){
		RedisUtil.getRedisUtil().setListVer(key, strings);
		
	}
	public List<String> blpop(String key){
		return RedisUtil.getRedisUtil().blpop(key);
	}
	public List<String> brpop(String key){
		return RedisUtil.getRedisUtil().brpop(key);
	}
	public List<String> getList(String key,long start,long end){
		return RedisUtil.getRedisUtil().getList(key, start, end);
		
	}
	
	public String lpop(String key){
		return RedisUtil.getRedisUtil().lpop(key);
	}
	public String rpop(String key){
		return RedisUtil.getRedisUtil().rpop(key);
	}
	
	
	/**
	 * A null or empty field is ignored silently and nothing is written.
	 */
	public void setMap(String key,String field,String value){
		if (null == field || "".equals(field)) {
			return;
		}
		RedisUtil.getRedisUtil().setMap(key, field, value);
	}
	
	public String getRemotMap(String key,String field){
		return RedisUtil.getRedisUtil().getMap(key, field);
	}
	
	/**
	 * Mirrors get for a single hash field, caching each field value in mapLocalCache.
	 */
	public String getMap(String key,String field){
		if(rometflag(key)){
			return RedisUtil.getRedisUtil().getMap(key, field);
		}
		String obj = mapLocalCache.getMap(key,field);
		if (null == obj || exesync(key)) {
			obj = RedisUtil.getRedisUtil().getMap(key,field);
			if(null!=obj){
				mapLocalCache.putMap(key, field, obj);
			}
		}
		return obj;
	}
	public Map<String,String> getRemotMapAll(String key){
		return RedisUtil.getRedisUtil().getMapAll(key);
	}
	
	public Map<String,String> getMapAll(String key){
		if(rometflag(key)){
			return RedisUtil.getRedisUtil().getMapAll(key);
		}
		Map<String,String> obj = mapLocalCache.getMapAll(key);
		if (null == obj || exesync(key)) {
			obj = RedisUtil.getRedisUtil().getMapAll(key);
			if(null!=obj){
				mapLocalCache.putMapAll(key, obj);
			}
		}
		return obj;
	}
	/**
	 * On a miss or a due refresh, returns the requested fields from Redis and reloads the whole
	 * hash into mapLocalCache, so later field reads are served locally.
	 */
	public List<String> getMap(String key,String... fields){
		if(rometflag(key)){
			return RedisUtil.getRedisUtil().getMap(key, fields);
		}
		List<String> obj = mapLocalCache.getMap(key, fields);
		if (null == obj || exesync(key)) {
			obj = RedisUtil.getRedisUtil().getMap(key, fields);
 			Map<String, String> objMap = RedisUtil.getRedisUtil().getMapAll(key);
			if (null != objMap){
				 mapLocalCache.putMapAll(key, objMap);
 			}
		}
		return obj;
		
	}
	public void delMap(String key,String... fields){
		 RedisUtil.getRedisUtil().delMap(key, fields);
	}
	
    /**
     * A null or empty hash is ignored and no Redis call is made.
     */
    public void setMap(String key, Map<String, String> hash) {
    	if (null == hash || hash.isEmpty()) {
			return;
		}
    	RedisUtil.getRedisUtil().setMap(key, hash);
    }

	public void setMapVer(String key, String field, String value) {
		if (null == field || "".equals(field)) {
			return;
		}
		RedisUtil.getRedisUtil().setMapVer(key, field, value);
	}
	public void delMapVer(String key,String... fields){
		RedisUtil.getRedisUtil().delMapVer(key, fields);
	}

	@Override
	public void setMapVer(String key, Map<String, String> hash) {
		if (null == hash || hash.isEmpty()) {
			return;
		}
		RedisUtil.getRedisUtil().setMapVer(key, hash);
	}

	/**
	 * Set operations bypass the local caches entirely.
	 */
	@Override
	public void sadd(String key, String... values) {
		RedisUtil.getRedisUtil().sadd(key, values);
	}

	@Override
	public Set<String> smembers(String key) {
		return RedisUtil.getRedisUtil().smembers(key);
	}

	@Override
	public String spop(String key) {
		return RedisUtil.getRedisUtil().spop(key);
	}

	@Override
	public void set(String key, String value,int expires) {
		RedisUtil.getRedisUtil().set(key, value, expires);
	}

	@Override
	public void setJson(String key, Object value, int expires) {
		RedisUtil.getRedisUtil().set(key, JsonUtil.buildNormalBinder().toJson(value),expires);
	}

}
