/*
 * Static helpers that open the app's private SQLite database "eqLinkDB" by name on each call, run
 * one operation and close it in finally. insertSomething rebuilds historyListTable with 30 sample
 * rows; query, query2 and getCount run caller-supplied SQL and return flattened results. The read
 * methods catch any failure, show an alert dialog and return whatever they had collected. The db
 * field is overwritten by each call and closed at its end.
 */
package com.dorlebex.smarthome.util;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SQLiteUtility {
    /**
     * 0 is the same value as Context.MODE_PRIVATE.
     */
    private static final int MODE_PRIVATE = 0; //默认的操作模式
    private static final String DATABASE = "eqLinkDB"; //该应用程序使用的数据库
    private static SQLiteDatabase db; //上面这两个字段是打开设备上面的数据库必须用到的

    /**
     * Drops historyListTable if it exists and recreates it, so old rows are lost, then inserts ids
     * 0 to 29, each with count 3 and one timestamp in yyyy-MM-dd-HH:mm format. The date is
     * formatted from a single Date, so all 30 rows share the same minute. The id values are quoted
     * strings, which SQLite stores as integers in the int column.
     */
    public static void insertSomething(Context context) {
        //建表sql
        String sql = "CREATE TABLE historyListTable  (id int not null, count int not null,time text not null );";
        SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.getDefault());
        Date date = new Date();
        Cursor cursor = null;
        try {
            db = context.openOrCreateDatabase(DATABASE, MODE_PRIVATE, null); //显然创建数据库并得到了SQLiteDatabase对象

            //查询table是否已经存在
            String sqlCheckExsit = "select count(*) as c from Sqlite_master  where type ='table' and name ='historyListTable' ";
            // count(*) over sqlite_master returns one row with 0 or 1, telling whether the table
            // exists.
            cursor = db.rawQuery(sqlCheckExsit, null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count <= 0) {
                    db.execSQL(sql);
                } else {
                    //存在则先删除,再创建
                    db.execSQL("drop table historyListTable");
                    db.execSQL(sql);
                }
            }

            //增加数据。插入30条
            for (int i = 0; i < 30; i++) {
                //插入sql
                String insertSql = "insert into historyListTable (id, count, time) values('" + i + "', 3,'" + bartDateFormat.format(date) + "');";
                db.execSQL(insertSql);
            }

            Log.e("insertSql", "ok");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }

    }




    /**
     * Returns the requested columns flattened row by row: for rows r1, r2 and fields {a, b} the
     * list is [r1.a, r1.b, r2.a, r2.b]. A field missing from the result gives column index -1, the
     * read fails, the dialog is shown and the values read so far are returned.
     */
    public static List<String> query(Context context, String sql, String[] fields) {
        List<String> dataList = new ArrayList<String>();
        Cursor cursor = null;
        try {
            db = context.openOrCreateDatabase(DATABASE, MODE_PRIVATE, null); //显然创建数据库并得到了SQLiteDatabase对象
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    for (int i = 0; i < fields.length; i++) {
                        String temp = cursor.getString(cursor.getColumnIndex(fields[i]));
                        dataList.add(temp);
                    }
                }
            }
        } catch (Exception ex) {
            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("数据库连接错误：")
                    .setMessage("数据访问异常。")
                    .show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return dataList;
    }


    /**
     * Reads the first column of the first row. On an empty result moveToFirst fails, getInt
     * throws, and after the dialog the method returns 0.
     */
    public static int getCount(Context context, String sql) {
        int totalCounty = 0;
        Cursor cursor = null;
        try {
            db = context.openOrCreateDatabase(DATABASE, MODE_PRIVATE, null); //显然创建数据库并得到了SQLiteDatabase对象
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            totalCounty = cursor.getInt(0);
        } catch (Exception ex) {
            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("数据库连接错误：")
                    .setMessage("数据访问异常。")
                    .show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return totalCounty;
    }

    /**
     * Flattens the results like query, but wraps each value in its own single-entry map under the
     * key "item", so two rows and two fields give four maps.
     */
    public static ArrayList<HashMap<String, String>> query2(Context context, String sql, String[] fields) {
        ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
        Cursor cursor = null;
        try {
            db = context.openOrCreateDatabase(DATABASE, MODE_PRIVATE, null); //显然创建数据库并得到了SQLiteDatabase对象
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    for (int i = 0; i < fields.length; i++) {
                        String temp = cursor.getString(cursor.getColumnIndex(fields[i]));
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("item", temp);
                        dataList.add(map);
                    }
                }
            }
        } catch (Exception ex) {
            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("数据库连接错误：")
                    .setMessage("数据访问异常。")
                    .show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return dataList;
    }
}
