/*
 * Chooses a share target. It sends listing and launch calls to the SDK-specific helper, strips two
 * fixed package names, and keeps up to three recently used targets in private preferences. Each
 * target is stored as a "package/class" string under lastApp1 (newest) through lastApp3;
 * setLastUsedApp writes them, and moveRecentlyUsedAppToTop reads them back to reorder a list that
 * getAppsList has already built.
 */
package com.gmail.anolivetree.lib.listviewutil;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShareIntent {
    /**
     * Name of the private preferences file that holds the lastApp keys.
     */
    public static final String PREF = "pref";

    public static List<ListItem> getAppsList(String mimetype, int number, PackageManager pm )
    {
    	List<ListItem> list;
    	if( android.os.Build.VERSION.SDK.equals( "3" )) {
    		list = ShareIntent15.getAppsList(mimetype, number, pm);
    	}
    	else {
    		list = ShareIntent16.getAppsList(mimetype, number, pm);
    	}
    	
    	// Removing through the iterator rather than the list avoids a
    	// ConcurrentModificationException; both helpers return an ArrayList, which supports
    	// removal.
    	for( Iterator<ListItem> iter = list.iterator(); iter.hasNext(); ) {
    		ListItem item = iter.next();
    		if( item.packageName.equals( "com.gmail.anolivetree" ) 
                || item.packageName.equals( "com.gmail.anolivetree.imageshrinklite" )) {
    			iter.remove();
    		}
    	}
    	return list;
    }
            
    public static Intent getIntentToLaunch(ListItem item, ContentResolver cr, 
            String mimeType, ArrayList<Uri> uris )
    {        
    	if( android.os.Build.VERSION.SDK.equals( "3" )) {
    		return ShareIntent15.getIntentToLaunch(item, cr, mimeType, uris);
    	}
    	else {
    		return ShareIntent16.getIntentToLaunch(item, cr, mimeType, uris);
    	}
    }
    
    public static void moveRecentlyUsedAppToTop(Context context, List<ListItem> apps) {
        if( context == null || apps == null ) {
            return;
        }
        
        SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if( pref == null ) {
            return;
        }

        // A missing key comes back as an empty string, and moveToTop skips it.
        String lastApp1 = pref.getString( "lastApp1", "" );
        String lastApp2 = pref.getString( "lastApp2", "" );
        String lastApp3 = pref.getString( "lastApp3", "" );
        
        // Put the most recently used app at the top of the list.
        moveToTop( apps, lastApp3 );
        // The moves run oldest first, so the newest ends on top: with lastApp1=C, lastApp2=A and
        // lastApp3 empty, [A,B,C,D] keeps A first, then C moves up, giving [C,A,B,D].
        moveToTop( apps, lastApp2 );
        moveToTop( apps, lastApp1 );
    }
        
    
    public static void setLastUsedApp(Context context, ListItem item) {
        if( context == null || item == null || item.packageName == null || item.className == null ) {
            return;
        }
        
        SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if( pref == null ) {
            return;
        }
        
        String[] lastUsed = new String[3];
        lastUsed[0] = pref.getString( "lastApp1", "" );    // If no such key, return empty string.
        lastUsed[1] = pref.getString( "lastApp2", "" );
        lastUsed[2] = pref.getString( "lastApp3", "" );
        
        ArrayList<String> list = new ArrayList<String>();
        list.add( lastUsed[0] );
        list.add( lastUsed[1] );
        list.add( lastUsed[2] );
        
        // Uses the same "package/class" form that moveToTop builds for comparison.
        String appname = item.packageName + "/" + item.className;
            
        // Move/Place the recently used app to the head of the list.
        list.remove(appname);
        // remove(Object) drops only the first match, and if the name was absent the list grows to
        // four and the oldest entry is not written. Stored [X,Y,Z] and using Y gives [Y,X,Z];
        // using W gives [W,X,Y].
        list.add( 0, appname );

        SharedPreferences.Editor editor = pref.edit();
        editor.putString( "lastApp1", list.get(0) );
        editor.putString( "lastApp2", list.get(1) );
        editor.putString( "lastApp3", list.get(2) );
        // commit writes synchronously before it returns.
        editor.commit();
    }
    
    
    /**
     * Finds the first item whose "package/class" equals appname, moves it to index 0 and sets
     * isMovedToTop; a name with no match leaves the list unchanged.
     */
    private static void moveToTop( List<ListItem> list, String appname ) {
        if( appname == null || "".equals( appname )) {
            return;
        }
        
        for( int i = 0; i < list.size(); i++ ) {
            ListItem item = list.get(i);
            if( item.packageName == null || item.className == null ) {
                continue;
            }
            
            String componentName = item.packageName + "/" + item.className;
            if( appname.equals( componentName ) ) {
                // Returning right after the move stops the loop from going on with shifted
                // indices.
                list.remove( i );
                item.isMovedToTop = true;
                list.add( 0, item );
                return;
            }
        }
    }
}
