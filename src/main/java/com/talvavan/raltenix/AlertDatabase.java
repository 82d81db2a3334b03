package com.talvavan.raltenix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AlertDatabase
{
    private DbHelper helper;
    private SQLiteDatabase database;
    private Context context;

    AlertDatabase(Context c)
    {
        // context
        context = c;

        // create db helper
        helper = new DbHelper(c, "alertsdb", null, 1);
    }

    void saveMessageUuid(String uuid)
    {
        // catch db errors
        try
        {
            // create content values
            ContentValues currentRecordValues = new ContentValues();

            // update uuid
            currentRecordValues.put("UUID", uuid);

            // insert new record
            database.insert("messages", null, currentRecordValues);
        }
        catch (Exception e)
        {
            // say so
            Log.e(AlertDatabase.class.toString(), "error updating message UUID: " + uuid);

            // print error
            e.printStackTrace();
        }
    }

    private class DbHelper extends SQLiteOpenHelper
    {
        DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            // let derived
            super(context, name, factory, version);
        }

        void seedStatus(SQLiteDatabase db)
        {
            // if status is empty
            if (DatabaseUtils.queryNumEntries(db, "status") <= 0)
            {
                // create content values
                ContentValues currentStatus = new ContentValues();

                // add values
                currentStatus.put("last_notify_timestamp", 0);
                currentStatus.put("total_alerts_count", 0);
                currentStatus.put("today_alerts_count", 0);
                currentStatus.put("ocr_count", 0);

                // insert record into database
                db.insert("status", null, currentStatus);
            }
        }

        // onCreate
        @Override
        public void onCreate(SQLiteDatabase db)
        {
        }

        // onUpgrade
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }

        // onOpen
        @Override
        public void onOpen(SQLiteDatabase db)
        {
            // create empty table
            db.execSQL("CREATE TABLE IF NOT EXISTS alerts (" +
                    "_id integer primary key autoincrement, " +
                    "camera_name text not null, " +
                    "carplate text not null, " +
                    "date_str text not null, " +
                    "time_str text not null, " +
                    "datetime_val integer not null, " +
                    "full_path text not null, " +
                    "file_path text, " +
                    "alert_type text, " +
                    "is_viewed integer not null)");

            // create empty table
            db.execSQL("CREATE TABLE IF NOT EXISTS status (" +
                    "last_notify_timestamp integer not null, " +
                    "total_alerts_count integer not null, " +
                    "today_alerts_count integer not null, " +
                    "ocr_count integer not null)");

            // create empty table
            db.execSQL("CREATE TABLE IF NOT EXISTS messages (" +
                    "UUID text not null)");

            // fill status if empty
            seedStatus(db);
        }
    }

    // clearAlerts
    void clearAlerts()
    {
        // delete all alerts
        database.delete("alerts", null, null);
    }

    // deleteAlert
    void deleteAlert(int id)
    {
        // delete by id
        database.delete("alerts", "_id=" + String.valueOf(id), null);
    }

    // deleteAlertsOlderThanDays
    void deleteAlertsOlderThanDays(int days)
    {
        // create calendar
        GregorianCalendar calendar = new GregorianCalendar();

        // go back in time
        calendar.add(GregorianCalendar.DAY_OF_MONTH, -days);

        // remove from db
        database.delete("alerts", "datetime_val<" + String.valueOf(calendar.getTimeInMillis() * 1000), null);
    }

    // updateAlertType
    void updateAlertType(int id,String alert_type)
    {
        // create content values
        ContentValues currentRecordValues = new ContentValues();

        // alert type
        currentRecordValues.put("alert_type",BackgroundTask.encrypt(alert_type));

        // set where clause
        String where = "_id=?";

        // get id as string
        String strValue = String.valueOf(id);

        // set where arguments
        String[] whereArgs = {strValue};

        // update
        database.update("alerts", currentRecordValues, where, whereArgs);
    }

    // getAlert
    Cursor getAlert(int id)
    {
        // query alerts table
        Cursor c = database.query(
                "alerts",                                                   // (1) table
                new String[]{"_id", "camera_name", "carplate", "datetime_val",
                             "file_path", "alert_type"},  // (2) columns
                "_id=?",                                                          // (3) selection
                new String[]{String.valueOf(id)},                                                        // (4) selectionArgs
                null,                                                       // (5) groupBy
                null,                                                       // (6) having
                "datetime_val DESC",                                        // (7) orderBy
                "1"                                                         // (8) limit
        );

        // if valid
        if (c != null)
        {
            // and select first
            c.moveToFirst();
        }

        // get out
        return c;
    }

    // findAlert
    Cursor findAlert(long datetime_val,String plate,String camera_name)
    {
        // query alerts table
        Cursor c = database.query(
                "alerts",                                                   // (1) table
                new String[]{"_id", "camera_name", "carplate", "datetime_val",
                             "file_path", "alert_type"},  // (2) columns
                "datetime_val=? AND carplate=? AND camera_name=?",

                // (3) selection
                new String[]{String.valueOf(datetime_val),plate,camera_name},
                // (4) selectionArgs
                null,                                                       // (5) groupBy
                null,                                                       // (6) having
                "datetime_val DESC",                                        // (7) orderBy
                "1"                                                         // (8) limit
        );

        // if valid
        if (c != null)
        {
            // and select first
            c.moveToFirst();
        }

        // get out
        return c;
    }

    // query alerts
    Cursor queryAlerts()
    {
        // catch query errors
        try
        {
            // all alerts has an empty selection
            Cursor c = database.query(
                    "alerts",                                                   // (1) table
                    null,                                                       // (2) columns
                    null,                                                       // (3) selection
                    null,                                                       // (4) selectionArgs
                    null,                                                       // (5) groupBy
                    null,                                                       // (6) having
                    "datetime_val DESC"                                         // (7) orderBy
            );

            // select first
            c.moveToFirst();

            // get out
            return c;
        }
        catch(Throwable e)
        {
            // print
            e.printStackTrace();

            // get out
            return null;
        }
    }

    // getAlertKeys
    String[] getAlertKeys(int days)
    {
        // create calendar
        GregorianCalendar calendar = new GregorianCalendar();

        // go back in time
        calendar.add(GregorianCalendar.DAY_OF_MONTH, -days);

        // query camera name, car plate and datetime of old alerts
        Cursor c = database.rawQuery("SELECT camera_name,carplate,datetime_val FROM alerts WHERE datetime_val<" + String.valueOf(calendar.getTimeInMillis() * 1000), null);

        // start before first row
        c.moveToPosition(-1);

        // create list of keys
        String[] keys = new String[c.getCount()];

        // current index
        int index = 0;

        // build data list
        while (c.moveToNext())
        {
            // add string
            keys[index++] = String.format("%s%s%08X", c.getString(0), c.getString(1), c.getLong(2));
        }
        c.close();

        // get out
        return keys;
    }

    // insertAlert
    long insertAlert(String camera_name, String car_plate,long datetime_val,String full_path, String file_path,String alert_type)
    {
        // we have a datetime, extract date and time
        Calendar calendar = new GregorianCalendar();

        // set milliseconds
        calendar.setTimeInMillis(datetime_val / 1000);

        // format date-time values
        String date = String.format("%d/%02d/%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        String time = String.format("%02d:%02d:%02d.%03d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND));

        // create content values
        ContentValues currentRecordValues = new ContentValues();

        // insert current record
        currentRecordValues.put("camera_name", camera_name);
        currentRecordValues.put("carplate", car_plate);
        currentRecordValues.put("date_str", date);
        currentRecordValues.put("time_str", time);
        currentRecordValues.put("datetime_val", datetime_val);
        currentRecordValues.put("full_path", full_path);
        currentRecordValues.put("file_path", file_path);
        currentRecordValues.put("alert_type", BackgroundTask.encrypt(alert_type));
        currentRecordValues.put("is_viewed", 0);

        // insert new record
        return database.insert("alerts", null, currentRecordValues);
    }

    // hasMessageUuid
    boolean hasMessageUuid(String uuid)
    {
        boolean has = false;

        // catch db errors
        try
        {
            // count messages with this uuid
            long num = DatabaseUtils.queryNumEntries(database, "messages", "UUID=?", new String[]{uuid});

            // has uuid
            has =  num > 0;
        }
        catch (Exception e)
        {
            // say so
            Log.e(AlertDatabase.class.toString(), "unable to query message UUID: " + uuid);

            // print error
            e.printStackTrace();
        }

        // get out
        return has;
    }

    void open()
    {
        // get writeable database
        database = helper.getWritableDatabase();
    }

    public void close()
    {
        // close database
        database.close();
    }

    void markViewed(int id)
    {
        // updating
        ContentValues currentRecordValues = new ContentValues();

        // set viewed
        currentRecordValues.put("is_viewed", 1);

        // set where clause
        String where = "_id=?";

        // get id as string
        String strValue = String.valueOf(id);

        // set where arguments
        String[] whereArgs = {strValue};

        // update alert
        database.update("alerts", currentRecordValues, where, whereArgs);
    }

    void incrementStatus(String field)
    {
        // catch db
        try
        {
            // if this is timestamp
            if (field.equals("last_notify_timestamp"))
            {
                // get day of year
                int dayOfYear = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.DAY_OF_YEAR);

                // replace timestamp
                database.execSQL("UPDATE status SET " + field + "=" + dayOfYear);
            }
            else
            {

                // increment status field
                database.execSQL("UPDATE status SET " + field + "=" + field + "+1");
            }
        }
        catch (Exception e)
        {
            // say so
            Log.e(AlertDatabase.class.toString(), "error updating status db field: " + field);

            // print error
            e.printStackTrace();
        }
    }
}
