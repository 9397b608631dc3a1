/*
 * Stands in for an image picker. It relaunches the incoming request at a gallery app, passes the
 * picked image or images to the shrink activity held in shrinkClass, and returns the shrunk result
 * to the caller. Two requests run in order, gallery first and shrink second, and both are answered
 * in onActivityResult. Every onActivityResult path except the hand-off to the shrink step finishes
 * the activity and clears IMLog.
 */
package com.gmail.anolivetree.imageshrinklite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.gmail.anolivetree.lib.IMLog;
import com.gmail.anolivetree.lib.IntentUtil;
import com.gmail.anolivetree.lib.PrefAppLaunch;
import com.gmail.anolivetree.lib.PrefManager;

import java.util.ArrayList;
import java.util.Set;

public class AttachBaseActivity extends Activity {
	final static boolean sVerbose = true;

	final static int REQUEST_GET_IMAGE_FROM_GALLERY = 100;
	final static int REQUEST_SHRINK_IMAGE = 101;
	
	/**
	 * Subclasses must assign this before calling this onCreate, because
	 * extractChosenDataFromGallery builds the shrink intent from it.
	 */
	protected Class<?> shrinkClass;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IMLog.add("AttachBaseActivity.onCreate");
        IMLog.add("called from " + (getCallingPackage()!=null ? getCallingPackage() : "(null)"));
        Log.i("IS", "Attach onCreate");
        
