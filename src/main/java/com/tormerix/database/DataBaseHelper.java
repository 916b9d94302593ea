/*
 * SQLite open helper that builds and migrates tables from the table list held in DataBaseParams.
 * onCreate creates every configured table. onUpgrade compares the configured table names with the
 * names from config.getoldTables: it drops tables no longer configured, creates new ones, and
 * rebuilds each kept table by renaming it, recreating it and copying matching columns across. Both
 * callbacks end by passing the configured list to config.backTables. The second constructor is
 * needed for these callbacks, since the first leaves params, config and tableconfig null.
 */
package com.tormerix.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class DataBaseHelper extends SQLiteOpenHelper {

	private DataBaseParams params = null;// XML全局参数

	private DataBaseConfig config = null;// 数据库参数配置

	private List<TableConfig> tableconfig = null;// 表结构

	public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		LogUtil.si(getClass(), "实例化数据库:name = " + name +" version = " + version);
		LogUtil.si(getClass(), "Instantiated database:name = " + name +" version = " + version);
	}

	/**
	 * params supplies the database file name and version; against the stored version these decide
	 * whether Android calls onCreate or onUpgrade when the database is opened.
	 */
	public DataBaseHelper(Context context, DataBaseParams params, DataBaseConfig config) {
		this(context, params.getDatabase_name(), null, params.getVersion());
		this.params = params;
		this.config = config;
		tableconfig = params.getmTableList();
	}

	@Override
	public void onCreate(SQLiteDatabase db) throws BwDatabaseException {
		LogUtil.si(getClass(), "onCreate");
		List<TableConfig> tableconfig = params.getmTableList();

		// With a null table list nothing is created and backTables is not called.
		if (tableconfig != null) {

			for (TableConfig table : tableconfig) {
				LogUtil.si(getClass(), "createTable....");
				createTable(db, table);
			}
			config.backTables(this.tableconfig);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) throws BwDatabaseException {

		LogUtil.si(getClass(), "onUpgrade");
		LogUtil.si(getClass(), "old version = "+ oldV + " new version = " + newV);

		// Tables present in both the old and the new list; only these get their rows copied below.
		List<TableConfig> needUpdateTables = new ArrayList<TableConfig>();
		List<String> oldTableList = config.getoldTables();
		List<String> newTableList = new ArrayList<String>();

		for (int i = 0; i < tableconfig.size(); i++) {
			newTableList.add(tableconfig.get(i).getTableName());
		}
		LogUtil.si(getClass(), "比对新老数据库结构...");
		LogUtil.si(getClass(), "Comparing old and new database structure...");
		// 老表在新表找不到,删除老表；否则记录为需要迁移的表
		if (oldTableList.size() != 0) {
			for (int i = 0; i < oldTableList.size(); i++) {
				LogUtil.si(getClass(), "老数据库名称 = " + oldTableList.get(i));
				LogUtil.si(getClass(), "The old database name = " + oldTableList.get(i));
				if (!newTableList.contains(oldTableList.get(i))) {
					LogUtil.si(getClass(), "新数据库不包含此老数据库，删除");
					LogUtil.si(getClass(), "The new database doesn't contain the old database，deleting");
					dropTable(db, oldTableList.get(i));
				} else {
					// Every configured table with a matching name is queued, so a name listed
					// twice in the configuration is migrated twice.
					for (TableConfig newTable : tableconfig) {
						if (newTable.getTableName().equals(oldTableList.get(i))) {
							needUpdateTables.add(newTable);
						}
					}
				}
			}
		}

		// This also runs when oldTableList is empty, and in that case every configured table is
		// created here and none is migrated.
		for (TableConfig table : tableconfig) {
			LogUtil.si(getClass(), "新数据库名称 = " + table.getTableName());
			LogUtil.si(getClass(), "The new database name = " + table.getTableName());
			if (!oldTableList.contains(table.getTableName())) {
				LogUtil.si(getClass(), "老数据库不包含此新数据库，创建");
				LogUtil.si(getClass(), "The old database doesn't contain this new database，creating");
				createTable(db, table);
			}
		}

		// Each table migrates in its own transaction. If a statement throws, endTransaction is
		// still reached and the transaction is rolled back.
		for (TableConfig tableEntity : needUpdateTables) {
			db.beginTransaction();
			try {
			String tableName = tableEntity.getTableName();
			// The query is used only for its column names; no rows are read before the cursor is
			// closed.
			String sql = "select * from " + tableName;
			Cursor c = db.rawQuery(sql, null);
			List<String> oldTables = new ArrayList<String>();
			for (String column : c.getColumnNames()) {
				oldTables.add(column);
			}
			c.close();
			// The old table is moved aside so that createTable, which uses "if not exists", builds
			// the new schema under the original name.
			String alterTableSql = "alter table " + tableName + " rename to " + tableName + "_temp";
			db.execSQL(alterTableSql);
			this.createTable(db, tableEntity);
			List<String> newTables = tableEntity.getColumsName();
			// Columns follow the new table's order, and a new column with no old counterpart gets
			// an empty string. Example: old (id, name), new (id, name, age) gives "insert into t
			// select id, name, '' from t_temp".
			StringBuilder insertSqlBuider = new StringBuilder("insert into " + tableName + " select ");
			for (String column : newTables) {
				if (oldTables.contains(column))
					insertSqlBuider.append(column + ", ");
				else
					insertSqlBuider.append("'', ");
			}
			String insertSql = insertSqlBuider.toString();
			// Cuts the trailing comma and space left by the loop before adding the source table.
			insertSql = insertSql.substring(0, insertSql.length() - 2) + " from " + tableName
					+ "_temp";
			LogUtil.si(getClass(), "数据库迁移 sql = " + insertSql);
			LogUtil.si(getClass(), "Database migration sql = " + insertSql);
			db.execSQL(insertSql);
			this.dropTable(db, tableName + "_temp");
			db.setTransactionSuccessful();
			} finally {
			db.endTransaction();
			}
		}
		// Runs only after every migration has committed, since an exception above propagates past
		// this call.
		config.backTables(this.tableconfig);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		LogUtil.si(getClass(), "onOpen");
		super.onOpen(db);
	}

	/**
	 * Builds the table from the field list. The first field is always the autoincrement integer
	 * primary key, whatever primaryKey says, and the rest are TEXT. The closing parenthesis is
	 * added by the last field, which for a table with just one field is the key itself.
	 */
	private void createTable(SQLiteDatabase db, TableConfig table) throws BwDatabaseException {
		LogUtil.si(getClass(), "createTable");
		StringBuilder sql = new StringBuilder("create table if not exists ");
		String tableName = table.getTableName();
		LogUtil.si(getClass(), "tableName = " + tableName);
		String primaryKey = table.getTablePrimaryKey();
		LogUtil.si(getClass(), "primaryKey = " + primaryKey);
		List<TableConfig.FieldDetail> fileds = table.getTableFileds();
		sql.append(tableName);
		sql.append("(");
		// Example: fields id, name, age give "create table if not exists t(id integer primary key
		// autoincrement,name TEXT,age TEXT)".
		for (int i = 0; i < fileds.size(); i++) {
			if (i == 0) {
				sql.append(fileds.get(i).name + " integer primary key autoincrement" + (fileds.size() == 1 ? ")" : ","));
			} else if (i == fileds.size() - 1) {
				sql.append(fileds.get(i).name + " TEXT)");
			} else {
				sql.append(fileds.get(i).name + " TEXT,");
			}
		}
		LogUtil.si(getClass(), ""+sql.toString());
		db.execSQL(sql.toString());
	}

	/**
	 * "if exists" makes dropping a table that is not there a no-op rather than an error.
	 */
	public void dropTable(SQLiteDatabase db, String tableName) throws BwDatabaseException {
		String sql = "drop table if exists " + tableName;
		db.execSQL(sql);
	}
}
