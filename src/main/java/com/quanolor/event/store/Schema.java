/*
 * Builds SQLite DDL text from small value objects and runs it against a database. A Schema holds
 * an ordered array of statements. create runs each statement's create text in that order. drop
 * removes every index first and only then the tables and views, so no index outlives its table.
 * Tables are assembled from column and primary-key expressions joined by commas, and indexes keep
 * only the name of the table they cover.
 */
package com.quanolor.event.store;

import android.database.sqlite.SQLiteDatabase;

/**
 * Helper for schema management. All DDL commands live here.
 */
class Schema {
	
	/**
	 * Each implementation supplies a matching pair of DDL strings for one database object.
	 */
	interface SqlStatement {
		String createSql();
		String dropSql();
	}
	
	final SqlStatement[] statements;
	
	/**
	 * Statements keep the order given, which is the order create runs them, so a table must be
	 * passed before any index on it.
	 */
	public Schema(SqlStatement...tables) {
		this.statements = tables;
	}
	
	public void create(SQLiteDatabase db) {
		for (SqlStatement table : statements) {
			db.execSQL(table.createSql());
		}
	}
	
	public void drop(SQLiteDatabase db) {
		// a hard-coded index drop first, then all indexes, then the tables and views
		
		db.execSQL("drop index if exists idx_posts_by_last_id");
		
		for (SqlStatement table : statements) {
			if (table instanceof Index) {
				db.execSQL(table.dropSql());
			}
		}
		
		for (SqlStatement table : statements) {
			if (!(table instanceof Index)) {
				db.execSQL(table.dropSql());
			}
		}
	}
	
	interface TableDefExpression {
		String expression();
	}
	
	static class PrimaryKey implements TableDefExpression {
		private final String[] columns;

		public PrimaryKey(String...columns) {
			this.columns = columns;
		}
		
		/**
		 * Joins the columns with commas, then trims the trailing comma; for example ("a","b")
		 * gives PRIMARY KEY(a,b). Expects at least one column, because with none the trim removes
		 * the opening parenthesis instead.
		 */
		public String toString()  {
			StringBuilder sql = new StringBuilder(64);
			
			sql.append("PRIMARY KEY(");
			for (String column : columns) {
				sql.append(column).append(',');
			}
			sql.setLength(sql.length() - 1);
			sql.append(")");
			
			return sql.toString();
		}
		
		public String expression() {
			return this.toString();
		}
	}
	
	static class Column implements TableDefExpression {
		private final String name;
		private final String type;
		
		public Column(String name, String type) {
			this.name = name;
			this.type = type;
		}
		
		public String toString() {
			return name + " " + type; 
		}
		
		public String expression() {
			return this.toString();
		}
	}
	
	static class Table implements SqlStatement {
		final String name;
		private final TableDefExpression[] params;
		
		public Table(String name, TableDefExpression...params) {
			this.name = name;
			this.params = params;
		}
		
		public String createSql() {
			// Writes a comma before every expression, then turns the first comma into the opening
			// parenthesis. For table t with columns a int and b text, "create table t,a int,b
			// text" becomes "create table t(a int,b text)". At least one expression is required,
			// since with none pos equals the length and setCharAt throws.
			StringBuilder sql = new StringBuilder(params.length * 32);
			
			sql.append("create table ").append(name);
			int pos = sql.length();
			for (TableDefExpression param : params) {
				sql.append(',').append(param.expression());	
			}
			sql.setCharAt(pos, '(');
			sql.append(')');
			
			return sql.toString();
		}
		
		public String dropSql() {
			return "drop table if exists " + name;
		}
	}
	
	static class View implements SqlStatement {
		final String name;
		final String select;
		
		public View(String name, String select) {
			this.name = name;
			this.select = select;
		}
		
		public String createSql() {
			return "create view " + name + " as " + select;
		}
		
		public String dropSql() {
			return "drop view if exists " + name;
		}
	}
	
	static class Index implements SqlStatement {
		private final String name;
		private final String table;
		private final String[] columns;
		
		/**
		 * Keeps only the table's name. The name passed here excludes the idx_ prefix, which
		 * createSql and dropSql both add so the two always refer to the same index.
		 */
		public Index(String name, Table table, String...columns) {
			this.name = name;
			this.table = table.name;
			this.columns = columns;
		}
		
		public String toString() {
			StringBuilder sql = new StringBuilder(
					columns.length  *  16  +  32 // estimated max length
					);
			
			sql.append("create index idx_").append(name).append(" on ").append(table).append('(');
			for (String column : columns) {
				sql.append(column).append(',');
			}
			// Drops the trailing comma; with name x, table posts and columns (a,b) the result is
			// "create index idx_x on posts(a,b)".
			sql.setLength(sql.length() - 1);
			sql.append(')');
			
			return sql.toString();
		}

		public String createSql() {
			return toString();
		}
		
		public String dropSql() {
			return "drop index if exists idx_" + name;
		}
	}
}
