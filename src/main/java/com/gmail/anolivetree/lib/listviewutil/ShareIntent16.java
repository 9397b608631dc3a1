/*
 * Has the same listing and launch roles as ShareIntent15, plus receivers found by
 * package-restricted queries. When several items are shared and the named mail package is not
 * among the SEND_MULTIPLE results, its first plain SEND activity is added with code 4. When one
 * item is shared and the messaging package is missing, its activities for two SEND_MSG actions are
 * added with codes 3 and 5.
 */
package com.gmail.anolivetree.lib.listviewutil;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShareIntent16 {
	public static List<ListItem> getAppsList(String mimetype, int number, PackageManager pm )
	{
		Intent intent = new Intent();
		intent.setType( mimetype );

		ArrayList<ListItem> result = new ArrayList<ListItem>(20);
		if( number > 1 ) {

			/*
			 * If HTC mail is not among the SEND_MULTIPLE receivers,
			 * add it through its SEND receiver.
			 */
			boolean hasHTCMail = false;

			intent.setAction( android.content.Intent.ACTION_SEND_MULTIPLE );
			intent.setComponent(null);
			// setPackage(null) clears the package restriction so the query spans all installed
			// apps; the same Intent object is reused for the later queries.
			intent.setPackage( null );
			List<ResolveInfo> list = pm.queryIntentActivities( intent, 0 );
			if( list != null ) {
				for( ResolveInfo ri : list ) {
					result.add( new ListItem( pm, ri, null, 2 ) );

					if( ri.activityInfo.packageName.equals( "com.htc.android.mail" )) {
						hasHTCMail = true;
					}
				}
			}

			if( !hasHTCMail ) {
				// Only the first SEND match is kept, and code 4 makes the launch pass file paths
				// instead of stream URIs.
				intent.setAction( android.content.Intent.ACTION_SEND );	// Caution !! SEND
				intent.setComponent(null);
				// Limiting the query to one package returns only that package's activities.
				intent.setPackage( "com.htc.android.mail" );
				list = pm.queryIntentActivities( intent, 0 );
				if( list != null && list.size() > 0 ) {
					result.add( new ListItem( pm, list.get(0), null, 4 ) );
				}
			}
		}
		else {

			boolean hasMMS = false;

			intent.setAction( android.content.Intent.ACTION_SEND );
			intent.setComponent(null);
			intent.setPackage( null );
			List<ResolveInfo> list = pm.queryIntentActivities( intent, 0 );
			if( list != null ) {
				for( ResolveInfo ri : list ) {
					result.add( new ListItem( pm, ri, null, 1 ));
					if( ri.activityInfo.packageName.equals( "com.android.mms" )) {
						hasMMS = true;
					}
				}
			}

			// Add mms if it is not there.
			if( !hasMMS ) {
				// Both SEND_MSG queries are limited to the messaging package, so nothing is added
				// if it has no matching activity.
				intent.setAction( "android.intent.action.SEND_MSG" );
				intent.setComponent(null);
				intent.setPackage( "com.android.mms" );
				list = pm.queryIntentActivities( intent, 0 );
				if( list != null ) {
					for( ResolveInfo ri : list ) {
						result.add( new ListItem( pm, ri, null, 3 ));
					}
				}

				// The intent keeps the mimetype and package set earlier, so only the action
				// changes.
				intent.setAction( "com.htc.intent.action.SEND_MSG" );
				intent.setComponent(null);
				intent.setPackage( "com.android.mms" );
				list = pm.queryIntentActivities( intent, 0 );
				if( list != null ) {
					for( ResolveInfo ri : list ) {
						result.add( new ListItem( pm, ri, null, 5 ));
					}
				}
			}
		}

		// The added entries are sorted in with the rest rather than staying at the end.
		Collections.sort( result, new Comparator<ListItem>() {
			public int compare(ListItem object1, ListItem object2) {
				return object1.label.toString().compareTo( object2.label.toString());
			}
		});

		return result;        
	}

	public static Intent getIntentToLaunch(final ListItem item, final ContentResolver cr, 
			final String mimeType, final ArrayList<Uri> uris )
	{
		final Intent intent = new Intent();
		intent.setComponent(null);
		intent.setPackage( null );
		// The intent is explicit, so only the chosen activity gets it, whatever action follows.
		intent.setClassName( item.packageName, item.className );
		intent.setType( mimeType );

		// 2: SEND_MULTIPLE, 3: SEND_MSG, 4: SEND with file paths, 5: HTC SEND_MSG, otherwise SEND.
		switch( item.mIntentType ) {
		// Code 1 and unknown codes send only the first URI; an empty uris list throws
		// IndexOutOfBoundsException.
		default:
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			break;

		case 3: {
			intent.setAction("android.intent.action.SEND_MSG");
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			break; }

		case 2:
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			intent.putExtra(Intent.EXTRA_STREAM, uris);
			break;

		// Code 5 items come only from the alternate SEND_MSG query, so the launch reuses that
		// action.
		case 5: {
			intent.setAction("com.htc.intent.action.SEND_MSG");
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			break; }

		case 4:
			// For code 4 each URI is queried for its DATA file path, and the list of paths goes in
			// a "multiple_files" extra.
			ArrayList<String> multipleStringUris = new ArrayList<String>( uris.size() );
			for( Uri uri : uris ) {
				Cursor cur = cr.query(uri, null, null, null, null);
				cur.moveToFirst();
				int index = cur.getColumnIndex(MediaStore.Images.Media.DATA);
				String fileName = cur.getString(index);
				multipleStringUris.add(fileName);
				cur.close();
			}
			intent.setAction(android.content.Intent.ACTION_SEND);
			intent.putExtra("multiple_files", multipleStringUris);
			break;
		}

		return intent; 
	}
}
