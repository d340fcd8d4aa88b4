/*
 * Stores warning content in an SQLite database: index and topic documents keyed by URL, the
 * references from each index URL to incident ids and etags, incidents, their alerts, and topic
 * descriptions with optional images. Fetch code asks indexNeedsUpdate or incidentNeedsUpdate, then
 * writes through storeIndex, storeTopic or storeIncident; each of these deletes the old rows for
 * the same key before inserting. purgeIndexRefs and purgeStale then cascade removals from index
 * rows to references, incidents and finally alerts. All insert and delete statements are compiled
 * on first use, kept in fields and rebound on every call, so callers share one object through
 * getInstance.
 */
package de.fraunhofer.fokus.android.telderio.content;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.alert.SerializationUtil;
import app.log.Log2;

import de.fraunhofer.fokus.android.telderio.geo.GeoJson;

import app.geo.GeometryMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table names shared by the schema helper and the query methods; SQL is built by concatenating
 * these, so renaming one here changes both.
 */
public final class ContentDatabase
{
    private static final String INCIDENT_INDEX_TABLE       = "incident_index";
    private static final String INCIDENT_TABLE             = "incidents";
    private static final String INDEX_REF_TABLE            = "index_refs";
    private static final String ALERT_TABLE                = "alerts";
    private static final String TOPIC_DESCRIPTION_TABLE    = "topic_descriptions";

    /**
     * Creates the schema on first open and, on any version change in either direction, drops every
     * table and rebuilds it empty, so nothing is migrated.
     */
    public static final class ContentDatabaseHelper extends SQLiteOpenHelper
    {
        private static final String CONTENT_DATABASE_NAME      = "kwrn-content.db";
 
        /**
         * Any change to the CREATE statements in onCreate needs this number changed, or existing
         * installs keep the old schema.
         */
        private static final int    CONTENT_DATABASE_VERSION   = 31;
        
        
        public ContentDatabaseHelper( Context context )
        {
            super( context, CONTENT_DATABASE_NAME, null, CONTENT_DATABASE_VERSION );
        }
        
        /**
         * Column order in incident_index matters: readIndex and readTopic use SELECT * and read
         * url, etag, timestamp, topic, token and json by positions 0 to 5.
         */
        @Override
        public final void onCreate( SQLiteDatabase db )
        {
            // index_refs lets NULL ids take the next AUTOINCREMENT value, which storeIndexRef
            // relies on by leaving parameter 1 unbound.
            db.execSQL( "CREATE TABLE "+ INDEX_REF_TABLE +" ( id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, url TEXT NOT NULL, incident_id TEXT NOT NULL, etag TEXT NOT NULL);" );
            db.execSQL( "CREATE TABLE "+ INCIDENT_TABLE +" (id TEXT PRIMARY KEY, etag TEXT NOT NULL, url TEXT NOT NULL, locked INTEGER );" );
            db.execSQL( "CREATE TABLE "+ INCIDENT_INDEX_TABLE +" (url TEXT PRIMARY KEY, etag TEXT NOT NULL, timestamp INTEGER NOT NULL, topic TEXT, token TEXT, json TEXT NOT NULL);" );
			db.execSQL( "CREATE TABLE "+ ALERT_TABLE +" (id TEXT PRIMARY KEY, incident_id TEXT NOT NULL, checksum TEXT, xmin NUMERIC DEFAULT 0, ymin NUMERIC DEFAULT 0, xmax NUMERIC DEFAULT 0, ymax NUMERIC DEFAULT 0, type NUMERIC DEFAULT 0, severity NUMERIC, geometry BLOB, json BLOB NOT NULL, read INT DEFAULT 0, topics TEXT, spatial VARCHAR(32));" );
            db.execSQL( "CREATE TABLE "+ TOPIC_DESCRIPTION_TABLE +" (id TEXT PRIMARY KEY, provider_id TEXT NOT NULL, etag TEXT, timestamp INTEGER NOT NULL, json BLOB NOT NULL, iconImage BLOB, backgroundImage BLOB );" );
        }
 
