/*
 * Caches the service-area index, each provider's area definitions and each provider's info index
 * in a local SQLite database, and answers lookups against them. getInstance hands out one shared
 * store that owns the writable database, the overall index bounds and the cached compiled
 * statements. Most instance methods synchronize on the store; deleteAreas, collectProviderUrls,
 * storeAreaEntry and storeIndexRef(s) do not, and are reached here from synchronized callers.
 * purgeAreas keeps only providers whose etag matches index_refs, so it acts on the refs written by
 * the latest storeIndex. The freshness of the index is tracked in SharedPreferences, and the
 * freshness of each info index is read from the info_index table.
 */
package de.fraunhofer.fokus.android.telderio.sarea;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.fraunhofer.fokus.android.telderio.geo.GeoJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import app.log.Log2;

import org.json.JSONException;
import org.json.JSONObject;

import app.alert.SerializationUtil;

public final class ServiceAreaStore {
    /**
     * Created lazily by getInstance.
     */
    public static ServiceAreaStore instance;
    public final SQLiteDatabase database;
    /**
     * Box covering all index entries: loaded from area_index in the constructor, replaced by
     * storeIndex and read through getBounds.
     */
    public LatLngBounds bounds;

    /**
     * Each statement is compiled on first use by the method that needs it and then reused; each
     * use clears or rebinds its parameters before executing.
     */
    public SQLiteStatement insertIndexStatement;
    public SQLiteStatement insertIndexRefStatement;
    public SQLiteStatement insertProviderStatement;
    public SQLiteStatement insertAreaStatement;
    public SQLiteStatement insertInfoIndexStatement;
    public SQLiteStatement insertInfoStatement;
    public SQLiteStatement deleteIndexStatement;
    public SQLiteStatement deleteIndexRefsStatement;
    public SQLiteStatement deleteInfoIndexStatement;
    public SQLiteStatement deleteProviderStatement;
    public SQLiteStatement deleteInfoStatement;

    public ServiceAreaStore(Context context)
    {
        bounds = new LatLngBounds(new LatLng(-90.0D, -180D), new LatLng(90D, 180D));
        database = new DatabaseHelper(context).getWritableDatabase();
        // area_index holds at most one row because storeIndex deletes all rows before inserting id
        // 0, so only the first row is read; x columns are longitudes and y columns latitudes.
        Cursor cursor = database.query("area_index", new String[] { "timestamp", "xmin", "ymin", "xmax", "ymax" }, null, null, null, null, null);
        double xMinIA = 0.0D;
        double yMinIA = 0.0D;
        double xMaxIA = 0.0D;
        double yMaxIA = 0.0D;
        if(cursor.moveToNext()) {
            cursor.getLong(0);
            xMinIA = cursor.getDouble(1);
            yMinIA = cursor.getDouble(2);
            xMaxIA = cursor.getDouble(3);
            yMaxIA = cursor.getDouble(4);
        }

        cursor.close();
        // With no stored row all four values stay 0 and the bounds become the single point 0,0
        // rather than the whole-world box set above. LatLngBounds rejects a south latitude above
        // the north one; rows written by storeIndex come from a builder and satisfy this.
        bounds = new LatLngBounds(new LatLng(yMinIA, xMinIA) , new LatLng(yMaxIA, xMaxIA));
    }

    public static synchronized void clearServiceState(Context context)
    {
        // Mode 0 is private mode; commit writes synchronously. This preference file is separate
        // from the one holding the index timestamp.
        context.getSharedPreferences("kwrn:pref:id:servicestate", 0).edit().clear().commit();
    }

    public static synchronized ServiceAreaStore getInstance(Context context)
    {
        // The application context is kept so the shared store does not hold on to the caller's
        // possibly shorter-lived context.
        if(instance == null)
            instance = new ServiceAreaStore(context.getApplicationContext());
        return instance;
    }

