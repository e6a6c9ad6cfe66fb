/*
 * Pools spymemcached clients behind IRemoteCacheClient. Setters configure the pool, and init
 * parses the server list and builds memClientNum clients that share one connection factory and one
 * transcoder. Each calling thread is then pinned to one client chosen round-robin. set, add and
 * delete wait up to opTimeout for the reply, while the NoReply variants return at once, and flush
 * goes through every client. An optional monitor thread logs node state and the transcoder's size
 * buckets each period until close stops it and shuts the clients down.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import com.ibatis.common.logging.Log;
import com.ibatis.common.logging.LogFactory;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.spy.memcached.DefaultConnectionFactory;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.MemcachedNode;
import net.spy.memcached.NodeLocator;
import net.spy.memcached.transcoders.Transcoder;

/**
 * 基于spymemcached api的 memcached client实现
 */
public class SpyMemcached implements IRemoteCacheClient {
	private static Log log = LogFactory.getLog(SpyMemcached.class);

	private String serverlist; // memcached服务器列表
	private long opTimeout = 5000;// 操作超时(毫秒)
	private int memClientNum = Runtime.getRuntime().availableProcessors(); // memcached的连接器的个数
	private int currentIndex = 0;// 当前索引
	private MemcachedClient[] mcc = null; // client
	/**
	 * Passed to the connection factory as its operation queue length.
	 */
	private int opQueueLen = 16384; // 该大小决定了队列的堆积大小
	private int readBufSize = 16384;// 读写缓冲区大小
	private int compressionThreshold=10240;//如果序列化后的大小,大于该值,则进行zip压缩.
	private boolean monitor = false;// 监控memcached client
	private int monitorPeriod = 60000;// 监控周期(毫秒)

	/**
	 * Remembers the client assigned to each thread, so the round-robin choice in getCache happens
	 * once per thread.
	 */
	private ThreadLocal<MemcachedClient> threadLocalMC = new ThreadLocal<MemcachedClient>(); // 每个线程绑定的client

	private Transcoder<Object> transcoder;

	// ioc注入的序列化器
	public void setTranscoder(Transcoder<Object> transcoder) {
		this.transcoder = transcoder;
	}

	public void setServerlist(String serverlist) {
		this.serverlist = serverlist;
	}

	public void setOpTimeout(long opTimeout) {
		this.opTimeout = opTimeout;
	}

	public void setMemClientNum(int memClientNum) {
		this.memClientNum = memClientNum;
	}

	public void setCompressionThreshold(int compressionThreshold) {
		this.compressionThreshold = compressionThreshold;
	}

	public void setOpQueueLen(int opQueueLen) {
		this.opQueueLen = opQueueLen;
	}

	public void setReadBufSize(int readBufSize) {
		this.readBufSize = readBufSize;
	}

	public void setMonitor(boolean monitor) {
		this.monitor = monitor;
	}

	public void setMonitorPeriod(int monitorPeriod) {
		this.monitorPeriod = monitorPeriod;
	}

	@Override
	public void init() {
		// A repeated call does nothing. init must run before cache operations, because getCache,
		// flush and close index into mcc.
		if (mcc != null)
			return;// 已经初始化过
		log.debug("初始化 memcached client .......");
		log.debug("memcached client 个数：" + memClientNum);
		log.debug("memcached client 队列最大长度：" + opQueueLen);
		log.debug("memcached client 读写缓冲区最大大小：" + readBufSize);
		try {
			// serverlist holds comma-separated "host:port" entries; "hostA:11211,hostB:11211"
			// gives two addresses. An entry without a port, or a null list, fails and is rethrown
			// as RuntimeException.
			String[] serverlistName = serverlist.split(",");
			InetSocketAddress[] addresses = new InetSocketAddress[serverlistName.length];
			int i = 0;
			for (String addr : serverlistName) {
				String[] ipPort = addr.split(":");
				addresses[i] = new InetSocketAddress(ipPort[0],
						Integer.parseInt(ipPort[1]));
				i++;
			}

			DefaultConnectionFactory factory = new DefaultConnectionFactory(
					opQueueLen, readBufSize) {
				@Override
				public long getOperationTimeout() {
					return opTimeout;
				}

				// A lazily created SerializingTranscoderEx is stored in the shared field, so later
				// calls return the same instance and the monitor thread reads its counters. The
				// threshold and, when monitoring, counting are applied to any
				// SerializingTranscoderEx, whether injected or created here.
				public Transcoder<Object> getDefaultTranscoder() {
					// 用户没有设置transcoder,那么直接使用自定义的序列化和反序列化方法
					if (transcoder == null) {
						transcoder = new SerializingTranscoderEx();
					}
					if (transcoder instanceof SerializingTranscoderEx) {
						// 序列化器设置统计数据
						SerializingTranscoderEx coder = (SerializingTranscoderEx) transcoder;
						coder.setCompressionThreshold(compressionThreshold);
						if(monitor){
							coder.setStatistic(true);
						}
					}
					return transcoder;
				}
			};
			mcc = new MemcachedClient[memClientNum];
			for (i = 0; i < memClientNum; i++) {
				// Every client receives the full address list.
				mcc[i] = new MemcachedClient(factory, Arrays.asList(addresses));
			}
			// 启动监控线程
			startMonitor();

			log.debug("初始化  memcached client 完毕!");
		} catch (Exception ex) {
			log.debug("初始化  memcached client 出错!");
			log.error(ex.getMessage());
			throw new RuntimeException(ex);
		}

	}

