/*
 * Lists share receivers by querying ACTION_SEND_MULTIPLE when more than one item is shared and
 * ACTION_SEND otherwise, tagging each receiver with the matching type code. It also builds the
 * explicit intent that launches a chosen receiver with the URIs attached.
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

public class ShareIntent15 {
	public static List<ListItem> getAppsList(String mimetype, int number, PackageManager pm )
	{
		Intent intent = new Intent();
		intent.setType( mimetype );

		ArrayList<ListItem> result = new ArrayList<ListItem>(20);
		// A number of 1, 0 or a negative value takes the single-item branch.
		if( number > 1 ) {
			intent.setAction( android.content.Intent.ACTION_SEND_MULTIPLE );
			intent.setComponent(null);
			List<ResolveInfo> list = pm.queryIntentActivities( intent, 0 );
			if( list != null ) {
				for( ResolveInfo ri : list ) {
					result.add( new ListItem( pm, ri, null, 2 ) );
				}
			}
		}
		else {

			intent.setAction( android.content.Intent.ACTION_SEND );
			intent.setComponent(null);
			List<ResolveInfo> list = pm.queryIntentActivities( intent, 0 );
			if( list != null ) {
				for( ResolveInfo ri : list ) {
					result.add( new ListItem( pm, ri, null, 1 ));
				}
			}
		}

		// Case-sensitive sort on the label text, the same as the other lists.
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
		// setClassName makes the intent explicit, so only the chosen activity receives it.
		final Intent intent = new Intent();
		intent.setComponent(null);
		intent.setClassName( item.packageName, item.className );
		intent.setType( mimeType );

		// 2: SEND_MULTIPLE, 3: SEND_MSG, 4: SEND with file paths, otherwise SEND.
		switch( item.mIntentType ) {
		// Code 1 and any code without its own case land here and send only the first URI, so uris
		// must not be empty.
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

		case 4:
			// Each content URI is resolved to the file path in its DATA column, and the paths
			// travel in a "multiple_files" extra instead of EXTRA_STREAM.
			ArrayList<String> multipleStringUris = new ArrayList<String>( uris.size() );
			for( Uri uri : uris ) {
				Cursor cur = cr.query(uri, null, null, null, null);
				// moveToFirst puts the cursor on the single row an item URI returns.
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