    /**
     * Reports whether more than l1 milliseconds have passed since the timestamp saved by
     * storeIndexTimestamp. Example: saved 1000, now 5000, l1 3000 gives an elapsed time of 4000,
     * which is above 3000, so true; an elapsed time exactly equal to l1 gives false. A missing key
     * reads as 0, so the elapsed time equals the current epoch milliseconds and the index counts
     * as outdated for any smaller l1.
     */
    public static synchronized boolean isIndexOutdated(Context context, long l1)
    {
        Object aobj[] = new Object[1];
        aobj[0] = (new StringBuilder()).append("indexNeedsUpdate: ").append(l1).toString();
        Log2.root.debug("de.fraunhofer.fokus.android.telderio.sarea.a", aobj);
        SharedPreferences sharedpreferences = context.getSharedPreferences("kwrn:pref:id:sareaindex", 0);
        boolean flag;
        if(sharedpreferences != null)
        {
            long l2 = System.currentTimeMillis() - sharedpreferences.getLong("kwrn:pref:key:timestamp", 0L);
            Log2.Broadcast log2 = Log2.root;
            StringBuilder stringbuilder = (new StringBuilder()).append("indexNeedsUpdate: ");
            String s;
            if(l2 > l1)
                s = "true";
            else
                s = "false";
            String s1 = stringbuilder.append(s).append(", actual: ").append(l2).append(", maxAge: ").append(l1).toString();
            log2.debug("de.fraunhofer.fokus.android.telderio.sarea.a", s1);
            if(l2 <= l1)
                flag = false;
            else
                flag = true;
        } else
        {
            // Without preferences the age is unknown, so the index is reported as outdated.
            Log2.Broadcast log2_1 = Log2.root;
            log2_1.error("Could not open preferences kwrn:pref:id:sareaindex");
            String s2 = "indexNeedsUpdate: true (no preferences)";
            Log2.root.debug("de.fraunhofer.fokus.android.telderio.sarea.a", s2);
            flag = true;
        }
        return flag;
    }