        @Override
        public final void onDowngrade( SQLiteDatabase db, int oldVersion, int newVersion )
        {
            Log2.root.warn( "Downgrading database from version " +  oldVersion  +  " to "  +  newVersion  +  ", which will destroy all old data" );
            
            db.execSQL( "DROP TABLE IF EXISTS "           +  INDEX_REF_TABLE           );
            db.execSQL( "DROP TABLE IF EXISTS "           +  INCIDENT_TABLE            );
            db.execSQL( "DROP INDEX IF EXISTS index_refs_index" );
            db.execSQL( "DROP TABLE IF EXISTS "           + INCIDENT_INDEX_TABLE       );
            db.execSQL( "DROP TABLE IF EXISTS "           + ALERT_TABLE       );
            db.execSQL( "DROP TABLE IF EXISTS "           + TOPIC_DESCRIPTION_TABLE       );

            onCreate( db );
        }
        
        @Override
        public final void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
        {
            Log2.root.warn( "Upgrading database from version " +  oldVersion  +  " to "  +  newVersion  +  ", which will destroy all old data" );
            
        	
        	// Tables are dropped one by one with IF EXISTS, so an older schema that lacks some of
        	// them still upgrades without error.
        	db.execSQL( "DROP TABLE IF EXISTS "           +  INDEX_REF_TABLE           );
            db.execSQL( "DROP TABLE IF EXISTS "           +  INCIDENT_TABLE            );
            db.execSQL( "DROP INDEX IF EXISTS index_refs_index" );
            db.execSQL( "DROP TABLE IF EXISTS "           + INCIDENT_INDEX_TABLE       );
            db.execSQL( "DROP TABLE IF EXISTS "           + ALERT_TABLE       );
            db.execSQL( "DROP TABLE IF EXISTS "           + TOPIC_DESCRIPTION_TABLE       );

            // Rebuilding here leaves every table empty; content must be fetched again after an
            // upgrade.
            onCreate( db );
        }
    }


    /**
     * Process-wide instance created lazily by getInstance.
     */
    public static ContentDatabase instance;

    
    /**
     * Opened writable once in the constructor and used by every method; it is never closed here.
     */
    public final SQLiteDatabase                 database;

    /**
     * Cached compiled statements. Each is null until its first use, after which the owning method
     * reuses it with clearBindings so values from the previous call never leak into the next one.
     */
    public SQLiteStatement                      alertStatement;
    public SQLiteStatement                      deleteAlertStatement;

    public SQLiteStatement                      deleteIncidentStatement;
    public SQLiteStatement                      deleteIndexRefsStatement;
    public SQLiteStatement                      deleteIndexStatement;
    public SQLiteStatement                      deleteTopicDescriptionStatement;

    public SQLiteStatement                      insertIncidentStatement;
    public SQLiteStatement                      indexTimestampStatement;
    public SQLiteStatement                      insertIndexRefStatement;
    public SQLiteStatement                      insertIndexStatement;
    public SQLiteStatement                      insertTopicStatement;
    public SQLiteStatement                      insertTopicDescriptionStatement;
    