	private void startMonitor() {
		if(this.monitor){
			log.debug("启动  memcached client 监控线程!");
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Loops until close clears monitor. The wait below uses this same object, so
					// close's notifyAll cuts the sleep short.
					while (monitor) {
						// 打印各节点状态
						for (MemcachedClient client : mcc) {
							NodeLocator locator = client.getNodeLocator();
							Collection<MemcachedNode> nodes = locator.getAll();
							for (MemcachedNode node : nodes) {
								log.debug(node.toString());
							}
						}
						
						// 打印统计数据
						if (transcoder instanceof SerializingTranscoderEx) {
							SerializingTranscoderEx transcoder = (SerializingTranscoderEx) SpyMemcached.this.transcoder;
							AtomicInteger[] counters = transcoder
									.getStatisticCounter();
							StringBuilder sb = new StringBuilder(255);
							int num;
							for (int i = 0; i < counters.length; i++) {
								num = counters[i].intValue();
								// Only non-empty buckets are printed; bucket 3 holding 5 entries
								// appends "3--4K=5次,".
								if (num > 0){
									int end=i+1;
									if(i==0)
										sb.append("<1K =");
									else if(end==counters.length){
										sb .append(">").append(end).append("K=");
									}
									else{
										sb.append(i).append("--").append(end).append("K=");
									}
									sb.append(num).append("次,");
								}
							}
							log.debug(sb.toString());
						}
						
						// 等待下一个监控周期,close()时被唤醒
						try {
							// wait requires holding this object's monitor, and this block pairs
							// with the synchronized block in close.
							synchronized (SpyMemcached.this) {
								SpyMemcached.this.wait(monitorPeriod);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
		
		
	}

	public MemcachedClient getCache() {
		MemcachedClient c = threadLocalMC.get();
		if (c == null) {
			// Only the index update is locked. With three clients, successive new threads get
			// indexes 1, 2, 0, 1; with one client the index is always 0.
			synchronized (mcc) {
				if (currentIndex >= mcc.length - 1) {
					currentIndex = 0;
				} else {
					currentIndex++;
				}
			}
			c = mcc[currentIndex];
			threadLocalMC.set(c);
		}
		return c;
	}

	@Override
	public void close() {
		System.out.println("正在关闭mc client..............");
		synchronized (this) {
			monitor = false;
			this.notifyAll();// 唤醒监控线程
		}
		for (int i = 0; i < mcc.length; i++) {
			// Each client is given up to 10 seconds to shut down, one after another.
			mcc[i].shutdown(10, TimeUnit.SECONDS);
		}
		System.out.println("关闭mc client完成..............");
	}

	@Override
	public boolean set(String key, int exp, Object obj) {
		Future<Boolean> f = getCache().set(key, exp, obj);
		try {
			// Blocks up to opTimeout. A timeout, interruption or failed operation becomes a
			// RuntimeException that carries only the original exception's text.
			return f.get(opTimeout, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	@Override
	public void setWithNoReply(String key, int exp, Object obj) {
		// The returned Future is dropped, so a failed store is never reported to the caller.
		getCache().set(key, exp, obj);
	}

	@Override
	public Object get(String key) {
		return getCache().get(key);
	}

	@Override
	public Map<String, Object> getBulk(String[] keys) {
		return getCache().getBulk(keys);
	}

	@Override
	public Map<String, Object> getBulk(List<String> keys) {
		return getCache().getBulk(keys);
	}

	@Override
	public boolean delete(String key) {
		Future<Boolean> f = getCache().delete(key);
		try {
			return f.get(opTimeout, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	@Override
	public void deleteWithNoReply(String key) {
		getCache().delete(key);
	}

	@Override
	public long incr(String key, int by) {
		return getCache().incr(key, by);
	}

	@Override
	public long decr(String key, int by) {
		return getCache().decr(key, by);
	}

	@Override
	public void flush() {
		for (int i = 0; i < mcc.length; i++) {
			// Each client broadcasts the flush to all servers, so every server receives
			// memClientNum flushes.
			mcc[i].flush();
		}
	}

	@Override
	public boolean add(String key, int exp, Object obj) {
		// Same waiting rules as set; the result is false when the key already exists.
		Future<Boolean> f = getCache().add(key, exp, obj);
		try {
			return f.get(opTimeout, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		
	}

}
