/*
 * Holds one cache flush rule: the name of the statement, a flush mode bit, an optional list of
 * parameter names, an insert position and a lock flag. The String setters parse configuration
 * text. setFlushMode(String) maps a case-insensitive word to one mode constant and throws on any
 * other word.
 */
package com.ibatis.sqlmap.engine.cache;

import java.util.HashMap;
import java.util.Map;

public class FlushModel {

	/**
	 * Modes are distinct powers of two (1, 2, 4, 8, 16), so they can be tested with bitwise
	 * operators. The String setter still stores only a single mode.
	 */
	public final static int FLUSHMODE_INSERT=1;
	public final static int FLUSHMODE_UPDATE=1<<1;
	public final static int FLUSHMODE_DELETE=1<<2;
	public final static int FLUSHMODE_CLEAN=1<<3;
	public final static int FLUSHMODE_RELOAD=1<<4;
    
    public final static int INSERT_POS_LAST=0;
    public final static int INSERT_POS_FIRST=1;
	
	private String flushstatement;
	
	/**
	 * 标记cache flush的模式：插入，修改，删除，清除，reload
	 */
	private int flushMode;
	
	private String[] flushParam;
	
	private int insertPos;
    
    private boolean lock;

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public int getInsertPos() {
        return insertPos;
    }

    public void setInsertPos(int insertPos) {
        this.insertPos = insertPos;
    }

    public String getFlushstatement() {
		return flushstatement;
	}

	public void setFlushstatement(String flushstatement) {
		this.flushstatement = flushstatement;
	}

	public int getFlushMode() {
		return flushMode;
	}

	public void setFlushMode(int flushMode) {
		this.flushMode = flushMode;
	}
	
	public void setFlushMode(String flushMode)throws Exception {
		if("insert".equalsIgnoreCase(flushMode))
		{
			this.flushMode=FLUSHMODE_INSERT;
		}
		else if("update".equalsIgnoreCase(flushMode))
		{
			this.flushMode=FLUSHMODE_UPDATE;
		}
		else if("delete".equalsIgnoreCase(flushMode))
		{
			this.flushMode=FLUSHMODE_DELETE;
		}
		else if("clean".equalsIgnoreCase(flushMode))
		{
			this.flushMode=FLUSHMODE_CLEAN;
		}
		else if("reload".equalsIgnoreCase(flushMode))
		{
			this.flushMode=FLUSHMODE_RELOAD;
		}
		else
		{
			throw new Exception("flush mode is error:"+flushMode);
		}
	}

	public String[] getFlushParam() {
		return flushParam;
	}

	public void setFlushParam(String[] flushParam) {
		this.flushParam = flushParam;
	}
	
	/**
	 * On null or empty input, any earlier flushParam is kept. A single name is stored as split
	 * returns it. Several names are deduplicated through the map's key set, so "a,b,a" gives two
	 * entries in no fixed order. Names are not trimmed, so "a, b" keeps " b".
	 */
	public void setFlushParam(String flushParams) {
		if(flushParams==null||"".equals(flushParams))
		{
			return;
		}
		Map<String,String> tmp=new HashMap<String,String>();
		
		String[] paramArray=flushParams.split(",");
		if(paramArray.length==1)
		{
			this.flushParam=paramArray;
		}
		else
		{
			for(String param:paramArray)
			{
				tmp.put(param, param);
			}
			this.flushParam=tmp.keySet().toArray(new String[tmp.size()]);
		}
		
	}
	
	
}