    /**
     * getWritableDatabase runs onCreate, onUpgrade or onDowngrade through the helper before
     * returning, so construction may drop and rebuild all tables.
     */
    public ContentDatabase( Context context )
    {
        this.database = new ContentDatabaseHelper( context ).getWritableDatabase();
    }

    
    /**
     * synchronized so that concurrent first calls create only one database object; the application
     * context is kept so the singleton holds no reference to a shorter-lived activity.
     */
    public static synchronized ContentDatabase getInstance( Context context )
    {
        if ( instance == null )
        {
            instance = new ContentDatabase(context.getApplicationContext());
        }
        return instance;
    }
    
    
	/**
	 * Only "icon" and "background" are accepted; any other resource name throws before the
	 * database is touched. When no description row has the id, the update changes nothing.
	 */
	@SuppressLint("NewApi")
    public final void setTopicResource( String id, String resource, byte[] data )
    {
		Log2.root.debug( "addTopicResource( " +  id  +  ", "  +  resource  +  " )" );
		
		final ContentValues cv = new ContentValues( 1 ); 
        if ( "icon".equals( resource ) )
        {
            cv.put( "iconImage", data );
        }
        else if ( "background".equals( resource ) )
        {
        	cv.put( "backgroundImage", data );
        }
        else
        	throw new RuntimeException( "unknown topic resource property " + resource );
        database.update( TOPIC_DESCRIPTION_TABLE, cv, "id = ?", new String[] { id });
    }
	
	
	/**
	 * The delete statement is compiled once and reused; alerts and index references of the
	 * incident stay in place.
	 */
	@SuppressLint("NewApi")
    public final void deleteIncident( String id )
    {
        if ( deleteIncidentStatement == null )
            deleteIncidentStatement = database.compileStatement( "DELETE FROM incidents WHERE id=?;" );
        deleteIncidentStatement.clearBindings();
        deleteIncidentStatement.bindString( 1, id );
        deleteIncidentStatement.executeUpdateDelete();
    }
    
    
    /**
     * Returns ids of alerts whose topics text contains type as a substring (LIKE '%type%'),
     * filtered by matcher. Rows with a null spatial value always pass, and a null matcher passes
     * every row; otherwise the geometry blob is deserialized and passed, possibly null, to
     * matcher.matches with the spatial value.
     */
    public final CharSequence[] getAlertIds( CharSequence type, GeometryMatcher matcher )
    {
        ArrayList<CharSequence> alertIds = new ArrayList<CharSequence>( 5 );
        final Cursor cursor = database.rawQuery( "SELECT id, spatial, geometry FROM alerts WHERE topics like ?", new String[] { "%" + type + "%" } );
        
        try
        {
                while ( cursor.moveToNext() ) {
                    final String id = cursor.getString( 0 );
                    if ( matcher != null )
                    {
                        String spatial = cursor.getString( 1 );
                        if ( spatial != null )
                        {
                            GeoJson geometry = (GeoJson) SerializationUtil.deserialize( cursor.getBlob(2) );
                            // A stored null blob yields a null geometry here, which the matcher
                            // receives as a null geometry.
                            if ( matcher.matches( geometry != null ? geometry.getGeometry() : null, spatial, true ) )
                                alertIds.add( id );
                        }
                        else
                            alertIds.add( id );
                    }
                    else
                    	alertIds.add( id );
                }
        }
        catch ( IOException e )
        {
            // A single undecodable geometry aborts the whole lookup rather than skipping the row;
            // the finally block still closes the cursor.
            throw new RuntimeException( "Could not read alert geometry from db", e );
        }
        catch ( ClassNotFoundException e )
        {
            throw new RuntimeException( "Could not read alert geometry from db", e );
        }
        finally
        {
            cursor.close();
        }
        return (CharSequence[]) alertIds.toArray( new CharSequence[] {} );
    }
    
