/*
 * Opens the nb_wymenu SQLite database at version 1 and runs fixed statements against a person
 * table, returning status codes or JSON text rather than throwing. onCreate and onUpgrade do
 * nothing, so the table exists only after initTable has run. Calling selectData before that fails
 * and yields -1. cursorToString turns any query result into a JSON array of row objects keyed by
 * column name.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class wyDBCommer extends SQLiteOpenHelper {

	   private static final String DATABASENAME = "nb_wymenu";  
       private static final int DATABASEVERSION = 1;  
       	
       	public wyDBCommer(Context context) {  
       		super(context, DATABASENAME, null, DATABASEVERSION);  
       	}  
       	@Override  
       	public void onCreate(SQLiteDatabase db) {  
	 	} 	

        @Override  
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  
	 	}  
        
        public int initTable(){
       		SQLiteDatabase db = getWritableDatabase();
			int ires=-1;
       		try{
	 		// Dropping first makes the call repeatable, but it also deletes every existing row.
	 		db.execSQL("DROP TABLE IF EXISTS person");  
	 		db.execSQL("CREATE TABLE person (personid integer primary key autoincrement, name varchar(20), amount integer)");  
       		ires=1;
       		}	catch(Exception e){
       			ires=-1;
       		}
	 		
	 	  return ires;
       	}
       
        public int insertData(){
			int ires=1;
       		SQLiteDatabase db = getWritableDatabase();
	 		try{
		 		// The amount is bound as the text "10"; under SQLite type affinity the integer
		 		// column stores it as the number 10.
		 		db.execSQL("insert into person (name,amount) values(?,?)", new Object[]{"user1","10"});  
					}
	 		catch(Exception e){
	 			ires=-1;
	 		}
       		return ires;
       	}
       	
       	public String selectData(){
       		SQLiteDatabase db = getWritableDatabase();
	 		Cursor crs=null;
	 		// -1 marks failure, such as a missing table. Success returns a JSON array, which is []
	 		// when there are no rows.
	 		String strcur="-1";
	 		try{
	 			crs=db.rawQuery("select * from person", null);
	 			strcur=cursorToString(crs);
	 		}
	 		catch(Exception e){
    			strcur="-1";
    		}
	 		finally{
	 			if(crs!=null) crs.close();
	 		}
	 		return strcur;
       	}
       	
       	@SuppressLint("NewApi")
		private String cursorToString(Cursor crs) {
       		String str;
       		 JSONArray arr = new JSONArray();
       		// moveToFirst returns false on an empty cursor, so the loop body is skipped and [] is
       		// returned.
       		if (crs.moveToFirst()) {
       			do {
       				int nColumns=crs.getColumnCount();
       				 JSONObject row = new JSONObject();
       				for(int i=0;i<nColumns;i++){
       					String colName=crs.getColumnName(i);
       					
       					
       					try{
       						if(colName!=null){
       							// Each value keeps its SQLite storage type, and blobs become
       							// Base64 without line breaks. For one row inserted by insertData
       							// after initTable, the result is
       							// [{"personid":1,"name":"user1","amount":10}].
       							switch(crs.getType(i)){
       					      	 case Cursor.FIELD_TYPE_NULL:
       					          row.put(colName, JSONObject.NULL);
       					          break;
       					      	 case Cursor.FIELD_TYPE_INTEGER:
       					          row.put(colName, crs.getLong(i));
       					          break;
       					      	 case Cursor.FIELD_TYPE_FLOAT:
       					          row.put(colName, crs.getDouble(i));
       					          break;
       					      	 case Cursor.FIELD_TYPE_STRING:
       					          row.put(colName, crs.getString(i));
       					          break;
       					      	 case Cursor.FIELD_TYPE_BLOB:
       					          row.put(colName, Base64.encodeToString(crs.getBlob(i), Base64.NO_WRAP));
       					          break;
       					      	}

       						}
       					} catch (JSONException e){

       					}
       				  }
       				// The row is added even if some columns failed to convert; those columns are
       				// simply left out.
       				arr.put(row);
       			} while (crs.moveToNext());
       		}
       		str=arr.toString();
       		
       		return str;
       	}
}