    /**
     * Saves the reference time that isIndexOutdated measures age from; DatabaseHelper.onCreate
     * stores 0 here.
     */
    public static void storeIndexTimestamp(Context context, long l)
    {
        Object aobj[] = new Object[1];
        aobj[0] = "storeTimestamp: " + l;
        Log2.root.debug("de.fraunhofer.fokus.android.telderio.sarea.a", aobj);
        SharedPreferences sharedpreferences = context.getSharedPreferences("kwrn:pref:id:sareaindex", 0);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putLong("kwrn:pref:key:timestamp", l);
            editor.commit();
        } else
        {
            Log2.Broadcast log2 = Log2.root;
            log2.error("Could not open preferences kwrn:pref:id:sareaindex");
        }
    }

    /**
     * Removes the area rows of provider s; storeArea calls this before reinserting the provider's
     * entries so that areas dropped from the new definition do not linger.
     */
    public final void deleteAreas(String s)
    {
        Object aobj[] = new Object[0];
        Log2.root.debug("deleteAreas( " + s + " )", aobj);
        Object aobj1[] = new Object[1];
        aobj1[0] = s;
        database.execSQL("DELETE FROM areas WHERE provider_id = ?", aobj1);
        Object aobj2[] = new Object[1];
        aobj2[0] = s;
        database.execSQL("DELETE FROM areas WHERE provider_id = ?", aobj2);
    }

    public final synchronized LatLngBounds getBounds()
    {
        return bounds;
    }

    /**
     * Returns true only when the provider's providers row exists with a nonzero
     * area_infos_available flag and its info index is missing or older than l milliseconds;
     * without the flag the result is false and info_index is not consulted.
     */
    public final synchronized boolean isInfoIndexOutdated(long l, String s)
    {
        Object aobj[] = new Object[2];
        aobj[0] = s;
        aobj[1] = Long.valueOf(l);
        Log2.root.debug("infoIndexNeedsUpdate(%s, %s)", aobj);
        boolean flag;
        Cursor cursor = database.rawQuery("SELECT area_infos_available FROM providers WHERE provider_id = ?", new String[] {
            s
        });
        if(cursor.moveToFirst() && cursor.getShort(0) != 0)
            flag = true;
        else
            flag = false;
        cursor.close();
        if(flag)
        {
            Cursor cursor1 = database.rawQuery("SELECT timestamp FROM info_index WHERE provider_id = ?", new String[] {
                s
            });
            // storeInfoIndex keeps one row per provider in info_index; a provider without a row
            // counts as outdated.
            flag = !cursor1.moveToFirst();
            if(!flag)
            {
                // Stale when the stored timestamp is before now minus l. Example: now 10000, l
                // 3000, stored 6000 gives 7000 > 6000, so true; stored 8000 gives false.
                if(System.currentTimeMillis() - l > cursor1.getLong(0))
                    flag = true;
                else
                    flag = false;
            }
            cursor1.close();
        } else
        {
            String s1 = "infoIndexNeedsUpdate: didn't find provider or provider has no area_infos_available flag";
            Object aobj1[] = new Object[0];
            Log2.root.debug(s1, aobj1);
        }
        Log2.Broadcast log2 = Log2.root;
        String s2 = "infoIndexNeedsUpdate: %s";
        Object aobj2[] = new Object[1];
        aobj2[0] = Boolean.valueOf(flag);
        log2.debug(s2, aobj2);
        return flag;
    }

    public final synchronized void purgeAreas()
    {
        Object aobj[] = new Object[0];
        Log2.root.debug("purgeAreas", aobj);
        try
        {
            // Keeps a provider only if index_refs lists its provider_id with the same etag.
            // Example: with refs (p1, "a"), p1 stored with etag "a" stays, while p1 with etag "b"
            // and any p2 are deleted.
            database.execSQL("DELETE FROM providers WHERE provider_id NOT IN ( SELECT provider_id FROM index_refs WHERE etag = providers.etag )");
        }
        catch(Exception exception)
        {
            Log2.root.errorWithException(exception, "purgeAreas: error", new Object[0]);
        }
        Object aobj1[] = new Object[0];
        Log2.root.debug("purgeAreaEntries", aobj1);
        try
        {
            // Runs after the provider purge so the areas of providers just removed go too. Each
            // step logs and swallows its own failure, so this step still runs when the first one
            // fails.
            database.execSQL("DELETE FROM areas WHERE provider_id NOT IN ( SELECT provider_id FROM providers )");
        }
        catch(Exception exception1)
        {
            Log2.root.errorWithException(exception1, "purgeAreaEntries: error", new Object[0]);
        }
    }

    /**
     * Adds to hashset the url of each provider whose stored box overlaps latlngbounds. The WHERE
     * clause rejects only boxes lying wholly east, west, north or south of the query, so boxes
     * that merely touch an edge are kept. Example: query longitudes 10..20 and provider xmin 18,
     * xmax 25: neither 18 > 20 nor 25 < 10 holds, so the longitudes overlap.
     */
    public final void collectProviderUrls(HashSet hashset, LatLngBounds latlngbounds)
    {
        LatLng sWCorner = latlngbounds.southwest;
        double d1 = sWCorner.longitude;
        LatLng nECorner = latlngbounds.northeast;
        String as[] = new String[4];
        as[0] = Double.toString(nECorner.longitude);
        as[1] = Double.toString(d1);
        as[2] = Double.toString(nECorner.latitude);
        as[3] = Double.toString(sWCorner.latitude);
        Cursor cursor = database.rawQuery("SELECT DISTINCT url FROM providers WHERE NOT (xmin > ? OR xmax < ? OR ymin > ? OR ymax < ?);", as);
        // move(1) steps one row forward from before the first row and returns false once past the
        // last.
        while(cursor.move(1)) 
            hashset.add(cursor.getString(0));
        cursor.close();
    }

    public final synchronized ServiceArea readArea(String s)
    {
        Object aobj[] = new Object[0];
        Log2.root.debug((new StringBuilder()).append("readArea( ").append(s).append(", ").append(16).append(" )").toString(), aobj);
        SQLiteDatabase sqlitedatabase = database;
        String s1 = s;
        ArrayList arraylist = new ArrayList(3);
        arraylist.add("url");
        Cursor cursor = sqlitedatabase.query("providers", (String[])arraylist.toArray(new String[arraylist.size()]), "provider_id = ?", new String[] {
            s1
        }, null, null, null);
        ServiceArea servicearea = null;
        JSONObject jsonobject;
        try
        {
            // Only the url is kept per provider, so the area is rebuilt from a skeleton with empty
            // properties, no ETag and that url as content URL; its entries are not loaded. The
            // result stays null when the provider is unknown.
            if(cursor.moveToNext())
            {
                String s2 = cursor.getString(0);// url
                jsonobject = new JSONObject("{\"service_area\":{\"properties\":{}}}");
                servicearea = new ServiceArea(jsonobject, s1);
                servicearea.setETag(null);
                if(s2 != null)
                    servicearea.setContentUrl(s2);
            } 
        }
        catch(JSONException exception)
        {
            throw new RuntimeException(exception);
        }
        finally
        {
            cursor.close();
        }
        Object aobj2[] = new Object[0];
        Log2.root.debug((new StringBuilder("readArea returning ")).append(servicearea).toString(), aobj2);
        return servicearea;
    }

    public final synchronized ServiceAreaIndex readIndex()
    {
        Object aobj[] = new Object[0];
        Log2.root.debug("readIndex", aobj);
        // Reads the single row with id 0 written by storeIndex; returns null when no index has
        // been stored.
        Cursor cursor = database.query("area_index", new String[] {
            "etag", "timestamp", "json"
        }, "id = 0", null, null, null, null);
        ServiceAreaIndex servicearea;
        try
        {
            if(cursor.moveToNext())
            {
                String s = cursor.getString(0);// etag
                long l = cursor.getLong(1);// timestamp
                // The blob holds the bytes that storeIndex took from getBytes; new String decodes
                // them with the same platform default charset.
                String s1 = new String(cursor.getBlob(2));
                JSONObject jsonobject = new JSONObject(s1);
                servicearea = new ServiceAreaIndex(jsonobject);
                servicearea.setETag(s);
                servicearea.setTimestamp(l);
            } else
            {
                servicearea = null;
            }
        }
        catch(JSONException exception)
        {
            // Stored JSON that fails to parse surfaces as an unchecked RuntimeException; finally
            // still closes the cursor.
            throw new RuntimeException(exception);
        }
        finally
        {
            cursor.close();
        }
        Object aobj1[] = new Object[0];
        Log2.root.debug((new StringBuilder("readIndex: ")).append(servicearea).toString(), aobj1);
        return servicearea;
    }

    public final synchronized ServiceAreaInfoIndex readInfoIndex(String s)
    {
        Object aobj[] = new Object[0];
        Log2.root.debug("readInfoIndex", aobj);
        // Same pattern as readIndex, keyed by provider; provider_id is not selected, so providerId
        // is filled in from the argument. Returns null when the provider has no info index row.
        Cursor cursor = database.query("info_index", new String[] {
            "etag", "timestamp", "json"
        }, "provider_id = ?", new String[] {
            s
        }, null, null, null);
        ServiceAreaInfoIndex servicearea;
        try
        {
            if(cursor.moveToNext())
            {
                String s1 = cursor.getString(0);
                long l = cursor.getLong(1);
                String s2 = new String(cursor.getBlob(2));
                JSONObject jsonobject = new JSONObject(s2);
                servicearea = new ServiceAreaInfoIndex(jsonobject);
                servicearea.etag = s1;
                servicearea.timestamp = l;
                servicearea.providerId = s;
            } else
            {
                servicearea = null;
            }
        }
        catch(JSONException exception)
        {
            throw new RuntimeException(exception);
        }
        finally
        {
            cursor.close();
        }
        Object aobj1[] = new Object[0];
        Log2.root.debug((new StringBuilder("readInfoIndex: ")).append(servicearea).toString(), aobj1);
        return servicearea;
    }

    public final synchronized String readUrl(String s)
    {
        Object aobj[] = new Object[0];
        Log2.root.debug((new StringBuilder("readUrl( ")).append(s).append(" )").toString(), aobj);
        String s1 = null;
        // Returns null when no providers row matches.
        Cursor cursor = database.rawQuery("SELECT url FROM providers WHERE provider_id = ?", new String[] {
            s
        });
        if(cursor.move(1))
            s1 = cursor.getString(0);
        cursor.close();
        Object aobj1[] = new Object[0];
        Log2.root.debug((new StringBuilder("readUrl: ")).append(s1).toString(), aobj1);
        return s1;
    }

    /**
     * Union of provider urls over all given boxes: the HashSet drops a url matched by several
     * boxes, and the array order is unspecified. An empty input array gives an empty result.
     */
    public final synchronized String[] getUrlsForBounds(LatLngBounds alatlngbounds[])
    {
        HashSet hashset = new HashSet(3);
        for(int i1 = 0; i1 < alatlngbounds.length; i1++)
            collectProviderUrls(hashset, alatlngbounds[i1]);

        String as[] = new String[hashset.size()];
        hashset.toArray(as);
        return as;
    }

    /**
     * Replaces provider s: its providers row and its areas are deleted, a new providers row is
     * inserted with index_id 0 and the given box, and then each entry is stored through
     * storeAreaEntry. SQLiteStatement.bindString rejects null, so the area's ETag, content URL,
     * shorthand and longhand must all be set.
     */
    public final synchronized void storeArea(String s, ServiceArea servicearea, LatLngBounds latlngbounds)
    {
        Object aobj[] = new Object[4];
        aobj[0] = s;
        aobj[1] = servicearea.getShorthand();
        aobj[2] = Boolean.valueOf(servicearea.isAreaInfosAvailable());
        aobj[3] = latlngbounds;
        Log2.root.debug("storeArea(%s, %s, %s, %s)", aobj);
        if(deleteProviderStatement == null)
            deleteProviderStatement = database.compileStatement("DELETE FROM providers WHERE provider_id = ?");
        if(insertProviderStatement == null)
            insertProviderStatement = database.compileStatement("INSERT INTO providers (provider_id,index_id,etag,url,shorthand,longhand,xmin,ymin,xmax,ymax, area_infos_available) VALUES (?,?,?,?,?,?,?,?,?,?,?);");
        deleteProviderStatement.clearBindings();
        deleteProviderStatement.bindString(1, s);
        // Deleting first lets the insert succeed even though provider_id is the primary key.
        deleteProviderStatement.execute();
        deleteAreas(s);
        LatLng sWCorner = latlngbounds.southwest;
        LatLng nECorner = latlngbounds.northeast;
        double minXIA = sWCorner.longitude;
        double minYIA = sWCorner.latitude;
        double maxXIA = nECorner.longitude;
        double maxYIA = nECorner.latitude;
        Log2.root.debug("storeArea: xmin %f ymin %f xmax %f ymax %f", minXIA, minYIA, maxXIA, maxYIA);
        insertProviderStatement.clearBindings();
        insertProviderStatement.bindString(1, s);
        insertProviderStatement.bindLong(2, 0);
        insertProviderStatement.bindString(3, servicearea.getETag());
        insertProviderStatement.bindString(4, servicearea.getContentUrl());
        insertProviderStatement.bindString(5, servicearea.getShorthand());
        insertProviderStatement.bindString(6, servicearea.getLonghand());
        insertProviderStatement.bindDouble(7, minXIA);
        insertProviderStatement.bindDouble(8, minYIA);
        insertProviderStatement.bindDouble(9, maxXIA);
        insertProviderStatement.bindDouble(10, maxYIA);
        // Stored as 1 or 0; isInfoIndexOutdated treats any nonzero value as set.
        insertProviderStatement.bindLong(11, servicearea.isAreaInfosAvailable() ? 1 : 0);
        insertProviderStatement.executeInsert();
        int i1 = 0;
        try {
            // A JSONException while reading an entry ends the loop as a RuntimeException; the
            // provider row and the entries already inserted remain.
            for(; i1 < servicearea.getCount(); i1++)
                storeAreaEntry(servicearea.getEntry(i1), s, servicearea);
        }
        catch(JSONException jsonexception)
        {
            throw new RuntimeException(jsonexception);
        }
        return;
    }

    /**
     * Inserts one entry as an areas row. Its own shorthand and longhand are used when present and
     * the parent area's otherwise, and the box columns come from its geometry's bounds. The
     * entry's geometry field is cleared even when the insert then fails.
     */
    public final void storeAreaEntry(ServiceArea.ServiceAreaEntry servicearea$servicearea_entry, String s, ServiceArea servicearea)
    {
        String s2 = servicearea$servicearea_entry.id;
        Object aobj[] = new Object[0];
        Log2.root.debug((new StringBuilder("storeAreaEntry( ")).append(s2).append(", ").append(s).append(" )").toString(), aobj);
        if(insertAreaStatement == null)
            insertAreaStatement = database.compileStatement("INSERT INTO areas (id,provider_id,shorthand,longhand,priority,xmin,ymin,xmax,ymax,geometry) VALUES (?,?,?,?,?,?,?,?,?,?);");
        if(servicearea$servicearea_entry.geometry == null)
            servicearea$servicearea_entry.geometry = null;
        // the geometry is only needed for this insert, so the entry lets go of it
        GeoJson geojson = servicearea$servicearea_entry.geometry;
        servicearea$servicearea_entry.geometry = null;
        try {
            LatLngBounds latlngbounds = geojson.getBounds();
            Log2.root.debug("storeAreaEntry bounds: %s", latlngbounds);
            LatLng sWCorner = latlngbounds.southwest;
            LatLng nECorner = latlngbounds.northeast;
            double minXIA = sWCorner.longitude;
            double minYIA = sWCorner.latitude;
            double maxXIA = nECorner.longitude;
            double maxYIA = nECorner.latitude;
            Log2.root.debug("storeAreaEntry: xmin %f ymin %f xmax %f ymax %f", minXIA, minYIA, maxXIA, maxYIA);
            insertAreaStatement.clearBindings();
            insertAreaStatement.bindString(1, s2);
            insertAreaStatement.bindString(2, s);
            SQLiteStatement sqlitestatement = insertAreaStatement;
            String s4;
            if(servicearea$servicearea_entry.shorthand == null)
                s4 = servicearea.getShorthand();
            else
                s4 = servicearea$servicearea_entry.shorthand;
            sqlitestatement.bindString(3, s4);
            SQLiteStatement sqlitestatement1 = insertAreaStatement;
            String s5;
            if(servicearea$servicearea_entry.longhand == null)
                s5 = servicearea.getLonghand();
            else
                s5 = servicearea$servicearea_entry.longhand;
            sqlitestatement1.bindString(4, s5);
            insertAreaStatement.bindLong(5, servicearea$servicearea_entry.priority);
            insertAreaStatement.bindDouble(6, minXIA);
            insertAreaStatement.bindDouble(7, minYIA);
            insertAreaStatement.bindDouble(8, maxXIA);
            insertAreaStatement.bindDouble(9, maxYIA);
            // The geometry is stored as a serialized GeoJson object blob.
            insertAreaStatement.bindBlob(10, SerializationUtil.serialize(geojson));
            insertAreaStatement.executeInsert();
        }
        catch(IOException ioexception)
        {
            Log2.root.errorWithException(ioexception, "could not serialize geometry: %s", new Object[] {
                geojson
            });
        }
        catch(SQLiteConstraintException sqliteconstraintexception)
        {
            Log2.root.warnWithException(sqliteconstraintexception, "could not add service area %s because it seems it already exists", new Object[] {
                s2
            });
        }
    }

    /**
     * Replaces the index. It clears area_index, inserts row id 0 with the union box of all
     * entries, then clears index_refs and writes one ref per entry. The in-memory bounds are
     * updated to match the stored box.
     */
    public final synchronized void storeIndex(ServiceAreaIndex servicearea)
    {
        String s1 = "DELETE FROM area_index";
        String s2 = "INSERT INTO area_index (id,etag,timestamp,xmin,ymin,xmax,ymax,json) VALUES (0,?,?,?,?,?,?,?);";
        Object aobj[] = new Object[0];
        Log2.root.debug((new StringBuilder("storeIndex( ")).append(servicearea).append(" )").toString(), aobj);
        if(deleteIndexStatement == null)
            deleteIndexStatement = database.compileStatement(s1);
        if(insertIndexStatement == null)
            insertIndexStatement = database.compileStatement(s2);
        if(deleteIndexRefsStatement == null)
            deleteIndexRefsStatement = database.compileStatement("DELETE FROM index_refs");
        deleteIndexStatement.execute();
        insertIndexStatement.clearBindings();
        // the overall bounds cover the bounds of every index entry
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int i1 = 0;
        // If an entry's box fails to parse, the loop stops and the union covers only the entries
        // before it.
        try {
            for(; i1 < servicearea.getCount(); i1++)
            {
                LatLngBounds entryBounds = servicearea.getEntry(i1).getBounds();
                builder.include(entryBounds.southwest);
                builder.include(entryBounds.northeast);
            }
        } catch (JSONException e2) {
            Log2.root.errorWithException(e2, "could not get bbox for an index entry", new Object[0]);
        }
        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
        // the index must yield at least one readable entry box.
        bounds = builder.build();
        insertIndexStatement.bindString(1, servicearea.getETag());
        insertIndexStatement.bindLong(2, servicearea.getTimestamp());
        insertIndexStatement.bindDouble(3, bounds.southwest.longitude);
        insertIndexStatement.bindDouble(4, bounds.southwest.latitude);
        insertIndexStatement.bindDouble(5, bounds.northeast.longitude);
        insertIndexStatement.bindDouble(6, bounds.northeast.latitude);
        insertIndexStatement.bindBlob(7, servicearea.asJSON().toString().getBytes());
        insertIndexStatement.executeInsert();
        // The refs are cleared and rewritten after the new index row is in place; purgeAreas
        // compares providers against these refs.
        deleteIndexRefsStatement.execute();
        storeIndexRefs(servicearea);
        servicearea.getTimestamp();
    }

    /**
     * provider_id is the primary key of index_refs, so a second ref for the same provider makes
     * executeInsert throw SQLiteConstraintException, which storeIndexRefs does not catch.
     */
    public final void storeIndexRef(String s, String s1)
    {
        Object aobj[] = new Object[0];
        Log2.root.debug((new StringBuilder("storeIndexRef( ")).append(s).append(", ").append(s1).append(" )").toString(), aobj);
        if(insertIndexRefStatement == null)
            insertIndexRefStatement = database.compileStatement("INSERT INTO index_refs (provider_id,etag) VALUES (?,?);");
        insertIndexRefStatement.clearBindings();
        insertIndexRefStatement.bindString(1, s);
        insertIndexRefStatement.bindString(2, s1);
        insertIndexRefStatement.executeInsert();
    }

    public final void storeIndexRefs(ServiceAreaIndex servicearea)
    {
        Object aobj[] = new Object[0];
        Log2.root.debug((new StringBuilder("storeIndexRefs( ")).append(servicearea).append(" )").toString(), aobj);
        int i1 = 0;
        try {
        	// Only a JSONException ends the loop quietly, after logging; the refs written before
        	// it stay.
        	for(; i1 < servicearea.getCount(); i1++)
            {
                ServiceAreaIndex.Entry serviceareaindex_entry = servicearea.getEntry(i1);
                storeIndexRef(serviceareaindex_entry.getProviderId(), serviceareaindex_entry.getETag());
            }
        } catch (JSONException e2) {
            Log2.root.errorWithException(e2, "could not store service area index entry", new Object[0]);
        }
        return;
    }

    /**
     * Replaces the infos row with id s and tags it with provider s1; the info JSON is stored as
     * the bytes of its text form, like the other JSON blobs.
     */
    public final synchronized void storeInfo(String s, String s1, ServiceAreaInfo serviceareainfo)
    {
        Object aobj[] = new Object[0];
        Log2.root.debug((new StringBuilder("storeInfo( ")).append(s).append(", ").append(serviceareainfo).toString(), aobj);
        if(deleteInfoStatement == null)
            deleteInfoStatement = database.compileStatement("DELETE FROM infos WHERE id = ?");
        if(insertInfoStatement == null)
            insertInfoStatement = database.compileStatement("INSERT INTO infos (id,provider_id,etag,json) VALUES (?,?,?,?);");
        deleteInfoStatement.clearBindings();
        deleteInfoStatement.bindString(1, s);
        deleteInfoStatement.execute();
        insertInfoStatement.clearBindings();
        insertInfoStatement.bindString(1, s);
        insertInfoStatement.bindString(2, s1);
        insertInfoStatement.bindString(3, serviceareainfo.getETag());
        insertInfoStatement.bindBlob(4, serviceareainfo.asJSON().toString().getBytes());
        insertInfoStatement.executeInsert();
    }

    /**
     * Replaces the info index row of the index's provider; other providers keep theirs.
     */
    public final synchronized void storeInfoIndex(ServiceAreaInfoIndex serviceareainfoindex)
    {
        String s = (new StringBuilder("storeInfoIndex( ")).append(serviceareainfoindex).append(" )").toString();
        Object aobj[] = new Object[0];
        Log2.root.debug(s, aobj);
        if(deleteInfoIndexStatement == null)
            deleteInfoIndexStatement = database.compileStatement("DELETE FROM info_index WHERE provider_id = ?");
        if(insertInfoIndexStatement == null)
            insertInfoIndexStatement = database.compileStatement("INSERT INTO info_index (provider_id,etag,timestamp,json) VALUES (?,?,?,?);");
        // bindString rejects null, so providerId and etag must be set; an instance read from a
        // Parcel whose etag was written empty has a null etag until one is assigned.
        deleteInfoIndexStatement.bindString(1, serviceareainfoindex.providerId);
        deleteInfoIndexStatement.execute();
        insertInfoIndexStatement.clearBindings();
        insertInfoIndexStatement.bindString(1, serviceareainfoindex.providerId);
        insertInfoIndexStatement.bindString(2, serviceareainfoindex.etag);
        insertInfoIndexStatement.bindLong(3, serviceareainfoindex.timestamp);
        insertInfoIndexStatement.bindBlob(4, serviceareainfoindex.json.toString().getBytes());
        insertInfoIndexStatement.executeInsert();
    }

    /**
     * Opens kwrn-sareas.db at schema version 14; any version change, up or down, drops all six
     * tables and recreates them empty.
     */
    public static final class DatabaseHelper extends SQLiteOpenHelper
    {
        public final Context context;

        public DatabaseHelper(Context context)
        {
            super(context, "kwrn-sareas.db", null, 14);
            this.context = context;
        }

        @Override
        public final void onCreate(SQLiteDatabase sqlitedatabase)
        {
            // Resetting the saved index timestamp to 0 makes isIndexOutdated report the new, empty
            // database as outdated.
            ServiceAreaStore.storeIndexTimestamp(context, 0L);
            sqlitedatabase.execSQL("CREATE TABLE area_index (id INTEGER PRIMARY KEY, etag TEXT NOT NULL, timestamp INTEGER NOT NULL, xmin NUMERIC NOT NULL, ymin NUMERIC NOT NULL, xmax NUMERIC NOT NULL, ymax NUMERIC NOT NULL, json BLOB NOT NULL);");
            // One etag per provider; purgeAreas matches providers.etag against it.
            sqlitedatabase.execSQL("CREATE TABLE index_refs ( provider_id TEXT PRIMARY KEY, etag TEXT NOT NULL );");
            sqlitedatabase.execSQL("CREATE TABLE providers (provider_id TEXT PRIMARY KEY, index_id INTEGER NOT NULL, etag TEXT NOT NULL, url TEXT NOT NULL, shorthand TEXT NOT NULL, longhand TEXT NOT NULL, xmin NUMERIC NOT NULL, ymin NUMERIC NOT NULL, xmax NUMERIC NOT NULL, ymax NUMERIC NOT NULL, area_infos_available SHORT NOT NULL);");
            sqlitedatabase.execSQL("CREATE TABLE areas (id TEXT PRIMARY KEY, provider_id TEXT NOT NULL, shorthand TEXT NOT NULL, longhand TEXT NOT NULL, priority INTEGER NOT NULL, xmin NUMERIC NOT NULL, ymin NUMERIC NOT NULL, xmax NUMERIC NOT NULL, ymax NUMERIC NOT NULL, geometry BLOB NOT NULL);");
            sqlitedatabase.execSQL("CREATE TABLE info_index (provider_id TEXT PRIMARY KEY, etag TEXT NOT NULL, timestamp INTEGER NOT NULL, json BLOB NOT NULL);");
            sqlitedatabase.execSQL("CREATE TABLE infos (id TEXT PRIMARY KEY, provider_id TEXT NOT NULL, etag TEXT NOT NULL, json BLOB NOT NULL);");
        }

        @Override
        public final void onDowngrade(SQLiteDatabase sqlitedatabase, int i, int j)
        {
            Log2.root.warn((new StringBuilder("Downgrading database from version ")).append(i).append(" to ").append(j).append(", which will destroy all old data").toString(), new Object[0]);
            // Same reset as onUpgrade: drop every table, then onCreate, which also resets the
            // index timestamp.
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS area_index");
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS index_refs");
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS providers");
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS areas");
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS info_index");
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS infos");
            onCreate(sqlitedatabase);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase sqlitedatabase, int i, int j)
        {
            Log2.root.warn((new StringBuilder("Upgrading database from version ")).append(i).append(" to ").append(j).append(", which will destroy all old data").toString(), new Object[0]);
            // Tables are dropped rather than migrated, so after an upgrade the cache starts empty
            // and isIndexOutdated reports it as outdated.
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS area_index");
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS index_refs");
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS providers");
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS areas");
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS info_index");
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS infos");
            onCreate(sqlitedatabase);
        }
    }

}
