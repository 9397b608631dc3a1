/*
 * Runs image-shrinking jobs in a started Android service and reports their progress to client
 * handlers through Messengers. Clients build intents with the static create methods, and
 * onStartCommand dispatches on the command extra to start a job, attach or detach an observer for
 * an existing job id, or remove a job. Jobs live in the static sMap keyed by an id from newJobId,
 * and reads and writes of it synchronize on the map because results arrive through ImageShrinker's
 * listener. Each result updates the job's ShrinkResult and is forwarded to the currently
 * registered messenger; the service stops itself once a cleanup leaves no jobs.
 */
package com.gmail.anolivetree.shrinker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.gmail.anolivetree.lib.ShrinkResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class ShrinkService extends Service {
	public static final String TAG = "";
	
	private static final int CMD_START_SHRINK = 1;        // start shrinking job. 
	private static final int CMD_REGISTER_OBSERVER = 3;   // register observer. resume.
	private static final int CMD_CLEANUP = 4;             // request cleanup.
	
	// messages sent from this service.
    public static final int MSG_EVENT_JOBID = 1;
    /**
     * Values of Message.what that clients receive from this service.
     */
    public static final int MSG_EVENT_PROGRESS = 2;
    public static final int MSG_EVENT_NO_SUCH_JOB = 3;

	 
	
	private static final String EXTRA_URILIST = "com.gmail.anolivetree.imageshrink.urilist";
	private static final String EXTRA_SHRINKOPTION = "com.gmail.anolivetree.imageshrink.shrinkoption";
	private static final String EXTRA_MESSENGER = "com.gmail.anolivetree.imageshrink.messenger";
	private static final String EXTRA_CMD = "com.gmail.anolivetree.imageshrink.cmd";
	private static final String EXTRA_JOB_ID = "com.gmail.anolivetree.imageshrink.jobid";
	
	/**
	 * Per-job state: the running totals, the messenger that receives updates (replaced or cleared
	 * by CMD_REGISTER_OBSERVER), and the shrinker, which stays null until ImageShrinker.shrink
	 * returns and again after cleanup.
	 */
	static class State {
		public State(ArrayList<Uri> uris, Messenger messenger) {
			this.result = new ShrinkResult(uris);
			this.messenger = messenger;
			this.shrinker = null;
		}
		private ShrinkResult result;
		private Messenger messenger;
		private ImageShrinker shrinker;
	}
		
	/**
	 * Static, so it is shared by all instances of the class in the process; a key maps to null
	 * between newJobId reserving it and CMD_START_SHRINK storing the State.
	 */
	private static HashMap<Long, State> sMap = new HashMap<Long, State>();

	/**
	 * The handler is wrapped in a Messenger so the service can post job id and progress messages
	 * back to it; the uri list and option travel as intent extras.
	 */
	public static Intent createStartIntent(Context ctx, ArrayList<Uri> uris, ShrinkOption option, Handler handler) {
		Messenger messenger = new Messenger(handler);
		Intent intent = new Intent(ctx, ShrinkService.class);
		intent.putExtra(EXTRA_CMD, CMD_START_SHRINK);
		intent.putExtra(EXTRA_URILIST, uris);
		intent.putExtra(EXTRA_SHRINKOPTION, option);
		intent.putExtra(EXTRA_MESSENGER, messenger);
		return intent;
	}
	
	/**
	 * Lets a client resume watching a running job with a new handler; passing null detaches the
	 * current observer without affecting the job.
	 */
	public static Intent createRegisterObserverIntent(Context ctx, long jobId, Handler handler /* nullable */) {
		Messenger messenger;
		if(handler != null)
			messenger = new Messenger(handler);
		else
			messenger = null; // this will cause clearing the old messenger.
		Intent intent = new Intent(ctx, ShrinkService.class);
		intent.putExtra(EXTRA_CMD, CMD_REGISTER_OBSERVER);
		intent.putExtra(EXTRA_MESSENGER, messenger);
		intent.putExtra(EXTRA_JOB_ID, jobId);
		return intent;
	}

	public static Intent createCleanupIntent(Context ctx, long jobId) {
		Intent intent = new Intent(ctx, ShrinkService.class);
		intent.putExtra(EXTRA_CMD, CMD_CLEANUP);
		intent.putExtra(EXTRA_JOB_ID, jobId);
		return intent;
	}
	
	@Override
	public void onCreate() {
		Log.i(TAG, "service onCreate");
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "service onDestroy");
	}
	
    /**
     * Delegates with a start id of 0, passing its second argument as flags, so both entry points
     * share one dispatch.
     */
    @Override
    public void onStart(Intent intent, int flags) {
    	onStartCommand(intent, flags, 0);
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		
		// A missing command gives -1, which matches no case and just returns START_NOT_STICKY.
		final int cmd = intent.getIntExtra(EXTRA_CMD, -1);
		
		switch(cmd) {
			case CMD_START_SHRINK:
			{
				// newJobId has already reserved this id in sMap with a null value, so the
				// containsKey check below expects it to be present.
				final long jobId = newJobId();

				if(!sMap.containsKey(jobId)) {
					Log.i(TAG, "?? job id is not registered");
				}
				
				@SuppressWarnings("unchecked")
				final ArrayList<Uri> uris = intent.getParcelableArrayListExtra(EXTRA_URILIST);
				final ShrinkOption shrinkOption = (ShrinkOption)intent.getSerializableExtra(EXTRA_SHRINKOPTION);
				final Messenger messenger = intent.getParcelableExtra(EXTRA_MESSENGER);
				final State state = new State(uris, messenger);
				synchronized(sMap) {
					sMap.put(jobId, state);
				}
				
				// The client gets the id first, then a progress message with index 0, null uris
				// and the still-empty result, before any image is processed.
				deliverJobId(state.messenger, jobId);
				deliverProgress(state.messenger ,0, null, null, false, state.result);

				// The listener captures only jobId, so each result looks the job up again and is
				// dropped if a cleanup has already removed it.
				state.shrinker = ImageShrinker.shrink(getContentResolver(), this, uris, shrinkOption, new ImageShrinker.ImageShrinkerListener() {
					@Override
					public void onShrinkResult(int index, Uri oldUri, Uri newUri,
							boolean isJpeg, long shrinkedByteSize) {
						handleShrinkResult(jobId, index, oldUri, newUri, isJpeg, shrinkedByteSize);
					}
				});
				 
				break;
			}
			case CMD_REGISTER_OBSERVER:
			{
				// A missing id extra gives -1, which is looked up like any other id.
				long jobId = intent.getLongExtra(EXTRA_JOB_ID, -1);
				Messenger messenger = intent.getParcelableExtra(EXTRA_MESSENGER);
				Log.d(TAG, "register observer. messenger=" + messenger + " jobId=" + jobId);
				synchronized(sMap) {
					State state = sMap.get(jobId);
					if(state == null) {
						Log.d(TAG, "no such job found as " + jobId);
						// The reply goes to the messenger just supplied, since there is no job to
						// attach it to; a null messenger means nothing is sent.
						deliverNoSuchJob(messenger);
						break;
					}
					
					// Replaces or, when null, clears the previous observer, then resends the
					// current totals so the new observer catches up.
					state.messenger = messenger;
					deliverProgress(state.messenger ,0, null, null, false, state.result);
				}

				break;
			}
			case CMD_CLEANUP:
			{
				long jobId = intent.getLongExtra(EXTRA_JOB_ID, -1);
				Log.d(TAG, "cleanup. jobId=" + jobId);
				synchronized(sMap) {
					// Removing the job first means any later shrink result for it finds no state
					// and is ignored.
					State state = sMap.remove(jobId);
					if(state == null) {
						Log.d(TAG, "no job found");
					}
					else {
						if(state.shrinker != null) {
							state.shrinker.cleanup();
							state.shrinker = null;
							Log.d(TAG, "shrinker still exist. cleanup");
						}
					}
					
				}
				
				int nJob = sMap.size();
				Log.d(TAG, "#jobs is " + nJob);
				// Reserved ids without a State still count toward the size, so the service keeps
				// running while they exist.
				if(nJob == 0) {
					Log.d(TAG, "stop the service");
					stopSelf();
				}
				break;
			}
		}
		// After the process is killed, the system won't restart this service with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/**
	 * Puts the current time in milliseconds into the upper 32 bits and adds a signed random int,
	 * adding another each retry until the key is unused; e.g. time 1000 gives 4294967296000, and a
	 * random -5 makes 4294967295995, borrowing from the upper bits. The key is reserved with null
	 * while the lock is still held, so a concurrent call can't return the same one.
	 */
	private long newJobId() {
		long newKey = System.currentTimeMillis() << 32;
		synchronized(sMap) {
			do {
				Random rand = new Random();
				newKey += rand.nextInt();
			} while(sMap.containsKey(newKey));
			sMap.put(newKey, null);
		}
		return newKey;
	}
	
	/**
	 * A non-null newUri replaces the uri at index and counts as a success plus one jpeg or png; a
	 * null one counts as a failure; shrinkedByteSize is added either way.
	 */
	private void handleShrinkResult(final long jobId, final int index, final Uri oldUri, final Uri newUri, final boolean isJpeg, final long shrinkedByteSize) {
		synchronized(sMap) {
			State state = sMap.get(jobId);
			if(state == null) {
				Log.d(TAG, "handleShrinkResult: no job found. cancelled by client? jobId=" + jobId);
				return;
			}
			
			if(newUri != null) {
				state.result.uris.set(index, newUri);
				if(isJpeg) {
					state.result.numJpeg++; 
				}
				else {
					state.result.numPng++;
				}
				state.result.success++;
			}
			else {
				state.result.fail++;
			}
			
			state.result.totalBytes += shrinkedByteSize;
	
			Log.d(TAG, String.format("success=%d(jpg=%d png=%d) fail=%d ", state.result.success, state.result.numJpeg, state.result.numPng, state.result.fail));

			// When success plus fail equals the uri count, e.g. 3 + 1 for 4 images, every image
			// has reported and the shrinker is released, so a later CMD_CLEANUP finds it null.
			if(state.result.success + state.result.fail == state.result.uris.size()) {
				if(state.shrinker == null) {
					Log.d(TAG, "shrinker is alread null??");
				}
				else {
					Log.d(TAG, "cleanup shrinker");
					state.shrinker.cleanup();
					state.shrinker = null;
				}
			}

			// Sent to whichever observer is registered at this moment, which may be none.
			deliverProgress(state.messenger, index, oldUri, newUri, isJpeg, state.result);
		}

	}
	
	/**
	 * Returns false only when send throws RemoteException; a null messenger sends nothing and
	 * returns true.
	 */
	private boolean deliverJobId(Messenger messenger, long jobId) {
        boolean success = true;
        
        if (messenger != null) {
            Message msg = Message.obtain();
            msg.what = MSG_EVENT_JOBID;
            Bundle bundle = new Bundle(); 
            bundle.putLong("jobId", jobId);
            msg.setData(bundle);
            
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                success = false;
            }
        }
        
        return success;		
	}
	
    /**
     * The whole ShrinkResult goes in the bundle as a parcelable, so each message carries the full
     * totals alongside this image's uris.
     */
    private boolean deliverProgress(Messenger messenger, int index, Uri oldUri, Uri newUri, boolean isJpeg, ShrinkResult result) {
        boolean success = true;
        
        if (messenger != null) {
            Message msg = Message.obtain();
            msg.what = MSG_EVENT_PROGRESS;
            Bundle bundle = new Bundle(); 
            bundle.putParcelable("oldUri", oldUri);
            bundle.putParcelable("newUri", newUri);
            bundle.putBoolean("isJpeg", isJpeg);
            bundle.putParcelable("result", result);
            msg.setData(bundle);
            
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                success = false;
            }
        }
        
        return success;
    }
	
	/**
	 * Sends a bare message with no data, with the same return rule as deliverJobId.
	 */
	private boolean deliverNoSuchJob(Messenger messenger) {
        boolean success = true;
        
        if (messenger != null) {
            Message msg = Message.obtain();
            msg.what = MSG_EVENT_NO_SUCH_JOB;
            
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                success = false;
            }
        }
        
        return success;		
	}

}
