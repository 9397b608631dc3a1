/*
 * Lists the activities that can return an image for a GET_CONTENT request, drops two fixed package
 * names, and returns the rest sorted by label.
 */
package com.gmail.anolivetree.lib.listviewutil;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageChooseIntent {
    public static final String PREF = "pref";

    public static List<ListItem> getAppsList(PackageManager pm )
    {
        Intent intent = new Intent();
        ArrayList<ListItem> result = new ArrayList<ListItem>(20);

        intent.setAction( Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType( "image/*" );
        // With flags 0 the query matches only on the action, category and type set above; a null
        // result is handled like an empty one and gives an empty list.
        List<ResolveInfo> list = pm.queryIntentActivities( intent, 0 );
        if( list != null ) {
            for( ResolveInfo ri : list ) {
                ListItem item = new ListItem( pm, ri, null, 1 );
                // Leave out this app itself.
                if( item.packageName.equals( "com.gmail.anolivetree" ) 
                    || item.packageName.equals( "com.gmail.anolivetree.imageshrinklite" )) {
                    continue;
                }
                result.add( item );
            }
        }

        // Labels are compared with String.compareTo, so the order is case-sensitive: "Zoom" sorts
        // before "album" because uppercase letters have lower char values.
        Collections.sort( result, new Comparator<ListItem>() {
            public int compare(ListItem object1, ListItem object2) {
                return object1.label.toString().compareTo( object2.label.toString());
            }
        });
        return result;
    }
}
