/*
 * Process-wide entry point for database work. init builds a DataBaseConfig, reads the table layout
 * from it, and opens a writable database through DataBaseHelper, which may create or migrate
 * tables; only then does it set the ready flag. Every data method checks that flag first and
 * throws BwDatabaseException if init has not completed. Most of them then touch the database only
 * while it is open, and otherwise return 0, null or do nothing. Query methods return cursors
 * already moved to the first row, and closeDB closes the database and helper and clears the static
 * instance.
 */
package com.tormerix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.log.LogUtil;

public class DataBaseManager {

	private DataBaseHelper mHelper;
	private SQLiteDatabase db;
	/**
	 * Public and mutable. closeDB sets it back to null, so the next getInstance builds a fresh
	 * manager that has not been initialized.
	 */
	public static DataBaseManager instance = null;// 单例

	private DataBaseParams params = null;// XML全局参数

	private DataBaseConfig config = null;// 数据库参数配置

	/**
	 * Set only as the last step of init, so an exception anywhere in init leaves it false.
	 */
	private boolean bInitDB = false; // 初始化完成标志

	// 应用程序创建时初始化
	public void init(Context context) throws BwDatabaseException {// 初始化数据库 //初始化数据库时解析XML文件
		// init fills the fields of the object it is called on, not of instance. When instance is
		// null it creates a separate manager that stays uninitialized, so call it as
		// getInstance().init(context).
		if (instance == null) {
			instance = new DataBaseManager();
		}
		config = new DataBaseConfig(context);
		// This must follow the creation of config, because params is read from config and the
		// helper below needs both.
		getXMLasserts();// 获取XML数据库配置
		mHelper = new DataBaseHelper(context, params, config);
		// Opening the database is what makes the helper run onCreate or onUpgrade, so table
		// creation or migration happens inside init and its exceptions propagate from here.
		db = mHelper.getWritableDatabase();
		bInitDB = true;
	}

	public boolean isInit() {
		return bInitDB;

	}

	/**
	 * 获取单例
	 */
	public static DataBaseManager getInstance() {
		if (instance == null) {
			instance = new DataBaseManager();
		}
		return instance;
	}

	/**
	 * 解析XML文件
	 */
	private void getXMLasserts() throws BwDatabaseException {
		params = config.readDatabaseTable();
	}

	/**
	 * 执行SQL语句
	 */
	public void execSQL(String sql) throws BwDatabaseException {
		if (!isInit()) {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!");
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!");
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
		// On a closed database the statement is skipped without any error.
		if (db.isOpen()) {
			db.execSQL(sql);
		}
	}

	/**
	 * 往table表中插入数据
	 */
	public long insertData(String table, ContentValues values) throws BwDatabaseException {
		if (!isInit()) {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!");
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!");
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
		// Stays 0 when the database is closed; db.insert itself returns the new row id, or -1 on
		// failure.
		long result = 0;
		if (db.isOpen()) {
			result = db.insert(table, null, values);
		}
		return result;
	}

	/**
	 * 往table表中插入数据
	 */
	public void insertData(String sql) throws BwDatabaseException {
		if (!isInit()) {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!");
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!");
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
		if (db.isOpen()) {
			LogUtil.si(getClass(), "insertData");
			db.execSQL(sql);
		}
	}

	/**
	 * 删除table表中的指定数据
	 */
	public int deleteData(String table, String whereClause, String[] whereArg) throws BwDatabaseException {
		if (!isInit()) {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!");
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!");
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
		// Number of rows deleted, or 0 if the database is closed.
		int result = 0;
		if (db.isOpen()) {
			result = db.delete(table, whereClause, whereArg);
		}
		return result;
	}

	/**
	 * 删除table表中的指定数据
	 */
	public void deleteData(String sql) throws BwDatabaseException {
		if (!isInit()) {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!");
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!");
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
		if (db.isOpen()) {
			db.execSQL(sql);
		}
	}

	/**
	 * 更新表中指定数据
	 */
	public int updataData(String table, ContentValues values, String whereClause, String[] whereArg) throws BwDatabaseException {
		if (!isInit()) {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!");
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!");
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
		// Number of rows changed, and also 0 when the database is closed.
		int result = 0;
		if (db.isOpen()) {
			result = db.update(table, values, whereClause, whereArg);
		}
		return result;
	}
	public void updateData(String sql) throws BwDatabaseException {
		if (!isInit()) {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!");
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!");
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
		if (db.isOpen()) {
			LogUtil.si(getClass(), "更新sql = "+sql);
			db.execSQL(sql);
		}
	}

	/**
	 * 通过SQL语句查询数据
	 */
	public Cursor queryDataToCusor(String sql, String[] selectionArgs) throws BwDatabaseException {
		if (!isInit()) {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!");
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!");
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
		// The caller gets null on a closed database, and otherwise a cursor on its first row that
		// the caller must close.
		Cursor cursor;
		if (db.isOpen()) {
			cursor = db.rawQuery(sql, selectionArgs);
			if (cursor != null) {
				cursor.moveToFirst();
			}
		} else {
			cursor = null;
		}
		return cursor;
	}

	/**
	 * 按条件查询数据
	 */
	public Cursor queryBy(String table, String where) throws BwDatabaseException {
		if (!isInit()) {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!");
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!");
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
		Cursor cursor = null;
		// where is inserted verbatim with no bound arguments, so it must be a complete SQL
		// condition such as "id = 3".
		String sql = "select * from " + table + " where " + where;
		if (db.isOpen()) {
			cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
		}
		return cursor;
	}

	/**
	 * 查询所有数据
	 */
	public Cursor queryAll(String table) throws BwDatabaseException {
		if (!isInit()) {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!");
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!");
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
		Cursor cursor;
		if (db.isOpen()) {
			// Selects all columns, with no filter and no ordering.
			cursor = db.query(table, null, null, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
		} else {
			cursor = null;
		}
		return cursor;
	}

	/**
	 * 删除表
	 */
	public void dropTable(String tableName) throws BwDatabaseException {
		if (!isInit()) {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!");
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!");
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
		String sql = "drop table if exists " + tableName;
		db.execSQL(sql);
	}

	/**
	 * 删除表中的所有数据(记录)，不删除数据表
	 */
	public void deleteAll(String tableName) throws BwDatabaseException {
		if (!isInit()) {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!");
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!");
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
		// A null where clause deletes every row, and the row count is discarded.
		deleteData(tableName, null, null);
	}

	public void closeDB() throws BwDatabaseException {
		if (!isInit()) {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!");
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!");
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
		if (db.isOpen()) {
			db.close();
		}
		if (null != mHelper) {
			mHelper.close();
		}
		// After this, getInstance returns a new manager that needs init again before any data
		// method will work.
		if (null != instance) {
			instance = null;
		}
	}

	/**
	 *获取记录数
	 */
	public int getCountBy(String table, String where) throws BwDatabaseException {
		if (!isInit()) {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!");
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!");
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
		Cursor cursor = null;
		int count = 0;
		// count(*) always yields a single row, so column 0 of the first row is the count; where
		// must be a full condition such as "state = 1".
		String sql = "select count(*)  from " + table + " where " + where;
		if (db.isOpen()) {
			cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			try {
				count = cursor.getInt(0);
			} finally {
				// Closed in the finally block, so the cursor is released even if getInt throws.
				cursor.close();
			}
		}
		// Stays 0 when the database is closed.
		return count;
	}

}
