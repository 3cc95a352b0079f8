/*
 * Holds one JDBC connection to PostgreSQL with auto-commit off and runs statements on it.
 * getConnection must run first, and calling it again closes the earlier connection before opening
 * a new one. insert runs rows of parameters in one transaction, and getSTAT returns report rows as
 * pipe-joined strings.
 */
package com.dalritra.pg;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class GpDao {
	
	/**
	 * Null until getConnection succeeds; insert and getSTAT use it without a null check.
	 */
	private Connection connection;
	
	/**
	 * Returns false only when the driver class cannot be loaded; a failed connect throws
	 * SQLException instead.
	 */
	public boolean getConnection(String url,String username,String password) throws SQLException {
		
		try {
			System.out.println(url);
			Class.forName("org.postgresql.Driver");
			if (connection != null) {
				connection.close();
			}
			connection = DriverManager.getConnection(url,username,password);
			connection.setAutoCommit(false);
			return true;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
	}
	/**
	 * Element i of each inner list binds to placeholder i+1, with one execution per inner list and
	 * one commit for all. An SQLException on any row rolls back the earlier rows and returns
	 * false.
	 */
	public boolean insert(String sql,List<List<Object>> list) {
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(sql);
			for(List<Object> onelist : list) {
				for(int i=0;i<onelist.size();i++){        
					ps.setObject(i+1, onelist.get(i));		
				}
				
				ps.execute();
				
			}
			ps.close();
			connection.commit();
			return true;
		} catch (SQLException e) {
			try {
				connection.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return false;
		}
		
	} 
	/**
	 * A SQLException is printed and thrown again, so no partial list is returned.
	 */
	public List<String> getSTAT(String period,String reportTypeCode,String type) throws SQLException {
		List<String> list = new ArrayList<String>();
		ResultSet rs;
		try {
			PreparedStatement ps = connection.prepareStatement("select cmcc_prov_prvd_id,period,stat_code,amount from report_nms_"+type+" "
					+ "where period = ? and report_type_code = ?");
			// untyped parameters, so the server infers the column type as it would for a quoted literal
			ps.setObject(1, period, Types.OTHER);
			ps.setObject(2, reportTypeCode, Types.OTHER);
			rs = ps.executeQuery();
			while(rs.next()) {
				String str = "";
				// Columns A, X, B, 5 give "A|X|B|5"; a SQL NULL appears as the text null.
				str = str +rs.getString(1) +"|";
				str = str +rs.getString(2) +"|";
				str = str +rs.getString(3) +"|";
				str = str +rs.getString(4);
				list.add(str);
			}
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
		return list;
		
	}
	/**
	 * Does nothing when no connection was ever opened.
	 */
	public void close() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
}
