/*
 * Looks up values in the access-point tables through one SQLiteDatabase obtained from
 * AccessPointDbHelper when the object is built. Lookups chain through CPURL_ID: a normalized BSSID
 * gives a CPURL_ID in waniap, and that id gives a CPURL or PDOA_ID in pdoa. Payment mode text maps
 * to an id in paymentMapping. Each lookup opens a cursor, reads only the first matching row and
 * closes the cursor in finally. The id lookups return -1 for both bad input and no match.
 */
package in.cdot.wani.app.android;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * Read-only lookups over the access point, pdoa and payment-mapping tables. A failed open leaves
 * database null. The count methods and close() then throw, while lookups catch the error and
 * return their not-found value.
 */
public class WaniDatabaseQueries
{
	/**
	 * Replaced by a new helper on every openDatabase call.
	 */
	private AccessPointDbHelper dbHelper;
	
	private SQLiteDatabase database;
	
	private Context context;
	
	public WaniDatabaseQueries(Context context)
	{
		this.context = context;
		openDatabase();
	}
	
	/**
	 * Public and repeatable: each call builds a new helper and replaces the database field.
	 */
	public void openDatabase()
	{
		dbHelper = new AccessPointDbHelper(context);
		try
		{
			//open the database
			database =  dbHelper.getReadableDatabase();
		}
		catch(SQLiteException sqle)
		{
			AppLog.logError("DatabaseQueries", "Database opening Failure: "+ sqle.getMessage());
		}
	}
	
	
    public void close() 
    {
    	database.close();
    }
    
    public long countAps()
    {
    	// Counts all rows in waniap, including any duplicates.
    	return DatabaseUtils.queryNumEntries(database, "waniap");
    }
    
    public String getCpUrl(int cpUrlId)
    {
    	// Only negative ids are rejected; zero is looked up like any other id.
    	if(cpUrlId < 0)
    	{
    		AppLog.logError("DatabaseQueries", "Invalid CPUrlID sent to find CPUrl:"+ cpUrlId);
    		return null;
    	}
    	
    	String cpurl = null;
    	
    	Cursor cursor = null;
    	
    	try
    	{
    		// The int id is written into the selection text. If several rows share the id, only
    		// the first row's CPURL is returned.
    		cursor = database.query("pdoa", 
					new String[] { "CPURL"},
					"CPURL_ID"+"="+cpUrlId, null, null, null, null);
    		
    		if(cursor != null && cursor.moveToFirst())
		    {
		    	// getColumnIndex gives -1 for an absent column, and getString then throws. The
		    	// catch turns that into a null result.
		    	cpurl = cursor.getString(cursor.getColumnIndex("CPURL"));
		    }
		   
    	}
    	catch(Exception ex)
		{
    		AppLog.logDebug("DatabaseQueries", "Cursor error in getting CPURL");
	    	AppLog.logError("DatabaseQueries", ex.toString());
		}
        finally
	    {
	        if (cursor != null)
	        {
	            cursor.close();
	        }
	    }
    	return cpurl;
    }
    
    public long getCpUrlId(String cpurl)
    {
    	if(cpurl == null || cpurl.isEmpty())
    	{
    		AppLog.logError("DatabaseQueries", "Invalid CPUrl sent: "+ cpurl);
    		return -1;
    	}
    	// -1 means both invalid input and no matching row, so callers cannot tell these apart.
    	long cpurlId = -1;
    	
    	Cursor cursor = null;
    	
    	try
    	{
			cursor = database.query("pdoa", new String[] {
			"CPURL_ID" }, "CPURL" + "=?",
			new String[]{cpurl }, null, null, null);
			if(cursor != null && cursor.moveToFirst())
		    {
		    	cpurlId = cursor.getInt(cursor.getColumnIndex("CPURL_ID"));
		    }
		   
    	}
    	catch(Exception ex)
		{
    		AppLog.logDebug("DatabaseQueries", "Cursor error in getting CPURL_ID");
	    	AppLog.logError("DatabaseQueries", ex.toString());
		}
        finally
	    {
	        if (cursor != null)
	        {
	            cursor.close();
	        }
	    }
    	
    	return cpurlId;
    	
    }
    