    /**
     * Loads the alerts for the given ids in a single IN query, attaching deserialized geometry,
     * read flag and incident id. Ids with no row are simply absent, and result order follows the
     * cursor rather than the ids array.
     */
    public final Alert[] getAlerts( CharSequence[] ids )
    {
        Log2.root.debug( "getAlerts( " +  Arrays.toString( ids )  +  " )" );
        
        ArrayList<Alert> alerts;
        alerts = new ArrayList<Alert>();

        String where;
        StringBuilder sb = new StringBuilder();
        // Each id is quoted and escaped as an SQL literal, e.g. ids a and b' become 'a','b'''
        // after the trailing comma is removed.
        for ( CharSequence id : ids )
        {
            DatabaseUtils.appendEscapedSQLString( sb, String.valueOf( id ) );
            sb.append( ',' );
        }
        if ( sb.length() > 0 )
            sb.deleteCharAt( sb.length() -1 );
        where = sb.toString();
        
		String queryString = "SELECT json, geometry, read, incident_id from alerts WHERE id IN ( "+ where +" )";
		Log2.root.debug( "getAlerts: using " + queryString );
        Cursor cursor = null;
        try
        {
            Alert           alert;
            byte[]          buffer;
            boolean         isRead;
            String          incident;
            
            cursor = database.rawQuery( queryString, new String[] {} );
            
            while ( cursor.moveToNext() ) 
            {
                // Errors are caught per row, so one bad JSON or geometry blob drops just that
                // alert and the rest are still returned.
                try
                {
                    alert       = new Alert( new JSONObject( cursor.getString(0) ) );
                    buffer  = cursor.getBlob( 1 );
                    // An empty or null blob means the alert has no stored geometry, and
                    // setGeometry is not called.
                    if ( buffer != null && buffer.length > 0 )
                        alert.setGeometry( (GeoJson) SerializationUtil.deserialize( buffer ) );
                    isRead      = cursor.getInt(2) != 0;
                    incident    = cursor.getString( 3 );
                    alert.setRead( isRead );
                    alert.setIncident( incident );
                    alerts.add( alert );
                }
                catch ( JSONException e )
                {
                    Log2.root.errorWithException( e, "could not parse alert json" );
                }
                catch ( ClassNotFoundException e )
                {
                    Log2.root.errorWithException( e, "could not deserialize alert geometry" );
                }
                catch ( IOException e )
                {
                    Log2.root.errorWithException( e, "could not deserialize alert geometry" );
                }
                catch ( SQLException e )
                {
                    Log2.root.errorWithException( e, "could not get alerts" );
                }
            }
        }
        catch ( SQLException e )
        {
            Log2.root.errorWithException( e, "could not get alerts" );
        }
        finally
        {
        	if ( cursor != null )
        		cursor.close();
        }

        // Always returns an array, empty when the query fails or nothing matches.
        return alerts.toArray( new Alert[ alerts.size() ] );
    }
    
    
    /**
     * Only alertId is used in the query; incidentId appears only in the log line.
     */
    public final boolean hasAlert( String incidentId, String alertId )
    {
        Log2.root.debug( "hasAlert( " +  incidentId  +  ", "  +  alertId  +  " )" );
        
        final Cursor countcursor = database.rawQuery( "SELECT count(*) FROM alerts WHERE id = ?", new String[] { alertId } );
        
        // count(*) always yields exactly one row, so move(1) from the before-first position lands
        // on it.
        countcursor.move( 1 );
        long rowCount = countcursor.getLong( 0 );
        
        countcursor.close();
        
        boolean result = rowCount > 0;
        Log2.root.debug( "hasAlert: "  +  result );
            
        return result;
    }
    
    
    /**
     * Returns true when no incident row has both this id and this etag, i.e. it is missing or
     * stored with another etag.
     */
    public final boolean incidentNeedsUpdate( String id, String etag )
    {
        Log2.root.debug( "incidentNeedsUpdate( " +  id  +  ", "  +  etag  +  " )" );
        
        final Cursor cursor = database.rawQuery( "SELECT count(*) FROM incidents WHERE id = ? AND etag = ?", new String[] { id, etag } );
        cursor.move( 1 );
        boolean exists = cursor.getLong( 0 ) > 0;
        cursor.close();
        boolean result = !exists;
        Log2.root.debug( "incidentNeedsUpdate: "  +  result );
            
        return result;
    }
    
    /**
     * timestamp is used as a maximum age in milliseconds: with now 1,000,000 and timestamp 60,000
     * the cutoff is 940,000, and the index counts as fresh only if its stored timestamp is
     * greater. touchIndexes sets every timestamp to 0, making every index stale for any cutoff
     * above zero.
     */
    public final boolean indexNeedsUpdate( CharSequence url, long timestamp )
    {
        Log2.root.debug( "indexNeedsUpdate( " +  url  +  ", "  +  timestamp  +  " )" );
        
        final long maxage          = System.currentTimeMillis() - timestamp;
        final Cursor cursor = database.rawQuery( "SELECT count(*) FROM "+ INCIDENT_INDEX_TABLE +" WHERE url = ? AND timestamp > ?", new String[] { url.toString(), Long.toString( maxage ) } );
        cursor.move( 1 );
        boolean exists = cursor.getLong( 0 ) > 0;
        cursor.close();
        boolean result = !exists;
        Log2.root.debug( "indexNeedsUpdate: "  +  result );
            
        return result;
    }
    
