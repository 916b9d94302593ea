/*
 * Wraps one table of the shared DataBaseManager behind generic CRUD calls on BaseModel, and leaves
 * row mapping to subclasses. A subclass calls init to bind the manager, a table name and a key
 * column. Until then, every method except doSQL and getNameByIndex throws BwDatabaseException.
 * Writes turn a model into ContentValues through getContentValues, and reads turn each cursor row
 * back into a model through setData. Any failure inside a call is rethrown as BwDatabaseException
 * carrying only the original message.
 */
package com.tormerix.database.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.tormerix.database.DataBaseManager;
import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.database.model.BaseModel;
import com.tormerix.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDbManagerDao implements BaseDao<BaseModel> {
	/**
	 * These defaults are never used by a CRUD method, because each one checks init first and init
	 * overwrites both this field and primaryKey.
	 */
	private String table_name = "transaction_data";	//交易记录表名
	private String primaryKey = "trace";			//默认主键
	protected DataBaseManager manager;
	/**
	 * Guard flag tested at the top of each CRUD method; only init sets it, and nothing resets it.
	 */
	private boolean init = false;

	/**
	 * Must run before any query or update. Calling it again rebinds this object to another table
	 * and key column.
	 */
	public void init(String tablename, String priKey) {
		this.manager = DataBaseManager.getInstance();
		this.table_name = tablename;
		this.primaryKey = priKey;
		init = true;
	}
	
	@Override
	public void deleteBy(String primKey) throws BwDatabaseException {
		
		if(!init) throw new BwDatabaseException("please init BaseDbManagerDao first!");
		
		try {
			// The key value goes in as a bound argument, so it needs no quoting or escaping.
			manager.deleteData(table_name, primaryKey + " =?", new String[]{primKey});
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}

	@Override
	public List<BaseModel> queryAll() throws BwDatabaseException {

		if(!init) throw new BwDatabaseException("please init BaseDbManagerDao first!");
		
		List<BaseModel> queryAll = new ArrayList<>();
		try {
			Cursor cursor = manager.queryAll(table_name);
			// log counter, advanced once per record
			int i = 1;
			// A missing cursor or a table with no rows returns null rather than an empty list, so
			// callers must check for null.
			if (cursor != null && cursor.getCount() != 0) {
				for (int j = 0; j < cursor.getCount(); j++) {
					// The cursor is moved to each row before setData, because cursor getters read
					// only the current row.
					cursor.moveToPosition(j);
					BaseModel datatmp = setData(cursor);
					LogUtil.si(getClass(), "查询到交易记录["+ i + "]:"+ datatmp.toString());
					// The post-increment sits on the second log line, so both lines for a row show
					// the same number: row 0 logs [1] twice, then i becomes 2.
					LogUtil.si(getClass(), "Query to the transaction records["+ i++ + "]:"+ datatmp.toString());
					queryAll.add(datatmp);
				}
				cursor.close();
			}else{
				if (cursor != null) cursor.close();
				return null;
			}
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
		return queryAll;
	}

	@Override
	public BaseModel queryBy(String primKey) throws BwDatabaseException {
		
		if(!init) throw new BwDatabaseException("please init BaseDbManagerDao first!");
		
		BaseModel queryData = null;

		try {
			// The key is written into the WHERE text as a quoted literal, so escapeQuotes doubles
			// any quote first: a'b becomes 'a''b'.
			Cursor cursor = manager.queryBy(table_name, primaryKey 
					+ " = " + "'" + escapeQuotes(primKey) + "'");
			// With no matching row, queryData stays null and null is returned.
			if (cursor != null && cursor.getCount() != 0) {
				queryData = setData(cursor);
				LogUtil.si(getClass(),"查询到单笔交易记录:" + queryData.toString());
				LogUtil.si(getClass(),"Query to the single transaction records:" + queryData.toString());
				cursor.close();
			} else if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
		
		return queryData;
	}
	
	public List<BaseModel> queryByCondition(String condition) throws BwDatabaseException {
		
		if(!init) throw new BwDatabaseException("please init BaseDbManagerDao first!");
		
		List<BaseModel> queryData = new ArrayList<>();
	
		try {
			// condition is used as raw WHERE text, so the caller must quote and escape any values
			// inside it.
			Cursor cursor = manager.queryBy(table_name, condition);
			if (cursor != null && cursor.getCount() != 0) {
				for (int j = 0; j < cursor.getCount(); j++) {
					cursor.moveToPosition(j);
					BaseModel datatmp = setData(cursor);
					queryData.add(datatmp);
				}
				LogUtil.si(getClass(),"查询到" + queryData.size() + "笔交易记录:");
				LogUtil.si(getClass(),"Query to " + queryData.size() + " transaction record:");
				for(int i=0; i<queryData.size(); i++){
					LogUtil.si(getClass(),"第" + (i + 1) + "笔交易数据:" + queryData.get(i).toString());
					LogUtil.si(getClass(),"Number " + (i + 1) + " trading data:" + queryData.get(i).toString());
				}
				cursor.close();
			}else{
				if (cursor != null) cursor.close();
				// As in queryAll, no rows gives null rather than an empty list.
				return null;
			}
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
		return queryData;
	}

	@Override
	public void insert(BaseModel data) throws BwDatabaseException {
		
		if(!init) throw new BwDatabaseException("please init BaseDbManagerDao first!");
		
		try {
			// A result of -1 marks a failed insert. The exception thrown here is caught just below
			// and rethrown with the same message.
			if (manager.insertData(table_name, getContentValues(data)) == -1) {
				throw new BwDatabaseException("Insert failed");
			}
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}
	
	@Override
	public void modifyBy(String primKey, BaseModel data) throws BwDatabaseException {
	
		if(!init) throw new BwDatabaseException("please init BaseDbManagerDao first!");
		
		try {
			// Overwrites the columns produced by getContentValues in the rows whose key equals
			// primKey, with the key bound as an argument.
			manager.updataData(table_name, getContentValues(data), primaryKey + " =?", new String[]{primKey});
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}
	
	public void modifyByCondition(String conditionName, String conditionValue, BaseModel data) throws BwDatabaseException {
		
		if(!init) throw new BwDatabaseException("please init BaseDbManagerDao first!");
		
		try {
			// conditionName is joined into the WHERE text as a column name, while conditionValue
			// is bound as its argument.
			manager.updataData(table_name, getContentValues(data), conditionName + " =?", new String[]{conditionValue});
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}
	
	public void modifyColum(String primKey, String Colum, String value) throws BwDatabaseException {
		
		if(!init) throw new BwDatabaseException("please init BaseDbManagerDao first!");
		
		try {
			ContentValues columnValue = new ContentValues();
			// Only this one column is written; the other columns of the matching rows keep their
			// values.
			columnValue.put(Colum, value);
			manager.updataData(table_name, columnValue, primaryKey + " =?", new String[]{primKey});
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}
	
	public void modifyColum(String condition, ContentValues contentValues) throws BwDatabaseException {

		if(!init) throw new BwDatabaseException("please init BaseDbManagerDao first!");
		
		try {
			// The condition is raw WHERE text with no bound arguments, so any values in it must
			// already be quoted.
			manager.updataData(table_name, contentValues, condition, null);
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}

	@Override
	public void deleteAll() throws BwDatabaseException {
		
		if(!init) throw new BwDatabaseException("please init BaseDbManagerDao first!");
		
		try {
			manager.deleteAll(table_name);
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}

	/**
	 * There is no init check here. Before init, manager is null, and the resulting
	 * NullPointerException comes back as BwDatabaseException.
	 */
	public void doSQL(String sql) throws BwDatabaseException{
		try {
			manager.execSQL(sql);
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}
	
	protected String getNameByIndex(Cursor c, String name) {

		// The column value is read twice: once for the log line and once for the return value.
		int index = c.getColumnIndex(name);
		LogUtil.si(getClass(),"name = " + name + " getColumnIndex = " + index
				+ " value = " + c.getString(index));
		return c.getString(index);
	}

	// Doubles single quotes so the value stays inside its SQL string literal.
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Maps a model to column values. It is used by insert, modifyBy and modifyByCondition, but not
	 * by either modifyColum.
	 */
	protected abstract ContentValues getContentValues(BaseModel data);

	/**
	 * Builds a model from the cursor's current row. queryAll and queryByCondition call it once per
	 * row, and queryBy calls it once.
	 */
	protected abstract BaseModel setData(Cursor cursor);
}
