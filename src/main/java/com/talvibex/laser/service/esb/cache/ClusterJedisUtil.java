/*
 * Builds one JedisCluster from a settings map and hands it out through getJedis. The constructor
 * stores the map before building the cluster, because the build reads it. Connections are handled
 * by the cluster's own node pools, and the server-info methods return fixed values without
 * querying any node.
 */
package com.talvibex.laser.service.esb.cache;

import com.talvibex.laser.service.tool.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;
import redis.clients.util.Slowlog;

public class ClusterJedisUtil extends JedisSentineUtil implements RedisCache{
	private JedisCluster jedisCluster;
	private Map<String,String> map;
	
	@Override
	public void setMap(Map<String,String> map){
		this.map=map;
	}
	
	public ClusterJedisUtil(Map<String,String> map){
		logger.info("初始化ClusterJedisUtil。。。。。。。。。。。。。。。。。。。。。。。。");
		setMap(map);
		iniClusterJedisPool();
		logger.info("初始化ClusterJedisUtil 完成    。。。。。。。。。。。。。。。。。。。。。。。。");
	}
	
	/**
	 *  集群连接池
	 */

	private void iniClusterJedisPool() {
		
		Set<HostAndPort> configSet= new HashSet<HostAndPort>();
		// A null map becomes empty, so every setting takes its default, giving a single node on
		// the local address at port 6379.
		if(null==map)map=new HashMap<String, String>(); 
		String portss=map.get("port");
		String ips=map.get("ip");
		String names=map.get("name");
		String psword= map.get("psword");
		if(StringUtils.isBlank(portss))portss="6379";
		if(StringUtils.isBlank(ips))ips="127.0.0.1";
		if(StringUtils.isBlank(names))names="master";
		// Addresses and ports split on ';' and pair by position, so each address needs a port at
		// the same index; two addresses with "7000;7001" give two nodes.
		String [] ipsstr=ips.split(";");
		String [] portsstr=portss.split(";");
		for(int i=0;i<ipsstr.length ;i++){
			HostAndPort hostAndPort= new HostAndPort(ipsstr[i],Integer.valueOf(portsstr[i]));
			configSet.add(hostAndPort);
			logger.info("ip : >>>>>>>>>>>>>>>>"+ipsstr[i]+"     port>>>>>>>"+portsstr[i]);
		}
		// The password goes to every node's pool, with the default timeouts and 5 attempts; a blank
		// one is passed as null.
		jedisCluster = new JedisCluster(configSet,Protocol.DEFAULT_TIMEOUT,Protocol.DEFAULT_TIMEOUT,5,
				StringUtils.isBlank(psword)?null:psword,getConfig());
	}

	/**
	 * Each node's pool allows 100 connections and 50 idle, waits up to 10 seconds, and validates
	 * connections on borrow and return.
	 */
	private JedisPoolConfig getConfig() {   
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxIdle(50);
		config.setMaxTotal(100);
		config.setMaxWaitMillis(10*1000);
		
		config.setTestOnBorrow(true);
		config.setTestOnReturn(true);
		return config;
	}

	@Override
	protected void returnRes(JedisCommands resource) {
	
	}
	@Override
	protected JedisCommands getJedis() {
		return jedisCluster;
	}

	@Override
	public String getJedisConfig(String flag) {
		return "cluster";
	}

	@Override
	public List<Slowlog> getShowLog(String flag) {
		return new ArrayList<Slowlog>();
	}

	@Override
	public long getDbSize(String flag) {
		return 0L;
	}

	@Override
	public Set<String> getAllKeys(String flag) {
		// Returns the field names of the hash stored under key flag.
		return jedisCluster.hkeys(flag);
	}

}