    /**
     * Run after indexes and refs change: incidents go first, then alerts whose incident no longer
     * exists, so removing an incident also removes its alerts in the same pass.
     */
    public final void purgeStale()
    {
        final SQLiteDatabase db = this.database;
        try
        {
            String sql;
            
            Log2.root.debug( "purgeIncidents" );
            // An incident survives if it is locked or some reference lists its id with the same
            // etag; storeIncident writes "_" for a missing etag, matching the placeholder
            // storeTopic uses in its references. Rows with a NULL locked value make NOT locked
            // NULL and are not deleted.
            sql = "DELETE from "+ INCIDENT_TABLE +" WHERE NOT locked AND id NOT IN ( SELECT incident_id FROM "+ INDEX_REF_TABLE +" WHERE etag = "+ INCIDENT_TABLE +".etag )";
            db.execSQL( sql );
            
            Log2.root.debug( "purgeAlerts" );
            sql = "DELETE from "+ ALERT_TABLE +" WHERE incident_id NOT IN ( SELECT id FROM "+ INCIDENT_TABLE +" )";
            // The alert purge has its own catch so its failure is logged apart from the incident
            // purge and does not stop the method from returning normally.
            try
            {
                db.execSQL( sql );
            }
            catch ( Exception e )
            {
                Log2.root.errorWithException( e, "purgeAlerts: error" );
            }
        }
        catch ( Exception e )
        {
            Log2.root.errorWithException( e, "purgeIncidents: error" );
        }
    }
    
    
    /**
     * Keeps only the index rows whose URL is in urls; rows that carry a topic id, written by
     * storeTopic, are never removed here. References pointing to URLs that no longer have an index
     * row are removed afterwards.
     */
    public final void purgeIndexRefs( CharSequence[] urls )
    {
        final StringBuilder indexRefs = new StringBuilder();
        for ( CharSequence indexRef : urls )
        {
            // URLs are escaped into a quoted literal list for the NOT IN clause, same as in
            // getAlerts.
            DatabaseUtils.appendEscapedSQLString( indexRefs, String.valueOf( indexRef ) );
            indexRefs.append( ',' );
        }
        if ( indexRefs.length() > 0 )
            indexRefs.deleteCharAt( indexRefs.length() - 1 );
            
        final String sql = "DELETE FROM " + INCIDENT_INDEX_TABLE + " WHERE topic IS NULL AND url NOT IN ( " + indexRefs + " )";
        final SQLiteDatabase db = this.database;
        db.execSQL( sql );
        try
        {
            db.execSQL( "DELETE from "+ INDEX_REF_TABLE +" WHERE url NOT IN ( SELECT url FROM "+ INCIDENT_INDEX_TABLE +" )" );
        }
        catch ( Exception e )
        {
            Log2.root.errorWithException( e, "purgeIndexRefs: error" );
        }
    }
    
    /**
     * Returns null when no row has this URL. The stored JSON is rebuilt into an IncidentIndex and
     * the etag and timestamp columns are applied on top of it.
     */
    public final IncidentIndex readIndex( CharSequence url )
    {
        Log2.root.debug( "readIndex( " +  url  +  " )" );
        
        String      etag    = null;
        long        tstamp  = 0L;
        String      json    = null;
        
        final Cursor cursor = database.rawQuery( "SELECT * FROM "+ INCIDENT_INDEX_TABLE +" WHERE url = ?;", new String[] { url.toString() } );
        try
        {
            if ( cursor.move(1) )
            {
                etag = cursor.getString( 1 );
                tstamp = cursor.getLong( 2 );
                json = cursor.getString( 5 );
                IncidentIndex i = new IncidentIndex( new JSONObject( json ) );
                i.setETag( etag );
                i.setTimestamp( tstamp );
                return i;
            }
        }
        catch ( JSONException e )
        {
            // Corrupt stored JSON throws with the raw text in the message instead of returning
            // null.
            throw new RuntimeException( "Could not read incident index data from db: " + json, e );
        }
        finally
        {
            cursor.close();
        }
        return null;
    }
    
    /**
     * Reads the same incident_index row as readIndex but builds a Topic, taking its id from the
     * topic column (null for rows written by storeIndex) and its URL from the argument.
     */
    public final Topic readTopic( String url )
    {
        Log2.root.debug( "readTopic( " +  url  +  " )" );
        
        String      etag    = null;
        long        tstamp  = 0L;
        String      topic    = null;
        String      json    = null;
        
        final Cursor cursor = database.rawQuery( "SELECT * FROM "+ INCIDENT_INDEX_TABLE +" WHERE url = ?;", new String[] { url.toString() } );
        try
        {
            if ( cursor.move(1) )
            {
                etag = cursor.getString( 1 );
                tstamp = cursor.getLong( 2 );
                topic = cursor.getString( 3 );
                // The token column is read but its value is discarded.
                cursor.getString( 4 );
                json = cursor.getString( 5 );
                Topic i = new Topic( new JSONObject( json ) );
                i.setId( topic );
                i.setUrl( url.toString() );
                i.setETag( etag );
                i.setTimestamp( tstamp );
                return i;
            }
        }
        catch ( JSONException e )
        {
            throw new RuntimeException( "Could not read topic data from db: " + json, e );
        }
        finally
        {
            cursor.close();
        }
        return null;
    }
    
    
    /**
     * Updates topic_descriptions, not the incident_index rows that readTopic uses; a missing id
     * changes nothing.
     */
    public final void setTopicTimestamp( long newTimeStamp, String id )
    {
        Log2.root.debug( "setTopicTimestamp( " +  id  +  ", "  +  newTimeStamp  +  " )" );
        
        final ContentValues cv = new ContentValues( 1 ); 
        
        cv.put( "timestamp", newTimeStamp );
        
        database.update( TOPIC_DESCRIPTION_TABLE, cv, "id = ?", new String[] { id });
    }
    
