package com.ibatis.sqlmap.engine.cache.memcached;

import static org.junit.Assert.*;

import com.ibatis.sqlmap.engine.cache.CacheKey;
import com.ibatis.sqlmap.engine.cache.CacheModel;
import com.ibatis.sqlmap.engine.cache.FlushModel;
import com.ibatis.sqlmap.engine.cache.FlushTriggerStatement;
import com.ibatis.sqlmap.engine.cache.NullObject;
import com.ibatis.sqlmap.engine.impl.SqlMapExecutorDelegate;
import com.ibatis.sqlmap.engine.mapping.statement.CachingStatement;
import com.ibatis.sqlmap.engine.mapping.statement.MappedStatement;
import com.ibatis.sqlmap.engine.type.TypeHandlerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Plays the engine: a cache model for Item (pk id), a list statement by name, a get by id and flushing statements. */
public class MemcachedControllerTest {

	private final CacheModel model = new CacheModel();
	private final MemcachedController controller = new MemcachedController();
	private final CachingStatement byName = new CachingStatement();
	private final CachingStatement byId = new CachingStatement();

	@Before
	public void configure() throws Exception {
		CacheTestSupport.start();
		byName.setId("itemsByName");
		byName.setSorted(true);
		byId.setId("getItem");
		// As cacheOnlyObjectReadsByPrimaryKey shows, this statement's results are stored only
		// under the object's pk key, never under "getItem_<id>".
		byId.setCacheOnlyObject(true);
		SqlMapExecutorDelegate delegate = new SqlMapExecutorDelegate();
		delegate.addMappedStatement(byName);
		delegate.addMappedStatement(byId);
		model.setId("itemCache");
		model.setCacheMode(3);
		model.setDelegate(delegate);
		// Inserting Item(3, "pen") appends "item_3" to the list key built from its name,
		// "itemsByName_pen".
		trigger("insertItem", "insert", "itemsByName", "name");
		// The update trigger names the class, not a statement, and has no parameter; Item(1,
		// "quill") replaces the object stored under "item_1".
		trigger("updateItem", "update", Item.class.getName(), null);
		trigger("deleteItem", "delete", "itemsByName", "name");
		// A clean flush reads the map stored under "itemGroups" and deletes that key and every key
		// the map holds.
		trigger("cleanGroups", "clean", "itemGroups", null);
		// The class and pk tell the controller how to read the primary key from a cached object.
		controller.setProperties(properties(Item.class.getName(), "id"));
	}

	@After
	public void clean() {
		ThreadLocalCacheData.clean();
	}

	private void trigger(String statement, String mode, String flushStatement, String flushParam) throws Exception {
		FlushModel flushModel = new FlushModel();
		flushModel.setFlushMode(mode);
		flushModel.setFlushstatement(flushStatement);
		flushModel.setFlushParam(flushParam);
		FlushTriggerStatement trigger = new FlushTriggerStatement(statement);
		trigger.addFlushModel(flushModel);
		model.addFlushTriggerStatement(trigger);
	}

	private Properties properties(String className, String pk) {
		Properties props = new Properties();
		props.put("model", model);
		props.put("TypeHandlerFactory", new TypeHandlerFactory());
		props.setProperty("class", className);
		props.setProperty("pk", pk);
		return props;
	}

	private void flush(String statementId, Object parameter) {
		MappedStatement statement = new MappedStatement();
		statement.setId(statementId);
		// Only the statement id is set; it is what selects the trigger registered in configure.
		controller.flush(model, statement, null, parameter);
	}

	private Object pens() {
		return controller.getObject(model, new CacheKey(byName, "pen"));
	}

	private void cachePens() {
		// The assertion first confirms that nothing is cached yet for "pen" before the list is
		// put.
		assertNull(pens());
		controller.putObject(model, new CacheKey(byName, "pen"), new ArrayList<Item>(Arrays.asList(new Item(1, "pen"), new Item(2, "pen"))));
	}

	@Test
	public void listIsCachedUnderItsIndexKeyAndObjectsUnderPrimaryKeys() {
		cachePens();
		// The list key holds the items' pk keys, not the items themselves.
		assertEquals(Arrays.asList("item_1", "item_2"), MemcachedManager.getRemote("itemsByName_pen"));
		assertEquals(new Item(2, "pen"), MemcachedManager.getRemote("item_2"));
		assertEquals(Arrays.asList(new Item(1, "pen"), new Item(2, "pen")), pens());
	}

