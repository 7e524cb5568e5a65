/*
 * Wraps a single RedisCache backend behind a lazily created singleton and prefixes each data key
 * with the configured index plus "_" before delegating. The backend choice and the index both come
 * from the cache URL, a colon-separated string parsed by getRes. For that reason getRedisUtil must
 * run before any key method for the prefix to be set. The four diagnostic methods pass their
 * argument to the backend without a prefix.
 */
package com.talvibex.laser.service.esb.cache;

import com.talvibex.laser.service.suppercore.log.SupperLogUtil;
import com.talvibex.laser.service.suppercore.point.RegeditUtil;
import com.talvibex.laser.service.suppercore.point.ServletMain;
import com.talvibex.laser.service.tool.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.util.Slowlog;

public class RedisUtil{
	public static final String SYS_CODE = "ecache.CACHE.RedisUtil";
    protected final SupperLogUtil logger = new SupperLogUtil(this.getClass());
    /**
     * Backend shared by all calls; assigned once inside getRedisUtil.
     */
    private static RedisCache redisCache;
	private static RedisUtil redisUtil;
	/**
	 * Key prefix taken from the first URL segment; set as a side effect of getRes.
	 */
	private static String index;
	
	public static final String IP="ip";
	public static final String PORT="port";
	public static final String NAME="name";
	public static final String AUTH="auth";
	public static final String SCHEME="scheme";
	public static final String INDEX="index";
	
	public static String getIndex() {
		return index;
	}

	public static void setIndex(String index) {
		RedisUtil.index = index;
	}

	/**
	 * Lazily builds the singleton under a class lock. The cache URL is read only on the first
	 * call, so later configuration changes have no effect. If no URL is configured, getRes returns
	 * null and the client's defaults apply.
	 */
	public static RedisUtil getRedisUtil() {
		synchronized (RedisUtil.class) {
			if (null==redisUtil) {
				Map<String,String> map=getRes();
				// A null map (no URL) leaves scheme null, so the sharded backend is chosen.
				String scheme=null==map?null:map.get(SCHEME);
				if(StringUtils.isBlank(scheme)){
					scheme="ShardedJedisUtil";
				}
		       // Any scheme other than "ShardedJedisUtil" selects the sentinel backend.
		       if("ShardedJedisUtil".equals(scheme)){
		    	   redisCache=new ShardedJedisUtil(map);
		       }else{
		    	   redisCache=  new JedisSentineUtil(map);
		       }
				 redisUtil=new RedisUtil();
			}
		}
		return redisUtil;
	}
	
	
	 /**
	  * Reads the cache URL from the registry bean when it has one, otherwise from RegeditUtil, and
	  * splits it on ':' into index, scheme, ip, port and name in that order. Example:
	  * "2:ShardedJedisUtil:host:6379:main" gives index "2", scheme "ShardedJedisUtil", ip "host",
	  * port "6379" and name "main". Extra segments are ignored, and missing trailing ones are
	  * simply absent from the map.
	  */
	 public static Map<String,String> getRes(){
		 String url="";
		 if(null!=ServletMain.getRegeditBean()&&StringUtils.isNotBlank(ServletMain.getRegeditBean().getCacheUrl())){
			 url=ServletMain.getRegeditBean().getCacheUrl();
		 }else{
			 url=RegeditUtil.getCacheUrl();
		 }
		
		 if(StringUtils.isBlank(url)){
			 return null;
		 }
		 Map<String,String> map=new HashMap<String,String>();
		 String [] urls=url.split(":");
		 if(urls.length>0){
			 // String.split drops trailing empty strings, so a URL made only of colons yields no
			 // segments and leaves index unchanged.
			 map.put(INDEX, urls[0]);
			 setIndex(urls[0]);
		 }
		 if(urls.length>1){
		 	map.put(SCHEME, urls[1]);
		 }
		 if(urls.length>2){
			 map.put(IP, urls[2]);
		 }
		 if(urls.length>3){
			 map.put(PORT, urls[3]);
		 }
		 if(urls.length>4){
			 map.put(NAME, urls[4]);
		 }
		 return map;
	 }
	 
	 /**
	  * Adds index+"_" unless the key already starts with it, so prefixing twice is harmless. With
	  * index "2", "user" becomes "2_user" and "2_user" stays unchanged; null is returned as is. If
	  * index was never set, the prefix is "null_".
	  */
	 private String setKeyIndex(String key){
		 if(null==key){
			 return key;
		 }
		 if(key.indexOf(index+"_")!=0){
			 key=index+"_"+key;
		 }
		 return key;
	 }
	 