    /**
     * Replaces the incident row, written with locked 0 and "_" as etag when the incident has none,
     * then deletes its stored alerts that are no longer in its alert list. Alerts themselves are
     * not inserted here.
     */
    public final void storeIncident( CharSequence url, Incident incident )
    {
        Log2.root.debug( "storeIncident( " +  url  +  " ," + incident + " )" );
        
        final String et = "_";
        // Deleting first avoids a primary-key conflict on id when the incident was stored before.
        this.deleteIncident( incident.getId() );
        if ( insertIncidentStatement == null )
        {
            insertIncidentStatement = database.compileStatement( "INSERT INTO "+ INCIDENT_TABLE +" (id,etag,url,locked) VALUES (?,?,?,?);" );
        }

        String etag = incident.getETag();
        if ( etag == null )
            etag = et;
        insertIncidentStatement.clearBindings();
        insertIncidentStatement.bindString( 1, incident.getId() );
        insertIncidentStatement.bindString( 2, etag );
        insertIncidentStatement.bindString( 3, url.toString() );
        insertIncidentStatement.bindLong( 4, 0 );
        insertIncidentStatement.executeInsert();
        
        int size = incident.getCount();
        CharSequence[] alertIds = new CharSequence[size];
        for( int i = 0; i < incident.getCount(); i++ ) {
        	alertIds[i] = incident.getAlertId(i);
        }

        // remove the incident's alerts that are no longer part of it
        String incidentId = incident.getId();
        String message = "deleteAlerts for incident " + incidentId + " exception " + Arrays.toString( alertIds );
        Log2.root.debug( message );
        final StringBuilder builder = new StringBuilder();
        for ( CharSequence exceptId : alertIds )
        {
            DatabaseUtils.appendEscapedSQLString( builder, String.valueOf( exceptId ) );
            builder.append( ',' );
        }
        if ( builder.length() > 0 )
            builder.deleteCharAt( builder.length() - 1 );
        
        // Example: incident X with alerts a and b gives DELETE ... WHERE incident_id = 'X' AND id
        // NOT IN ('a','b'), removing any other alert of X such as c.
        String sql = "DELETE FROM "+ ALERT_TABLE +" WHERE incident_id = " + DatabaseUtils.sqlEscapeString( String.valueOf( incidentId ) ) + " AND id NOT IN (" + builder + ")";
        Log2.root.debug( "deleteAlerts: executing " + sql );
        database.execSQL( sql );
    }
    
    
    
    
    
    /**
     * Plain INSERT on an id primary key: when a description with the same id already exists the
     * constraint error is caught and logged and the stored row is left unchanged, so callers
     * replace a description by calling deleteTopicDescription first. Images are not written here;
     * setTopicResource adds them.
     */
    public final void storeTopicDescription( TopicDescription description )
    {
        Log2.root.debug( "storeTopicDescription( " +  description  +  " )" );
        
        try
        {
	        if ( this.insertTopicDescriptionStatement == null )
	            this.insertTopicDescriptionStatement = database.compileStatement( "INSERT INTO "+ TOPIC_DESCRIPTION_TABLE +" (id,provider_id,etag,timestamp,json) VALUES (?,?,?,?,?);" );
	            
	        insertTopicDescriptionStatement.clearBindings();
	        insertTopicDescriptionStatement.bindString( 1, description.getId() );
	        insertTopicDescriptionStatement.bindString( 2, description.getProviderId() );
	        insertTopicDescriptionStatement.bindString( 3, description.getEtag() );
	        // The timestamp is bound as a double into the INTEGER column.
	        insertTopicDescriptionStatement.bindDouble( 4, description.getTimestamp() );
	        insertTopicDescriptionStatement.bindString( 5, description.asJSON().toString() );
	        insertTopicDescriptionStatement.executeInsert();
        }
        catch ( SQLException e )
        {
            Log2.root.errorWithException( e, "could not store topic description, topic %s", description.getId() );
        }
    }
    
    
    /**
     * Sets one index's stored timestamp; with the current time this makes indexNeedsUpdate return
     * false until the given age passes.
     */
    public final void touchIndex( CharSequence url, long timestamp )
    {
        Log2.root.debug( "touchIndex( " +  url  +  ", "  +  timestamp  +  " )" );
        
        final String sql = "UPDATE "+ INCIDENT_INDEX_TABLE +" SET timestamp = " + timestamp + " WHERE url = "+ DatabaseUtils.sqlEscapeString( String.valueOf( url ) );
        database.execSQL( sql );
    }
    