	@Test
	public void insertUpdateAndDeleteKeepTheCachedListInStep() {
		cachePens();
		flush("insertItem", new Item(3, "pen"));
		assertEquals(Arrays.asList("item_1", "item_2", "item_3"), MemcachedManager.getRemote("itemsByName_pen"));
		// The read rebuilds the list from its keys, so the inserted item appears without the list
		// being written again.
		assertEquals(Arrays.asList(new Item(1, "pen"), new Item(2, "pen"), new Item(3, "pen")), pens());

		flush("updateItem", new Item(1, "quill"));
		assertEquals(new Item(1, "quill"), MemcachedManager.getRemote("item_1"));
		// The list stores only keys, so the updated item shows through it at once.
		assertEquals(new Item(1, "quill"), ((List) pens()).get(0));

		flush("deleteItem", new Item(2, "pen"));
		assertNull(MemcachedManager.getRemote("item_2"));
		// Delete removes both the object's key and its entry in the list.
		assertEquals(Arrays.asList("item_1", "item_3"), MemcachedManager.getRemote("itemsByName_pen"));
		assertEquals(Arrays.asList(new Item(1, "quill"), new Item(3, "pen")), pens());
	}

	@Test
	public void cleanRemovesTheKeysTheStatementsMapHolds() {
		Map<String, Object> groups = new HashMap<String, Object>();
		groups.put("group_a", "");
		groups.put("group_b", "");
		MemcachedManager.set("itemGroups", groups);
		MemcachedManager.set("group_a", "a");
		MemcachedManager.set("group_b", "b");
		// A clean trigger needs no parameter.
		flush("cleanGroups", null);
		assertNull(MemcachedManager.get("itemGroups"));
		assertNull(MemcachedManager.get("group_a"));
		assertNull(MemcachedManager.get("group_b"));
	}

	@Test
	public void cacheOnlyObjectReadsByPrimaryKey() {
		controller.putObject(model, new CacheKey(byId, 1), new Item(1, "pen"));
		controller.putObject(model, new CacheKey(byId, 2), new Item(2, "ink"));
		assertNull(MemcachedManager.getRemote("getItem_1"));
		assertEquals(new Item(1, "pen"), controller.getObject(model, new CacheKey(byId, 1)));
		assertEquals(new HashSet<Item>(Arrays.asList(new Item(1, "pen"), new Item(2, "ink"))),
				new HashSet<Object>((List) controller.getObject(model, new CacheKey(byId, Arrays.asList(1, 2)))));
		assertNull(controller.getObject(model, new CacheKey(byId, 3)));
	}

	@Test
	public void nullResultIsCachedForOneKeyOnlyWithNullCache() {
		// While useNullCache is off, NULL_OBJECT is not stored.
		controller.putObject(model, new CacheKey(byId, 9), CacheModel.NULL_OBJECT);
		assertNull(MemcachedManager.getRemote("item_9"));
		model.setUseNullCache(true);
		controller.putObject(model, new CacheKey(byName, "none"), CacheModel.NULL_OBJECT);
		// Even with null caching on, a list statement or a multi-id key does not store
		// NULL_OBJECT; only the single-id put at 569 does.
		controller.putObject(model, new CacheKey(byId, Arrays.asList(8, 9)), CacheModel.NULL_OBJECT);
		assertNull(MemcachedManager.getRemote("itemsByName_none"));
		assertNull(MemcachedManager.getRemote("item_8"));
		controller.putObject(model, new CacheKey(byId, 9), CacheModel.NULL_OBJECT);
		assertTrue(controller.getObject(model, new CacheKey(byId, 9)) instanceof NullObject);
	}

	@Test
	public void flushInsideTransactionReachesTheCachesAtCommit() {
		cachePens();
		ThreadLocalCacheData.setInTrans(true);
		// Inside a transaction the flush is recorded on this thread only and memcached is not
		// written.
		flush("insertItem", new Item(3, "pen"));
		assertNull(MemcachedManager.getRemote("item_3"));
		// This thread's own read already sees 3 items, because the pending change is visible to
		// it.
		assertEquals(3, ((List) pens()).size());
		ThreadLocalCacheData.commit();
		// Commit writes both the new object and the extended list to memcached.
		assertEquals(new Item(3, "pen"), MemcachedManager.getRemote("item_3"));
		assertEquals(Arrays.asList("item_1", "item_2", "item_3"), MemcachedManager.getRemote("itemsByName_pen"));
	}

	@Test
	public void setPropertiesRefusesAClassThatDoesNotLoadOrAPkWithoutGetter() {
		try {
			// A class that cannot be loaded is refused, and the message names the model id.
			new MemcachedController().setProperties(properties("no.such.Item", "id"));
			fail();
		} catch (RuntimeException e) {
			assertEquals("cache model(itemCache)'s class name is error:no.such.Item", e.getMessage());
		}
		try {
			// The pk may list several properties separated by commas; "weight" has no getter on
			// Item, so it is refused.
			new MemcachedController().setProperties(properties(Item.class.getName(), "id,weight"));
			fail();
		} catch (RuntimeException e) {
			assertEquals("cache model(itemCache)'s pk is error:id,weight", e.getMessage());
		}
	}
}
