/*
 * Wires a memcached client and a local cache into MemcachedManager, then sets up a cache model
 * with three flush triggers and drives MemcachedController through a query, a put and a second
 * query, then three writes, printing the cached result after each write. The static model,
 * controller and booksByAuthor statement are shared by main, trigger and execute, so main
 * configures them before either helper runs.
 */
import com.ibatis.sqlmap.engine.cache.CacheKey;
import com.ibatis.sqlmap.engine.cache.CacheModel;
import com.ibatis.sqlmap.engine.cache.FlushModel;
import com.ibatis.sqlmap.engine.cache.FlushTriggerStatement;
import com.ibatis.sqlmap.engine.cache.memcached.DefaultLocalCache;
import com.ibatis.sqlmap.engine.cache.memcached.MemcachedController;
import com.ibatis.sqlmap.engine.cache.memcached.MemcachedManager;
import com.ibatis.sqlmap.engine.cache.memcached.SpyMemcached;
import com.ibatis.sqlmap.engine.impl.SqlMapExecutorDelegate;
import com.ibatis.sqlmap.engine.mapping.statement.CachingStatement;
import com.ibatis.sqlmap.engine.mapping.statement.MappedStatement;
import com.ibatis.sqlmap.engine.type.TypeHandlerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Plays the iBATIS engine's part for a MEMCACHED cache model of Book (pk id): a cached list statement
 * booksByAuthor, and insertBook, updateBook and deleteBook statements that flush it.
 */
public class MemcachedCacheExample {

	public static class Book implements Serializable {
		private int id;
		private String author;
		private String title;

		public Book(int id, String author, String title) {
			this.id = id;
			this.author = author;
			this.title = title;
		}

		public int getId() {
			return id;
		}

		public String getAuthor() {
			return author;
		}

		/**
		 * Prints only id and title, so a listed book shows as "1 The Trial".
		 */
		public String toString() {
			return id + " " + title;
		}
	}

	static CacheModel model = new CacheModel();
	static MemcachedController controller = new MemcachedController();
	static CachingStatement booksByAuthor = new CachingStatement();

	public static void main(String[] args) throws Exception {
		SpyMemcached client = new SpyMemcached();
		// The memcached.servers system property overrides the default of one local server on port
		// 11211.
		client.setServerlist(System.getProperty("memcached.servers", "127.0.0.1:11211"));
		client.setMemClientNum(1);
		DefaultLocalCache localCache = new DefaultLocalCache();
		localCache.init();
		MemcachedManager manager = new MemcachedManager();
		manager.setRemoteCache(client);
		manager.setLocalCache(localCache);
		// init is called only after both caches are set on the manager; flushAll then runs before
		// any query, so no entries from an earlier run stay in the store.
		MemcachedManager.init();
		MemcachedManager.flushAll();

		booksByAuthor.setId("booksByAuthor");
		booksByAuthor.setSorted(true);
		SqlMapExecutorDelegate delegate = new SqlMapExecutorDelegate();
		delegate.addMappedStatement(booksByAuthor);
		model.setId("bookCache");
		model.setCacheMode(3);
		model.setDelegate(delegate);
		// insertBook and deleteBook name the booksByAuthor statement and the author property,
		// while updateBook names the Book class with no parameter.
		trigger("insertBook", "insert", "booksByAuthor", "author");
		trigger("updateBook", "update", Book.class.getName(), null);
		trigger("deleteBook", "delete", "booksByAuthor", "author");
		Properties props = new Properties();
		props.put("model", model);
		props.put("TypeHandlerFactory", new TypeHandlerFactory());
		// Passes Book's class name and the property name id as plain strings beside the model and
		// the type handler factory.
		props.setProperty("class", Book.class.getName());
		props.setProperty("pk", "id");
		controller.setProperties(props);

		CacheKey key = new CacheKey(booksByAuthor, "kafka");
		System.out.println("query booksByAuthor(kafka): " + controller.getObject(model, key));
		controller.putObject(model, key, new ArrayList<Book>(Arrays.asList(new Book(1, "kafka", "The Trial"), new Book(2, "kafka", "The Castle"))));
		// Reads the remote store directly under booksByAuthor_kafka, which joins the statement id
		// and the parameter with an underscore.
		System.out.println("rows from the database put into the cache under " + MemcachedManager.getRemote("booksByAuthor_kafka"));
		System.out.println("query again, from the cache: " + controller.getObject(model, key));
		// Each write flushes first and then repeats the same kafka query, so each printed line
		// shows the cache after that trigger.
		execute("insertBook", new Book(3, "kafka", "Amerika"));
		execute("updateBook", new Book(1, "kafka", "Der Process"));
		execute("deleteBook", new Book(2, "kafka", "The Castle"));
		MemcachedManager.close();
	}

	/**
	 * Adds one flush model to a new trigger for the given write statement; mode, target and
	 * parameter are stored as given, including a null parameter.
	 */
	static void trigger(String statement, String mode, String flushStatement, String flushParam) throws Exception {
		FlushModel flushModel = new FlushModel();
		flushModel.setFlushMode(mode);
		flushModel.setFlushstatement(flushStatement);
		flushModel.setFlushParam(flushParam);
		FlushTriggerStatement trigger = new FlushTriggerStatement(statement);
		trigger.addFlushModel(flushModel);
		model.addFlushTriggerStatement(trigger);
	}

	/**
	 * The statement carries only its id, the same string passed to trigger; null goes in as the
	 * third flush argument and the book as the written object.
	 */
	static void execute(String statementId, Book book) {
		MappedStatement statement = new MappedStatement();
		statement.setId(statementId);
		controller.flush(model, statement, null, book);
		System.out.println(statementId + "(" + book + "), then query: " + controller.getObject(model, new CacheKey(booksByAuthor, "kafka")));
	}
}