    /**
     * Zeroes every timestamp in incident_index, which forces indexNeedsUpdate to return true for
     * all indexes and topics.
     */
    public final void touchIndexes()
    {
        Log2.root.debug( "touchIndexes( 0 )" );
        
        final String sql = "UPDATE "+ INCIDENT_INDEX_TABLE +" SET timestamp = 0";
        database.execSQL( sql );
    }
    
    
    
    /**
     * Removes the topic's references first and then its incident_index row; the statements are
     * shared with deleteIndex, which does the same thing. Incidents and alerts stay until
     * purgeStale runs.
     */
    @SuppressLint( "NewApi" )
    public final void deleteTopic( String url )
    {
        Log2.root.debug( "deleteTopic( " +  url  +  " )" );

        if ( deleteIndexStatement == null )
            deleteIndexStatement = database.compileStatement( "DELETE FROM "+ INCIDENT_INDEX_TABLE +" WHERE url=?;" );
        if ( deleteIndexRefsStatement == null )
            deleteIndexRefsStatement = database.compileStatement( "DELETE FROM "+ INDEX_REF_TABLE +" WHERE url=?;" );
        
        deleteIndexRefsStatement.clearBindings();
        deleteIndexRefsStatement.bindString( 1, url.toString() );
        deleteIndexRefsStatement.executeUpdateDelete();
        
        deleteIndexStatement.clearBindings();
        deleteIndexStatement.bindString( 1, url.toString() );
        deleteIndexStatement.executeUpdateDelete();
    }
	
    /**
     * Also called by storeIndex and storeTopic before inserting, so that the url primary key is
     * free and the old references do not mix with the new ones.
     */
    @SuppressLint( "NewApi" )
	public final void deleteIndex( CharSequence indexOrTopicId )
    {
        if ( this.deleteIndexStatement == null )
            this.deleteIndexStatement = database.compileStatement( "DELETE FROM "+ INCIDENT_INDEX_TABLE +" WHERE url=?;" );
        if ( this.deleteIndexRefsStatement == null )
            this.deleteIndexRefsStatement = database.compileStatement( "DELETE FROM "+ INDEX_REF_TABLE +" WHERE url=?;" );
        
        deleteIndexRefsStatement.clearBindings();
        deleteIndexRefsStatement.bindString( 1, indexOrTopicId.toString() );
        deleteIndexRefsStatement.executeUpdateDelete();
        
        deleteIndexStatement.clearBindings();
        deleteIndexStatement.bindString( 1, indexOrTopicId.toString() );
        deleteIndexStatement.executeUpdateDelete();
    }
    
    
    /**
     * Removes the description row with its icon and background images.
     */
    @SuppressLint( "NewApi" )
    public final void deleteTopicDescription( CharSequence id )
    {
        Log2.root.debug( "deleteTopicDescription( " +  id  +  " )" );
        
        if ( this.deleteTopicDescriptionStatement == null )
            this.deleteTopicDescriptionStatement = database.compileStatement( "DELETE FROM "+ TOPIC_DESCRIPTION_TABLE +" WHERE id=?;" );
        deleteTopicDescriptionStatement.clearBindings();
        deleteTopicDescriptionStatement.bindString( 1, id.toString() );
        deleteTopicDescriptionStatement.executeUpdateDelete();
    }
    