    public int getCpUrlIdByBssid(String bssid)
    {
    	if(bssid == null || bssid.isEmpty())
    	{
    		AppLog.logError("DatabaseQueries", "Invalid BSSID sent: "+ bssid);
    		return -1;
    	}
    	int cpurlId = -1;
    	
    	// Colons are removed and letters lowercased, so AA:BB:CC:DD:EE:FF is looked up as
    	// aabbccddeeff. The BSSID column must hold that form for a match.
    	String storedBssid = bssid.replace(":", "").toLowerCase();
    	
    	Cursor cursor = null;
    	
    	try
    	{
			cursor = database.query("waniap", new String[] {
			"CPURL_ID" }, "BSSID" + "=?",
			new String[]{storedBssid }, null, null, null);
			if(cursor != null && cursor.moveToFirst())
		    {
		    	cpurlId = cursor.getInt(cursor.getColumnIndex("CPURL_ID"));
		    }
		   
    	}
    	catch(Exception ex)
		{
    		AppLog.logDebug("DatabaseQueries", "Cursor error in getting CPURL_ID");
	    	AppLog.logError("DatabaseQueries", ex.toString());
		}
        finally
	    {
	        if (cursor != null)
	        {
	            cursor.close();
	        }
	    }
    	
    	return cpurlId;
    }
    
    /**
     * Unlike getCpUrl, there is no range check on the id; a negative id simply finds no row and
     * returns null.
     */
    public String getPdoaId(int cpUrlId)
    {
    	String pdoaId = null;
    	
    	Cursor cursor = null;
        try
        {
        	cursor = database.query("pdoa", 
        						new String[] { "PDOA_ID"}, 
        						"CPURL_ID"+"="+cpUrlId, null, null, null, null);
    
        	if (cursor != null && cursor.moveToFirst()) 
        	{
        		pdoaId =(cursor.getString(cursor.getColumnIndex("PDOA_ID"))); 
        	}
        	
        }
        catch(Exception ex)
		{
    		AppLog.logDebug("DatabaseQueries", "Cursor error in getting PDOA_ID");
	    	AppLog.logError("DatabaseQueries", ex.toString());
		}
        finally
	    {
	        if (cursor != null)
	        {
	            cursor.close();
	        }
	    }
        return pdoaId;
    	
    }
    
    /**
     * Counts distinct PDOA_ID values, so several CPURL rows under one PDOA_ID count once. Rows
     * with a NULL PDOA_ID together add one to the count.
     */
    public long countPdoas()
    {
    	String distinctPdoaIds = "SELECT DISTINCT "+"PDOA_ID"+" FROM "+
								"pdoa"+" ";
    	return DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM ("+distinctPdoaIds+")", null);
    }
    
    /**
     * Needs an exact, case-sensitive match on the PAYMENTMODES text.
     */
    public long getPaymentModesId(String paymentModes)
    {
    	if(paymentModes == null || paymentModes.isEmpty())
    	{
    		AppLog.logError("DatabaseQueries", "Invalid PaymentModes sent: "+ paymentModes);
    		return -1;
    	}
    	long paymentModesId = -1;
    	
    	Cursor cursor = null;
    	
    	try
    	{
			cursor = database.query("paymentMapping", new String[] {
			"PAYMENTMODES_ID" }, "PAYMENTMODES" + "=?",
			new String[]{ paymentModes }, null, null, null);
			if(cursor != null && cursor.moveToFirst())
		    {
		    	paymentModesId = cursor.getInt(cursor.getColumnIndex("PAYMENTMODES_ID"));
		    }
		   
    	}
    	catch(Exception ex)
		{
    		AppLog.logDebug("DatabaseQueries", "Cursor error in getting PAYMENTMODES_ID");
	    	AppLog.logError("DatabaseQueries", ex.toString());
		}
        finally
	    {
	        if (cursor != null)
	        {
	            cursor.close();
	        }
	    }
    	
    	return paymentModesId;
    	
    }
    
    /**
     * selection may use ? placeholders filled from selectionArgs. A null selection counts every
     * row in the table.
     */
    public long countEntries(String tableName, String selection, String[] selectionArgs)
    {
    	return DatabaseUtils.queryNumEntries(database, tableName, selection, selectionArgs);
    }
    
}
