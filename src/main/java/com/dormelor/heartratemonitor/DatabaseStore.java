/*
 * Stores heart-rate readings in one SQLite table, opened once into a static handle that every
 * instance shares. The constructor opens the database and creates the table if it is missing, and
 * the insert, delete, query and clear methods then use that handle. Most methods print and swallow
 * SQLite exceptions, so a failure shows up as a null cursor or a zero count rather than as a
 * thrown error.
 */
package com.dormelor.heartratemonitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DatabaseStore {
    public static SQLiteDatabase database;
    Context context;
    
    public DatabaseStore(Context context) {
        this.context = context;
        createDatabase();
    }
    public void createDatabase() {
        try {
            // The null check opens the database only once per process, and later instances reuse
            // the static handle.
            if(database==null)
            {
            database=context.openOrCreateDatabase("IdealHeartrate",
                SQLiteDatabase.CREATE_IF_NECESSARY,
                null);
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS ideal_heart_rate(id INTEGER PRIMARY KEY AUTOINCREMENT,name varchar,heart_rate varchar,date_time varchar)");
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    

    public void addEntry(String name,String heart_rate,String date_time) {
        ContentValues content=new ContentValues();
        
        content.put("name", name);
         content.put("heart_rate", heart_rate);
        content.put("date_time", date_time);

        try {
            database.insert("ideal_heart_rate", null, content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    public  int deleteEntry(String id) {
        int i=0;
        try {
             // Returns how many rows were removed: 0 when no row has this id, and also 0 when the
             // call throws, because i keeps its initial value.
             i=database.delete("ideal_heart_rate", "id= ? ",new String[]{id});
            Log.i("deleted", "---deleted");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }
    
    
    
    
    public Cursor getData() {
        Cursor cursor=null;
        try {
            // Newest entries come first, since AUTOINCREMENT gives each insert a larger id.
            String selectQuery = "SELECT * FROM ideal_heart_rate  ORDER BY id DESC";
            cursor= database.rawQuery(selectQuery, null);  
        } catch (Exception e) {
            e.printStackTrace();
        }        
        return cursor;    
    }
    
    public void removehistory() {
        // Calling this first makes sure the handle is open before the delete; unlike the other
        // methods, exceptions here are not caught.
        createDatabase();
        database.delete("ideal_heart_rate",null,null);
        createDatabase();    
        }
}