        // Only a fresh start launches the picker; after recreation the earlier request is still
        // pending, so only the blank layout is restored.
        if( savedInstanceState == null ) {
            // Requests carrying a crop extra are refused with a toast and finished with no result
            // set.
            if( getIntent().hasExtra("crop")) {
            	Toast toast = Toast.makeText(this, R.string.cropping_not_supported, Toast.LENGTH_LONG);
            	toast.show();
            	finish();
            } else {
            	setContentView(R.layout.blank);
                showGalleryAppList();
                Log.i("IS", "showGalleryAppList called");
            }
        } else {
    		Log.i("IS", "savedInstanceState is not null.");
        	setContentView(R.layout.blank);
        }
	}
	
	private void showGalleryAppList() {
		Intent orgIntent = getIntent();
		dumpIntent(orgIntent, "org intent");
		Intent intent = new Intent();
    	intent.setAction(orgIntent.getAction());
    	// Only the action and either the data URI or the MIME type are copied, so the incoming
    	// extras, such as the crop flag, do not reach the gallery.
    	if( orgIntent.getData() != null ) {
    		intent.setData(orgIntent.getData());
    	} else {
    		intent.setType(orgIntent.getType());
    	}
    	dumpIntent(intent, "new intent");
		
		IMLog.add("showGalleryAppList(): intent=" + intent.toURI() );
		PrefManager pref = new PrefManager(this);
		PrefAppLaunch app = pref.getAppImagechooser();
		// The saved chooser app is launched directly only when IntentUtil counts exactly one
		// launchable activity for it; otherwise the system chooser is shown.
		if( app!=null && IntentUtil.numLaunchableActivities(this, intent, app.getComponentName()) == 1 ) {
			intent.setComponent(app.getComponentName());
			startActivityForResult(intent, REQUEST_GET_IMAGE_FROM_GALLERY);
		} else {
			intent.setComponent(null);
			Intent chooserIntent = Intent.createChooser(intent, getString(R.string.attach_select_app));
			dumpIntent(chooserIntent, "chooserIntent");
			startActivityForResult(chooserIntent, REQUEST_GET_IMAGE_FROM_GALLERY);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IMLog.add("AttachBaseActivity.onActivityResult()");
		IMLog.add(String.format("  req=%d result=%d", requestCode, resultCode));
		Log.i("IS", String.format("req=%d result=%d", requestCode, resultCode));
		dumpIntent(data, "onActivityResult");
		
		switch(requestCode) {
		case REQUEST_GET_IMAGE_FROM_GALLERY:
			// On success the shrink step starts and the method returns early, so this activity
			// stays open for that result.
			if( resultCode == RESULT_OK) {
				Intent intent = extractChosenDataFromGallery(data);
				if( intent != null ) {
					startActivityForResult(intent, REQUEST_SHRINK_IMAGE);
					return;
				}
			}
			break;
		case REQUEST_SHRINK_IMAGE:
			// Only a successful shrink sets a result; any other outcome leaves the caller with the
			// default cancelled result.
			if( resultCode == RESULT_OK ) {
				Intent returnIntent = adjustReturnIntent(data);
				IMLog.add("  shrunk. return.");
				setResult(RESULT_OK, returnIntent);
			}
			break;
		}
		finish();
		IMLog.clear();
	}
	
	/**
	 * Returns the shrink intent with the picked item in EXTRA_STREAM, or null after a toast when
	 * the gallery reply has nothing usable.
	 */
	private Intent extractChosenDataFromGallery(Intent data) {
		Intent intent = null;
		if( data == null ) {
			Toast.makeText(AttachBaseActivity.this, "data is empty", Toast.LENGTH_SHORT).show();
		} else {
			intent = new Intent(AttachBaseActivity.this, shrinkClass);
			intent.setAction(ImageShrinkBaseActivity.ACTION_SHRINK_AND_RETURN);
			
			// HTC did not use standard ACTION_GET_CONTENT Intent
		 	String intentAction = this.getIntent().getAction();
		 	if( "com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS".equals(intentAction) ) {
		 		if( data.getData()==null ) {
		 			Toast.makeText(AttachBaseActivity.this, "getData() is empty", Toast.LENGTH_SHORT).show();
		 			intent = null;
		 		} else {
			 		Uri uri = data.getData();
			 		intent.putExtra(Intent.EXTRA_STREAM, uri);
		 		}
		 	} else if( "com.htc.HTCAlbum.action.MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS".equals(intentAction) ) {
		 		// This action replies with a list of URIs in EXTRA_STREAM rather than a single
		 		// data URI.
		 		ArrayList<Uri> uri = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		 		if( uri == null ) {
		 			Toast.makeText(AttachBaseActivity.this, "array is empty", Toast.LENGTH_SHORT).show();
		 			intent = null;	
		 		} else {
		 			intent.putExtra(Intent.EXTRA_STREAM, uri);
		 		}
		 	} else {
		 		if( data.getData()==null ) {
		 			Toast.makeText(AttachBaseActivity.this, "getData() is empty", Toast.LENGTH_SHORT).show();
		 			intent = null;
		 		} else {
			 		Uri uri = data.getData();
			 		intent.putExtra(Intent.EXTRA_STREAM, uri);
		 		}
		 	} 
		}
		
		return intent;
	}
	
	private Intent adjustReturnIntent(Intent data) {
		Intent intent = null;
		
		// HTC did not use standard ACTION_GET_CONTENT Intent. As in extractChosenDataFromGallery,
		// this branches on this activity's own incoming action: the shrink result carries none.
		
	 	String intentAction = getIntent().getAction();
	 	if( "com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS".equals(intentAction) ) {
	 		data.removeExtra(Intent.EXTRA_STREAM);
	 	} else if( "com.htc.HTCAlbum.action.MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS".equals(intentAction) ) {
	 		intent = new Intent();
	 		intent.setType("image/*");
	 		intent.putExtra(Intent.EXTRA_STREAM, data.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	 	} else {
	 		data.removeExtra(Intent.EXTRA_STREAM);
	 	}
	 	
	 	if( intent == null )
	 		intent = data;
	 	return intent;
	}
	
	private void dumpIntent(Intent data, String name) {
		// sVerbose is a compile-time true, so every call logs the intent and each of its extra
		// keys.
		if( sVerbose ) {
			Log.i("IS", "intent: " + name);
			if( data == null ) {
				Log.i("IS", "intent=(null)");
			} else {
				Log.i("IS", data.toString());
				Log.i("IS", data.toURI());
				if( data.getExtras() != null ) {
					Set<String> keys = data.getExtras().keySet();
					for(String key: keys) {
						Log.i("IS", "key:" + key);
					}
				}
			}
		}
	}
}