	 /**
	  * DisCacheImpl passes key+"-ver" here, so the version key is stored as index_key-ver.
	  */
	 public void addVersion(String key){
		 key=setKeyIndex(key);
		 redisCache.addVersion(key);
	 }
	 public boolean checkVersion(String key, String value){
		 key=setKeyIndex(key);
		 return redisCache.checkVersion(key, value);
	 }
		/**
		 * 设置
		 * @param key
		 * @param value
		 */
		public void set(String key,String value){
			key=setKeyIndex(key);
			redisCache.set(key, value);
		}

	    public void set(String key,String value, int expires){
	    	key=setKeyIndex(key);
	    	redisCache.set(key, value, expires);
	    }

		/**
		 * 新增文本
		 * @param key
		 * @param value
		 */
		public void append(String key,String value){
			key=setKeyIndex(key);
			redisCache.append(key, value);
		}
		
		public static void main(String[] args) {
		}
		/**
		 * 读取
		 * @param key
		 * @return
		 */
		public  String get(String key){
			key=setKeyIndex(key);
			return redisCache.get(key);
		}
		
		public void del(String key){
			key=setKeyIndex(key);
			redisCache.del(key);
		}
		
		public void setVer(String key,String value){
			key=setKeyIndex(key);
			redisCache.setVer(key,value);
		}
		
		public void appendVer(String key,String value){
			key=setKeyIndex(key);
			redisCache.appendVer(key, value);
		}
		
		public void delVer(String key){
			key=setKeyIndex(key);
			redisCache.delVer(key);
		}
		
		public void setList(String key,String... strings){
			key=setKeyIndex(key);
			redisCache.setList(key, strings);
		}
		
		public List<String> getList(String key,long start,long end){
			key=setKeyIndex(key);
			return redisCache.getList(key, start, end);
		}
		
		public String lpop(String key){
			key=setKeyIndex(key);
			return redisCache.lpop(key);
		}
		public String rpop(String key){
			key=setKeyIndex(key);
			return redisCache.rpop(key);
		}
		public List<String> blpop(String key){
			key=setKeyIndex(key);
			return redisCache.blpop(key);
		}
		public List<String> brpop(String key){
			key=setKeyIndex(key);
			return redisCache.brpop(key);
		}
		
		public void setListVer(String key,String... strings){
			key=setKeyIndex(key);
			redisCache.setListVer(key, strings);
		}
		public void setMap(String key,String field,String value){
			key=setKeyIndex(key);
			redisCache.setMap(key, field, value);
		}
		
		public String getMap(String key,String field){
			key=setKeyIndex(key);
			return redisCache.getMap(key, field);
		}
		public Map<String,String> getMapAll(String key){
			key=setKeyIndex(key);
			return redisCache.getMapAll(key);
		}
		public List<String> getMap(String key,String... fields){
			key=setKeyIndex(key);
			return redisCache.getMap(key, fields);
		}
		public void delMap(String key,String... fields){
			key=setKeyIndex(key);
			redisCache.delMap(key, fields);
		}
		
		public void setMap(String key, Map<String, String> hash) {
			key=setKeyIndex(key);
			redisCache.setMap(key, hash);
		}
		
		public void setMapVer(String key,String field,String value){
			key=setKeyIndex(key);
			redisCache.setMapVer(key, field, value);
		}
		public void delMapVer(String key,String... fields){
			key=setKeyIndex(key);
			redisCache.delMapVer(key, fields);
		}
		
		public void setMapVer(String key, Map<String, String> hash) {
			key=setKeyIndex(key);
			redisCache.setMapVer(key, hash);
		}
	
		
		
		/**
		 * This and the next three methods pass keyfix or key to the backend without adding the
		 * index prefix.
		 */
		public  String getJedisConfig(String keyfix){
			return redisCache.getJedisConfig(keyfix);
		}
		
	    public List<Slowlog>  getShowLog(String keyfix){
	    	return redisCache.getShowLog(keyfix);
	    }
		
	    public long getDbSize(String keyfix){
	    	return redisCache.getDbSize(keyfix);
	    }
	    public Set<String> getAllKeys(String key){
	    	return redisCache.getAllKeys(key);
	    }
	    public void sadd(String key,String... values){
	    	key=setKeyIndex(key);
	    	redisCache.sadd(key, values);
	    }
	    public Set<String> smembers(String key){
	    	key=setKeyIndex(key);
	    	return redisCache.smembers(key);
	    }
	    public String spop(String key){
	    	key=setKeyIndex(key);
	    	return redisCache.spop(key);
	    }
	    
}