    /**
     * Parameter 1 stays unbound, so id is NULL and AUTOINCREMENT assigns it; the reference records
     * the entry's etag, which purgeStale compares with the incident's stored etag.
     */
    public final void storeIndexRef( String indexUrl, IncidentIndex.Entry reference )
    {
        Log2.root.debug( "storeIndexRef( " +  indexUrl  +  ", "  +  reference  +  " )" );
        
        if ( insertIndexRefStatement == null )
            insertIndexRefStatement = database.compileStatement( "INSERT INTO "+ INDEX_REF_TABLE +" (id,url,incident_id,etag) VALUES (?,?,?,?);" );
        insertIndexRefStatement.clearBindings();
        insertIndexRefStatement.bindString( 2, indexUrl.toString() );
        insertIndexRefStatement.bindString( 3, reference.getId() );
        insertIndexRefStatement.bindString( 4, reference.getETag() );
        insertIndexRefStatement.executeInsert();
    }
    
    /**
     * Replaces the index row for url and all its references in one synchronized call. The topic
     * column is not set, so the row stays NULL there and purgeIndexRefs can remove it later. The
     * JSON stored is index.toString(), which readIndex parses back.
     */
    public final synchronized void storeIndex( IncidentIndex index, CharSequence url )
    {
        Log2.root.debug( "storeIndex( " +  index  +  ", "  +  url  +  " )" );
        
        if ( insertIndexStatement == null )
            insertIndexStatement = database.compileStatement( "INSERT INTO "+ INCIDENT_INDEX_TABLE +" (url,etag,timestamp,json) VALUES (?,?,?,?);" );
        this.deleteIndex( url );
        insertIndexStatement.clearBindings();
        insertIndexStatement.bindString( 1, url.toString() );
        insertIndexStatement.bindString( 2, index.getETag() );
        insertIndexStatement.bindLong  ( 3, index.getTimestamp() );
        insertIndexStatement.bindString( 4, index.toString() );
        insertIndexStatement.executeInsert();
        
        // One reference row per entry, in entry order; duplicates are allowed since index_refs has
        // its own generated id.
        for ( int i = 0; i < index.getCount(); i++ )
        {
            storeIndexRef( url.toString(), index.getEntry( i ) );
        }
    }
    

    /**
     * Like storeIndex but writes a topic row and stores each entry's incident directly, then a
     * reference to it. The empty string replaces a missing etag because that column is NOT NULL.
     */
    public final void storeTopic( Topic topic, String url )
    {
        Log2.root.debug( "storeTopic( " +  topic  +  ", "  +  url  +  " )" );
        
        if ( insertTopicStatement == null )
        	insertTopicStatement = database.compileStatement( "INSERT INTO "+ INCIDENT_INDEX_TABLE +" (url,etag,timestamp,topic,token,json) VALUES (?,?,?,?,?,?);" );
        this.deleteIndex( url );
        insertTopicStatement.clearBindings();
        insertTopicStatement.bindString( 1, url.toString() );
        insertTopicStatement.bindString( 2, topic.getETag() != null ? topic.getETag() : "" );
        insertTopicStatement.bindLong  ( 3, topic.getTimestamp() );
        // the empty topic of a 204 answer has no id and leaves its column NULL
        if ( topic.getId() != null )
            insertTopicStatement.bindString( 4, topic.getId() );
        // Parameter 5 (token) is left unbound, so topics are stored with a NULL token. A
        // non-null topic id at parameter 4 protects this row from purgeIndexRefs.
        insertTopicStatement.bindString( 6, topic.toString() );
        insertTopicStatement.executeInsert();
        
        for ( int i = 0; i < topic.getCount(); i++ )
        {
            // storeIncident is called before the reference insert for each entry, so each
            // reference points to an incident row that has just been rewritten.
            storeIncident( url, topic.getEntry( i ).asIncident() );
            String indexUrl = url.toString();
            Topic.Entry entry = topic.getEntry( i );
            Log2.root.debug( "storeIndexRef( " +  indexUrl  +  ", "  +  entry  +  " )" );
            // Same lazily compiled statement as storeIndexRef, shared between both paths;
            // parameter 1 again stays NULL for AUTOINCREMENT.
            if ( insertIndexRefStatement == null )
                insertIndexRefStatement = database.compileStatement( "INSERT INTO "+ INDEX_REF_TABLE +" (id,url,incident_id,etag) VALUES (?,?,?,?);" );
            insertIndexRefStatement.clearBindings();
            insertIndexRefStatement.bindString( 2, indexUrl.toString() );
            insertIndexRefStatement.bindString( 3, entry.getId() );
            // topic references are stored with the placeholder etag
            insertIndexRefStatement.bindString( 4, "_" );
            insertIndexRefStatement.executeInsert();
        }
    }
	
}
