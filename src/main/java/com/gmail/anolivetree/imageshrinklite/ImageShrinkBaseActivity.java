/*
 * Runs an image-shrinking screen as a small state machine. Opened from the launcher, it only shows
 * the easy and advanced settings views. Opened with images in EXTRA_STREAM, it builds a
 * ShrinkOption from preferences and asks for a size and options through dialogs when needed. It
 * may then start deleting old shrunk images, hands the URIs to ShrinkService, and follows its
 * progress through a Handler. The dialogs, the handler and doNextJob share state, jobId,
 * mShrinkOption, mIsSizeSet, mChangeOptionNow and mShrinkResult, which are saved across
 * recreation, and doNextJob reads them to pick the next step.
 */
package com.gmail.anolivetree.imageshrinklite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.gmail.anolivetree.lib.DeleteOldImagesTask;
import com.gmail.anolivetree.lib.IMLog;
import com.gmail.anolivetree.lib.IntentUtil;
import com.gmail.anolivetree.lib.MyUncaughtExceptionHandler;
import com.gmail.anolivetree.lib.OutputDirManager;
import com.gmail.anolivetree.lib.PrefAppLaunch;
import com.gmail.anolivetree.lib.PrefManager;
import com.gmail.anolivetree.lib.ShrinkResult;
import com.gmail.anolivetree.lib.SizeManager;
import com.gmail.anolivetree.lib.listviewutil.ActivityAdapter;
import com.gmail.anolivetree.lib.listviewutil.ListItem;
import com.gmail.anolivetree.lib.listviewutil.ShareIntent;
import com.gmail.anolivetree.shrinker.ShrinkOption;
import com.gmail.anolivetree.shrinker.ShrinkService;
import com.gmail.anolivetree.ui.AdvancedSettingView;
import com.gmail.anolivetree.ui.EasySettingView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageShrinkBaseActivity extends Activity {

    /**
     * getLaunchType compares the intent action with this value, and any other action on an intent
     * with extras counts as shrink-and-send.
     */
    public static final String ACTION_SHRINK_AND_RETURN = "shrink_and_return"; //将缩小的图片返回给调用方

    /**
     * These ids go to showDialog and are dispatched in onCreateDialog, which builds the matching
     * dialog.
     */
    public static final int DIALOG_DELETE_SHRUNK_IMAGES_ID = 1; //删除旧缩放图片的对话框
    public static final int DIALOG_CHOOSE_APP_ID = 2; //选择用哪个App发送缩小图片的对话框
    public static final int DIALOG_CHOOSE_SIZE_ID = 3; //选择缩小的尺寸
    public static final int DIALOG_CHOOSE_OPTIONS_ID = 4; //选择缩小的设置，缩放质量，文件名等  saveoptionwindow.xml
    public static final int DIALOG_CHANGE_CUSTOM_SIZE = 5; //设置自定义大小的对话框 customsize.xml
    public static final int DIALOG_ABOUT = 6;

    /**
     * The edition value is also the row index into dayIdx2Secs: row 0 for paid, row 1 for free.
     */
    public static final int EDITION_PAID = 0;
    public static final int EDITION_FREE = 1;
    /**
     * Values of state read by doNextJob. ASKING_OPTION falls through into SHRINKING once size and
     * options are settled, and onShrinkDone moves to ASKING_APP when the result is to be sent
     * rather than returned.
     */
    static final int STATE_ASKING_OPTION = 1;
    static final int STATE_SHRINKING = 3;
    static final int STATE_ASKING_APP = 4;
    /**
     * Deletion age in seconds, indexed first by edition and then by the saved day index, where -1
     * means no deletion. For example, paid with index 2 gives 2*24*60*60 = 172800 s. Every free
     * entry is -1, so the free edition never deletes before shrinking.
     */
    public static final int[][] dayIdx2Secs = {{-1,24*60*60, 2*24*60*60,3*24*60*60,7*24*60*60}, {-1,-1,-1,-1,-1}};
    /**
     * JPEG quality by index, used by initState (saved preference index) and by the options dialog
     * (spinner position), so index 2 maps to 95 in both.
     */
    public static final int[] qualityIdx2Quality = {75,85,95, 100};

    /**
     * Starts at ASKING_OPTION and is overwritten by initState or restoreState before doNextJob
     * first reads it.
     */
    private int state = STATE_ASKING_OPTION;
    private ShrinkOption mShrinkOption;
    /**
     * Set when shrinking completes or when the untouched size entry is picked. createAppDialog
     * reads its uris and its JPEG/PNG counts.
     */
    private ShrinkResult mShrinkResult = null;
    /**
     * The size is known only when this is true, and while it is false doNextJob shows the size
     * dialog before anything else.
     */
    private boolean mIsSizeSet;  // 是否设置了尺寸
    private boolean mChangeOptionNow; //是否修改选项
    /**
     * Zero means no service job is known. doNextJob starts a new job when it is zero and otherwise
     * re-attaches to the running one.
     */
    private long jobId = 0;


    /**
     * Shared by the shrinking progress and the delete-confirm flow. The handler updates it, so it
     * must exist before progress events arrive.
     */
    private ProgressDialog mProgressDialog = null;
    private ActivityAdapter mAdapter;
    private PrefManager mPref;
    /**
     * Size lists used by initState (advanced) and by createSizeDialog. The advanced list includes
     * the saved custom width and height.
     */
    private SizeManager mSizeListRuntimeAdvanced;
    private SizeManager mSizeListRuntimeEasy;
    /**
     * Kept so the size item click handler can look up the ChangeSaveOption checkbox placed in the
     * custom title in advanced mode.
     */
    private AlertDialog mSizeDialog;


    private ToggleButton mViewButtonEasy;
    private ToggleButton mViewButtonAdvanced;
    private ViewFlipper mViewFlipper;


    /**
     * Receives ShrinkService events on the main thread. Job-id and progress events are acted on
     * only while state is SHRINKING, so stray events after completion or from an old job are
     * dropped.
     */
    private Handler mShrinkEventHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Log.i("IS", "handleMessage. Got event from shrink service.");
            Bundle bundle;
            switch (msg.what) {
            case ShrinkService.MSG_EVENT_JOBID:
                Log.i("IS", "EVENT_JOBID jobid=" + jobId);
                if (!(state == STATE_SHRINKING)) {
                    Log.i("IS", "current state is not shrinking but " + state + ". ignore the event");
                    return;
                }
                // A second job id simply replaces the first, and only the latest id is used for
                // cleanup and re-registration.
                if (jobId != 0) {
                    Log.i("IS", "jobId is already set?? overwrite " + jobId + " with a new one");
                }
                bundle = msg.getData();
                // A missing key yields 0, which doNextJob treats as no running job.
                jobId = bundle.getLong("jobId", 0);
                break;
            case ShrinkService.MSG_EVENT_PROGRESS:
                Log.i("IS", "EVENT PROGRESS");
                if (!(state == STATE_SHRINKING)) {
                    Log.i("IS", "current state is not shrinking but " + state + ". ignore the event");
                    return;
                }
                bundle = msg.getData();
                ShrinkResult result = bundle.getParcelable("result");
                // Each progress event carries the whole result so far. With 3 URIs, success=2 and
                // fail=1 give progress 3, which fills the bar and completes the job.
                int progress = result.success + result.fail;
                Log.i("IS", String.format("%d/%d success=%d fail=%d . ", progress, result.uris.size(), result.success, result.fail));
                mProgressDialog.setProgress(progress);
                // Completion is detected here and not by a separate message, so onShrinkDone runs
                // once, when the processed count reaches the URI count.
                if( progress == result.uris.size()) {
                    onShrinkDone(result);
                }
                break;
            case ShrinkService.MSG_EVENT_NO_SUCH_JOB:
                // The service no longer knows the saved jobId, so nothing can be resumed and the
                // activity closes.
                Log.i("IS", "EVENT_NO_SUCH_JOB service killed? exit.");
                finish();
                break;
            default:
                Log.i("IS", "unknown event??? what=" + msg.what);
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before anything else so that failures during the rest of onCreate also reach
        // the handler.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(getApplicationContext()));

        IMLog.add("ImageShrinkBaseActivity.onCreate");
        IMLog.add("  called from " + (getCallingPackage() != null ? getCallingPackage() : "(null)"));
        IMLog.add("  savedInstanceState=" + (savedInstanceState != null ? "not null" : "null"));
        IMLog.add("  passedIntent=" + getIntent().toString());

        mPref = new PrefManager(this);

        // The paid flag and the saved custom size go into the advanced list, so the custom entry
        // reflects the current preferences.
        mSizeListRuntimeAdvanced = SizeManager.createRuntimeAdvanced(getResources(), getEdition() == EDITION_PAID, mPref.getCustomWidth(), mPref.getCustomHeight());
        mSizeListRuntimeEasy= SizeManager.createRuntimeEasy(getResources());

        // Chooses between the settings UI and the shrinking flow from the intent alone. Recreated
        // activities take the same branch because getIntent is unchanged.
        switch (getLaunchType(getIntent())) {
        case LAUNCH_TYPE_LAUNCHER:
            IMLog.add("  launched from launcher");
            setContentView(R.layout.main_base);
            setupMainView();
            break;
        case LAUNCH_TYPE_SHRINK_AND_RETURN:
        case LAUNCH_TYPE_SHRINK_AND_SEND:
            IMLog.add("  launched from not launcher");

            ArrayList<Uri> uris = getUrisFromIntent(getIntent());
            // The free edition rejects multi-image intents before any state is set up. A null list
            // passes this check.
            if (getEdition() == EDITION_FREE && uris != null && uris.size() > 1) {
                Toast.makeText(this, R.string.multiple_image_shrinking_is_for_full_ver_only, Toast.LENGTH_LONG).show();
                finish();
                return;
            }


            setContentView(R.layout.blank);
            // A saved bundle means the flow was interrupted, so the earlier state and jobId are
            // resumed instead of reading preferences again.
            if (savedInstanceState != null) {
                restoreState(savedInstanceState);
            } else {
                initState();
            }
            // Enters the state machine. Every later step is driven by dialog callbacks or service
            // events calling doNextJob again.
            doNextJob();
            break;
        default:
            assert (false);
            break;
        }
    }

    /**
     * Wires the two toggle buttons to the flipper and the saved mode. It must run after
     * setContentView(main_base) because it looks up views by id.
     */
    private void setupMainView() {
        mViewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        mViewButtonEasy = (ToggleButton) findViewById(R.id.buttonEasy);
        mViewButtonAdvanced = (ToggleButton) findViewById(R.id.buttonAdvanced);

        boolean isAdvanced = mPref.getIsAdvancedMode();
        // Syncs the flipper and both toggles to the stored mode before the listeners are attached,
        // so this first setChecked does not write the preference.
        updateViewFlipper(isAdvanced);

        // The two buttons act as a pair. Checking Easy stores advanced=false, and the resulting
        // setChecked on the other button fires only when its value actually changes, which ends
        // the loop.
        mViewButtonEasy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // this means isChecked of buttonEasy is changed
                mPref.setIsAdvancedMode(!isChecked);
                updateViewFlipper(!isChecked);
            }
        });

        mViewButtonAdvanced.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // this means isChecked of buttonAdvanced is changed
                mPref.setIsAdvancedMode(isChecked);
                updateViewFlipper(isChecked);
            }
        });

        // Each settings view fills itself from the preferences. The advanced one also gets the
        // paid flag.
        EasySettingView.initView(this, mPref);
        AdvancedSettingView.initView(this, mPref, getEdition() == EDITION_PAID);
    }


    /**
     * Child 0 is the easy page and child 1 the advanced page. The toggles are set in opposite
     * states so exactly one is checked.
     */
    private void updateViewFlipper(boolean isAdvanced) {
        mViewFlipper.setDisplayedChild(isAdvanced ? 1 : 0);
        if (isAdvanced) {
            mViewButtonEasy.setChecked(false);
            mViewButtonAdvanced.setChecked(true);
        } else {
            mViewButtonEasy.setChecked(true);
            mViewButtonAdvanced.setChecked(false);
        }
    }


    public enum LaunchType {
        LAUNCH_TYPE_LAUNCHER,
        LAUNCH_TYPE_SHRINK_AND_SEND,
        LAUNCH_TYPE_SHRINK_AND_RETURN
    }

    /**
     * Intents without extras count as launcher starts. Intents with extras are split by action:
     * ACTION_SHRINK_AND_RETURN returns results, and any other action sends them.
     */
    public static LaunchType getLaunchType(Intent intent) {
        return (intent.getExtras() != null) ?
            (intent.getAction().equals(ACTION_SHRINK_AND_RETURN) ? LaunchType.LAUNCH_TYPE_SHRINK_AND_RETURN : LaunchType.LAUNCH_TYPE_SHRINK_AND_SEND)
                : LaunchType.LAUNCH_TYPE_LAUNCHER;
    }

    /** 初始化 主界面的选项选单 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only on the settings screen. In shrink flows the menu is left empty
        // but true is still returned.
        if (getLaunchType(getIntent()) == LaunchType.LAUNCH_TYPE_LAUNCHER) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.mainmenu, menu);
            // The paid edition drops the item that links to the full version.
            if (getEdition() == EDITION_PAID) {
                menu.removeItem(R.id.fullVersion);
            }
        }
        return true;
    }

    /** 主界面的选项被点击后的处理 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Help items pass the layout to show as the "layout" extra, and unknown items go to the
        // superclass.
        boolean handled;
        switch (item.getItemId()) {
        case R.id.help1:
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("layout", R.layout.help1);
            startActivity(intent);
            handled = true;
            break;
        case R.id.help2:
            intent = new Intent(this, HelpActivity.class);
            intent.putExtra("layout", R.layout.help2);
            startActivity(intent);
            handled = true;
            break;
        case R.id.fullVersion:
            // Opens the store page of the paid edition in whatever app handles ACTION_VIEW for the
            // link.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.imageshrink"));
            startActivity(intent);
            handled = true;
            break;
        case R.id.about:
            showDialog(DIALOG_ABOUT);
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    /** 图片选项初始化 */
    protected void initState() {
        // Builds a fresh option set. In advanced mode every field comes from preferences. In easy
        // mode fixed values are used, only the size is taken from the easy size index, and the
        // options dialog is never requested.
        mShrinkOption = new ShrinkOption();
        if (mPref.getIsAdvancedMode()) {
            // Uses the edition row, so in the free edition this is always -1 whatever day index is
            // saved.
            mShrinkOption.deleteSecs = dayIdx2Secs[getEdition()][mPref.getDayIdx()];
            mShrinkOption.outputPath = OutputDirManager.getInstance(this).getOutputDir();
            mShrinkOption.quality = qualityIdx2Quality[mPref.getQualityIdx()];
            mShrinkOption.keepAllExif = mPref.getKeepAllExif();
            mShrinkOption.keepGps = mPref.getKeepGps();
            mShrinkOption.keepDate = mPref.getKeepDate();
            mShrinkOption.fileNameType = mPref.getFileNameType();

            if (mPref.getShouldAskSize()) {
                mIsSizeSet = false;
            } else {
                IMLog.add("  size is not set. use default");
                // The saved size index is shifted down by one before it goes to the size list, so
                // a stored 2 reads list entry 1.
                int sizeArrayIdx = mPref.getImageSizeIdx() - 1;
                mShrinkOption.maxw = mSizeListRuntimeAdvanced.getItemWidth(sizeArrayIdx);
                mShrinkOption.maxh = mSizeListRuntimeAdvanced.getItemHeight(sizeArrayIdx);
                mIsSizeSet = true;
            }
            // When the preference asks for options, the options dialog appears after the size is
            // known.
            mChangeOptionNow = mPref.getShouldAskOptions();
        } else {
            // Easy mode never deletes old images, and it writes to the default output directory,
            // not the configured one.
            mShrinkOption.deleteSecs = -1;
            mShrinkOption.outputPath = OutputDirManager.getInstance(this).getDefaultOutputDir();
            mShrinkOption.quality = 95;
            mShrinkOption.keepAllExif = false;
            mShrinkOption.keepGps = false;
            mShrinkOption.keepDate = false;
            mShrinkOption.fileNameType = ShrinkOption.FILENAME_TYPE_UNIQDIGIT;

            // Indexes 1 to 3 fix the bounding box directly. Any other value leaves the size unset,
            // so the size dialog is shown.
            switch (mPref.getEasyImageSizeIdx()) {
            case 1:
                mShrinkOption.maxw = 320;
                mShrinkOption.maxh = 240;
                mIsSizeSet = true;
                break;
            case 2:
                mShrinkOption.maxw = 640;
                mShrinkOption.maxh = 480;
                mIsSizeSet = true;
                break;
            case 3:
                mShrinkOption.maxw = 1024;
                mShrinkOption.maxh = 768;
                mIsSizeSet = true;
                break;
            default:
                mIsSizeSet = false;
                break;
            }
            mChangeOptionNow = false;
        }

        // Resets the progress tracking so that doNextJob begins from the question phase with no
        // job attached.
        state = STATE_ASKING_OPTION;
        jobId = 0;
        mShrinkResult = null;
    }

    /** 从保存的状态恢复设置 */
    private void restoreState(Bundle savedInstanceState) {
         // Keys must match those written in onSaveInstanceState. A missing jobId restores as 0,
         // which starts a new job.
         mShrinkOption = (ShrinkOption)savedInstanceState.getSerializable("shrinkOption");
         mIsSizeSet = savedInstanceState.getBoolean("isSizeSet");
         mChangeOptionNow = savedInstanceState.getBoolean("changeOptionNow");
         state = savedInstanceState.getInt("state");
         jobId = savedInstanceState.getLong("jobId", 0);
         mShrinkResult = savedInstanceState.getParcelable("result");
    }

    /** 系统自动调用save保存Instance */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        IMLog.add("onSaveInstanceState()");
        // Everything doNextJob and the dialogs read is saved here, including jobId, so a recreated
        // activity re-attaches to the running service job instead of starting another.
        outState.putSerializable("shrinkOption", mShrinkOption);
        outState.putBoolean("isSizeSet", mIsSizeSet);
        outState.putBoolean("changeOptionNow", mChangeOptionNow);
        outState.putInt("state", state);
        outState.putLong("jobId", jobId);
        outState.putParcelable("result", mShrinkResult);
    }

    /** 进行下个任务 */
    protected void doNextJob() {
        // Each call advances at most to the next point that needs user input or a service event.
        // Dialogs and the handler update the fields and call back in.
        switch (state) {
        case STATE_ASKING_OPTION:
            Log.i("IS", "state=asking_option");
            // Size comes first. The size dialog sets mIsSizeSet or switches to ASKING_APP and then
            // calls this method again.
            if (!mIsSizeSet ) {//尺寸还没设置的话，先询问尺寸
                IMLog.add("  should ask size and size is not yet set");
                showDialog(DIALOG_CHOOSE_SIZE_ID); //即使是easy版本也采用同样的机制
                break;
            }

            // The options dialog clears mChangeOptionNow before calling back, so this branch is
            // not taken twice.
            if (mChangeOptionNow) { //需要询问选项
                IMLog.add("  should ask option and option is not yet set");
                showDialog(DIALOG_CHOOSE_OPTIONS_ID);
                break;
            }

            // Old-image deletion runs alongside shrinking and only reports its count in a toast.
            // It never blocks the shrink.
            if (mShrinkOption.deleteSecs != -1) {
                IMLog.add("doDeletionAndShrinking()");
                DeleteOldImagesTask task = new DeleteOldImagesTask();
                task.setActivity(ImageShrinkBaseActivity.this);
                task.setEventListener(new DeleteOldImagesTask.EventListener() {
                    public void onDeleteDone(int count) {
                        final String toastStr = String.format(getString(R.string.files_deleted), count);
                        Toast.makeText(getApplicationContext(), toastStr, Toast.LENGTH_SHORT).show();
                    }
                });
                task.execute(mShrinkOption.deleteSecs);
            }

            // Setting SHRINKING before falling through makes the handler accept service events.
            // Clearing jobId forces a fresh job to start below.
            state = STATE_SHRINKING;
            jobId = 0;

            // *** don't break. proceed to SHRINKING ***

        case STATE_SHRINKING:
            Log.i("IS", "state=shrinking");

            // Read again from the intent on every entry, so a resumed SHRINKING state gets the
            // same URI list as the first run.
            final ArrayList<Uri> uris = getUrisFromIntent(getIntent());
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMessage(getString(R.string.shrinking_now));
            // Cancelling with back closes the activity. Touches outside are ignored so a stray tap
            // does not end the job.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMax(uris.size());
            mProgressDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mProgressDialog.show();

            // A restored non-zero jobId means the service is still working, so only this
            // instance's handler is registered for its events.
            if (jobId == 0) { //没有开始工作就开始
                Log.i("IS", "jobId=0. start shrinking service");
                Intent intent = ShrinkService.createStartIntent(this, uris, mShrinkOption, mShrinkEventHandler);
                startService(intent);
            } else { //已经在工作
                Log.i("IS", "jobId=" + jobId + " register observer");
                Intent intent = ShrinkService.createRegisterObserverIntent(this, jobId, mShrinkEventHandler);
                startService(intent);
            }
            break;
        case STATE_ASKING_APP:
            Log.i("IS", "state=asking_app");
            // ASKING_APP needs a result, because createAppDialog reads its URIs and counts.
            if (mShrinkResult == null) {
                throw new RuntimeException("shrink result=null");
            }
            showDialog(DIALOG_CHOOSE_APP_ID);
            break;
        // Any other state value ends the activity.
        default:
            Log.i("IS", "unknown state. state=" + state);
            finish();
        }
    }

    /** 缩小完成 */
    private void onShrinkDone(ShrinkResult result) {
        // Runs once all files are counted. It releases the service job first and then either
        // returns the URIs to the caller or moves on to choosing a sending app.
        Log.i("IS", "finished processing all files");

        int progress = result.success + result.fail;
        // The size toast appears only for exactly one successful file. For example, totalBytes
        // 51200 shows 50KB, because integer division truncates.
        if (progress == 1 && result.fail == 0) {
            Toast toast = Toast.makeText(ImageShrinkBaseActivity.this, getString(R.string.reduced_size) + (result.totalBytes / 1024) + "KB" , Toast.LENGTH_LONG);
            toast.show();
        }

        // Asks the service to drop the finished job, and jobId is cleared so onDestroy does not
        // clean it up again.
        Intent intent = ShrinkService.createCleanupIntent(this, jobId);
        startService(intent);
        jobId = 0;

        mShrinkResult = result;
        if (mShrinkResult == null) {
            IMLog.add("  uris is null");
            IMLog.add("  passedIntent=" + getIntent().toURI());
            IMLog.add("  is EXTRA_STREAM parcelable? " + (getIntent().getParcelableExtra(Intent.EXTRA_STREAM) != null ? "true" : "false"));
            IMLog.add("  is EXTRA_STREAM parcelableArray? " + (getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null ? "true" : "false"));
            throw new RuntimeException("mUri null");

        }

        // Return mode puts the first URI in the data field and the full list in EXTRA_STREAM, then
        // closes with RESULT_OK.
        if (getLaunchType(getIntent()) == LaunchType.LAUNCH_TYPE_SHRINK_AND_RETURN) {

            IMLog.add("  images shrunk. return to AttachBaseActivity");

            Intent i = new Intent();
            i.setData(mShrinkResult.uris.get(0));
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mShrinkResult.uris);
            setResult(RESULT_OK, i);
            finish();
        } else {
            // Send mode moves to app selection. The progress dialog is dismissed only after the
            // app dialog has been requested.
            state = STATE_ASKING_APP;
            doNextJob();
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
        }

    }

    /** 弹出对话框 */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused, so each creator reads the shared
        // fields as they stand at first display.
        Log.i("IS", "onCreateDialog");
        IMLog.add("onCreateDialog. id=" + id);
        Dialog dialog;
        switch (id) {
        case DIALOG_DELETE_SHRUNK_IMAGES_ID:
            dialog = createDeleteConfirmDialog();
            break;

        case DIALOG_CHOOSE_APP_ID:
            dialog = createAppDialog();
            break;
        case DIALOG_CHOOSE_SIZE_ID:
            dialog = createSizeDialog();
            break;
        case DIALOG_CHOOSE_OPTIONS_ID:
            dialog = createOptionDialog();
            break;
        case DIALOG_CHANGE_CUSTOM_SIZE:
            dialog = createCustomSizeDialog();
            break;
        case DIALOG_ABOUT:
            dialog = createAboutDialog();
            break;
        default:
            dialog = null;
            break;
        }

        return dialog;
    }

    /** 弹出选择尺寸的对话框 */
    private Dialog createSizeDialog() {
        // The size list follows the current mode, so item positions map to the same list used for
        // width and height below.
        SizeManager sizeList;
        if (mPref.getIsAdvancedMode()) {
            sizeList = mSizeListRuntimeAdvanced;
        } else {
            sizeList = mSizeListRuntimeEasy;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Only shrink-and-send offers the extra untouched entry, which is appended last.
        // Shrink-and-return shows sizes only.
        final boolean untouched = (getLaunchType(getIntent()) == LaunchType.LAUNCH_TYPE_SHRINK_AND_SEND);
        final CharSequence[] sequences = untouched ? sizeList.getCharSequenceWithUntouched(getResources()) : sizeList.getCharSequence();
        final SizeManager manager = sizeList;
        builder.setItems(sequences, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The last entry skips shrinking entirely and treats the original URIs as the
                // result, each counted as a success, then goes straight to app selection.
                if (untouched && which == sequences.length - 1) {
                    ArrayList<Uri> uris=getUrisFromIntent(getIntent());
                    mShrinkResult = new ShrinkResult(uris);
                    if (uris.size() > 1) {
                        // For several files every one is counted as JPEG. A single file is
                        // classified by the intent MIME type, and other types leave both counts at
                        // zero.
                        mShrinkResult.numJpeg = uris.size(); // just assume all files are JPEG.
                    } else {
                        String type = getIntent().getType();
                        if ("image/jpeg".equals(type)) {
                            mShrinkResult.numJpeg = 1;
                        } else if ("image/png".equals(type)) {
                            mShrinkResult.numPng = 1 ;
                        }
                    }
                    mShrinkResult.success = mShrinkResult.uris.size();
                    state = STATE_ASKING_APP;
                } else {
                    // A normal pick stores the chosen bounding box. The options checkbox exists
                    // only in the advanced custom title, so in easy mode the options dialog is
                    // skipped.
                    mShrinkOption.maxw = manager.getItemWidth(which);
                    mShrinkOption.maxh = manager.getItemHeight(which);
                    mIsSizeSet = true;

                    CheckBox c = (CheckBox)mSizeDialog.findViewById(R.id.ChangeSaveOption);
                    if (c != null) {
                        mChangeOptionNow = c.isChecked();
                    } else {
                        mChangeOptionNow = false;
                    }
                }
                // Continues the state machine before dismissing, so the next dialog or the
                // progress dialog is already requested.
                doNextJob();
                dialog.dismiss();
            }

        });

        AlertDialog dialog = builder.create();
        mSizeDialog = dialog;

        // Advanced mode adds a title view holding the ChangeSaveOption checkbox, pre-checked from
        // the saved preference.
        if (mPref.getIsAdvancedMode()) {
            LayoutInflater inflater = (LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View titleView = inflater.inflate(R.layout.shrinkoption, null);
            dialog.setCustomTitle(titleView);
            CheckBox c = (CheckBox)titleView.findViewById(R.id.ChangeSaveOption);
            c.setChecked(mPref.getShouldAskOptions());
        }

        // Backing out of the size choice abandons the whole flow.
        dialog.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        return dialog;
    }

    //调整选项的界面：质量、文件名、EXIF的保留
    private Dialog createOptionDialog() {
        // Shows the current mShrinkOption values and writes the edits back when Shrink is pressed.
        // Cancel or back closes the activity.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.saveoptionwindow);
        dialog.setTitle(R.string.window_title_options);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        // Quality spinner
        Spinner qualitySpinner = (Spinner) dialog.findViewById(R.id.QualitySpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.Q, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); //这个是列表风格
        qualitySpinner.setAdapter(adapter);
        // Selects the spinner entry whose quality equals the current value. If none matches, the
        // spinner keeps its default first position.
        for (int i = 0; i < qualityIdx2Quality.length; i++) {
            if (mShrinkOption.quality == qualityIdx2Quality[i]) {
                qualitySpinner.setSelection(i);
                break;
            }
        }

        // Filename spinner
        Spinner filenameSpinner = (Spinner)dialog.findViewById(R.id.FilenameSpinner);
        adapter = ArrayAdapter.createFromResource(this, R.array.filename, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); //这个是列表风格
        filenameSpinner.setAdapter(adapter);
        // fileNameType is 1-based while spinner positions are 0-based, so type 1 is position 0.
        // The same offset is reversed when saving.
        filenameSpinner.setSelection(mShrinkOption.fileNameType-1);

        final CheckBox keepGpsCheckBox = (CheckBox)dialog.findViewById(R.id.KeepGpsCheckBox);
        keepGpsCheckBox.setChecked(mShrinkOption.keepGps);

        final CheckBox keepDateCheckBox = (CheckBox)dialog.findViewById(R.id.KeepDateCheckBox);
        keepDateCheckBox.setChecked(mShrinkOption.keepDate);

        final CheckBox keepAllExifCheckBox = (CheckBox)dialog.findViewById(R.id.KeepAllExifCheckBox);
        keepAllExifCheckBox.setChecked(mShrinkOption.keepAllExif);

        // Keeping all EXIF makes the separate GPS and date choices moot, so those boxes are
        // disabled while it is checked, both at first and on each change.
        keepGpsCheckBox.setEnabled(!keepAllExifCheckBox.isChecked());
        keepDateCheckBox.setEnabled(!keepAllExifCheckBox.isChecked());
        keepAllExifCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                keepGpsCheckBox.setEnabled(!isChecked);
                keepDateCheckBox.setEnabled(!isChecked);
            }
        });

        // The views are looked up again from the dialog so the values are read as they are at
        // click time.
        Button shrunkButton = (Button)dialog.findViewById(R.id.shrunkButton);
        shrunkButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Spinner qualitySpinner = (Spinner) dialog.findViewById(R.id.QualitySpinner);
                Spinner filenameSpinner = (Spinner)dialog.findViewById(R.id.FilenameSpinner);
                CheckBox keepAllExifCheckBox = (CheckBox)dialog.findViewById(R.id.KeepAllExifCheckBox);
                CheckBox keepGpsCheckBox = (CheckBox)dialog.findViewById(R.id.KeepGpsCheckBox);
                CheckBox keepDateCheckBox = (CheckBox)dialog.findViewById(R.id.KeepDateCheckBox);

                mShrinkOption.quality = qualityIdx2Quality[qualitySpinner.getSelectedItemPosition()];
                mShrinkOption.fileNameType = filenameSpinner.getSelectedItemPosition()+1;
                mShrinkOption.keepAllExif = keepAllExifCheckBox.isChecked();
                mShrinkOption.keepGps = keepGpsCheckBox.isChecked();
                mShrinkOption.keepDate = keepDateCheckBox.isChecked();

                // Clearing this lets doNextJob pass the options step and go on to deletion and
                // shrinking.
                mChangeOptionNow = false;

                doNextJob();
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button)dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        dialog.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        return dialog;
    }



    /** 删除确认对话框 */
    private Dialog createDeleteConfirmDialog() {
        // Confirming runs an old-image deletion with its own indeterminate progress dialog.
        // Declining only cancels the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.delete_confirm).setCancelable(true).setPositiveButton(getResources().getString(R.string.delete_ok),
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.i("IS", "doDeleting");

                // The shared progress dialog field is reused, and the delete callback dismisses it
                // when the count arrives.
                mProgressDialog = ProgressDialog.show(ImageShrinkBaseActivity.this, "", getString(R.string.deleting_now), true);
                DeleteOldImagesTask task = new DeleteOldImagesTask();
                task.setActivity(ImageShrinkBaseActivity.this);
                task.setEventListener(new DeleteOldImagesTask.EventListener() {
                    public void onDeleteDone(int count) {
                        mProgressDialog.dismiss();
                        final String toastStr = String.format(getString(R.string.files_deleted), count);
                        Toast.makeText(getApplicationContext(), toastStr, Toast.LENGTH_SHORT).show();
                    }
                });
                // Passes 0 as the age, not the option's deleteSecs.
                task.execute(0);
            }
        }).setNegativeButton(getResources().getString(R.string.delete_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        return dialog;


    }

    /** 弹出选择应用程序的对话框 */
    private Dialog createAppDialog() {
        // Lists apps that can receive the result, with the recently used one on top. If a saved
        // last-used app can take the intent, it launches that app and skips the list.
        Log.i("IS", "CHOOSE_APP_ID");

        // Apps are filtered by the intent MIME type and the number of URIs, since single and
        // multiple sends need different targets.
        final List<ListItem> list = ShareIntent.getAppsList(getIntent().getType(), mShrinkResult.uris.size(), getPackageManager());
        ShareIntent.moveRecentlyUsedAppToTop(this, list);
        mAdapter = new ActivityAdapter(this, list);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // For one file the title shows its name, taken from the MediaStore DATA column. Any
        // failure there, such as a null cursor or missing column, falls back to a generic name.
        if (mShrinkResult.uris.size() == 1) {
            String name;
            Cursor cur = null;
            try {
                Uri u = mShrinkResult.uris.get(0);
                cur = getContentResolver().query(u, null, null, null, null);
                cur.moveToFirst();
                int index = cur.getColumnIndex(MediaStore.MediaColumns.DATA);
                File f = new File(cur.getString(index));
                name = f.getName();
            } catch (Exception e) {
                name = "an image";
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
            builder.setTitle(String.format(getString(R.string.sendto_title1), name));
        } else {
            builder.setTitle(String.format(getString(R.string.sendto_title2), mShrinkResult.uris.size()));
        }


        // get last used send application
        final String type;
        final PrefAppLaunch app;
        // Multi-file sends keep the incoming MIME type. Single files use the counted format, so a
        // PNG result is sent as image/png, and otherwise the incoming type. Separate last-used
        // apps are kept for single and multiple sends.
        if (mShrinkResult.uris.size() > 1) {
            type = getIntent().getType();
            app = mPref.getAppSendMulti();
        } else {
            if (mShrinkResult.numJpeg > 0) {
                type = "image/jpeg";
            } else if (mShrinkResult.numPng > 0) {
                type = "image/png";
            } else {
                type = getIntent().getType();
            }
            app = mPref.getAppSendSingle();
        }


        if (app != null) { // when the last used application is available regardless of file type, directly launch the application
            ListItem item = ListItem.newMinimumItemForStartActivity(app.getPackageName(), app.getPackageName(), app.getType());
            final Intent intent = ShareIntent.getIntentToLaunch(item, getContentResolver(), type, mShrinkResult.uris);
            // Direct launch happens only when exactly one activity of the saved component can
            // handle the built intent. Otherwise, or if starting it throws, the chooser list is
            // shown.
            int num = IntentUtil.numLaunchableActivities(this, intent, app.getComponentName());
            if (num == 1) {
                try {
                    intent.setComponent(app.getComponentName());
                    startActivity(intent);
                    finish();
                    // After a direct launch the activity finishes. On FROYO and later no dialog is
                    // returned, and earlier versions get an empty built dialog.
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? null : builder.create();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }


        // A list choice repeats the same MIME type rule, stores the app as last used, launches it
        // and closes.
        builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ListItem item = list.get(which); //取得选择用的程序项目数据

                final String type;
                if (mShrinkResult.uris.size() > 1) {
                    type = getIntent().getType();
                } else {
                    if (mShrinkResult.numJpeg > 0) {
                        type = "image/jpeg";
                    } else if (mShrinkResult.numPng > 0) {
                        type = "image/png";
                    } else {
                        type = getIntent().getType();
                    }
                }

                ShareIntent.setLastUsedApp(ImageShrinkBaseActivity.this, item);
                Intent intent = ShareIntent.getIntentToLaunch(item, getContentResolver(), type, mShrinkResult.uris);
                startActivity(intent);
                finish();
            }
        });

        // Cancelling the app choice ends the activity without sending.
        builder.setCancelable(true).setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        return builder.create();
    }

    /**
     * Edits the saved custom width and height. It is used from the settings screen, whose
     * customSizeButton shows the new size afterwards.
     */
    private Dialog createCustomSizeDialog() {

        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.customsize, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout).setCancelable(true);

        final Dialog customDialog = builder.create();

        final EditText editTextWidth = (EditText)layout.findViewById(R.id.editTextWidth);
        editTextWidth.setText(String.valueOf(mPref.getCustomWidth()));

        final EditText editTextHeight = (EditText)layout.findViewById(R.id.editTextHeight);
        editTextHeight.setText(String.valueOf(mPref.getCustomHeight()));

        Button okButton = (Button)layout.findViewById(R.id.okButton);
        okButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Stays false unless both fields parse to positive integers. Non-numeric input
                // throws inside the try and also leaves it false.
                boolean _OK = false;
                try {
                    int w = Integer.parseInt(editTextWidth.getText().toString());
                    int h = Integer.parseInt(editTextHeight.getText().toString());
                    // For example, 800 and 600 are saved and the button reads "800x600". A zero or
                    // negative value in either field is rejected.
                    if (w > 0 && h > 0) {
                        mPref.setCustomSize(w, h);
                        _OK = true;
                        customDialog.dismiss();

                        Button customSizeButton = (Button)ImageShrinkBaseActivity.this.findViewById(R.id.customSizeButton);
                        customSizeButton.setText(String.format("%dx%d", mPref.getCustomWidth(), mPref.getCustomHeight()));
                    }
                } catch (Exception e) {
                    //do nothing
                }
                // On rejection the dialog stays open and the layout shakes instead of closing.
                if (!_OK) {
                    Animation shake = AnimationUtils.loadAnimation(ImageShrinkBaseActivity.this, R.anim.shake);
                    layout.startAnimation(shake);
                }
            }
        });

        Button cancelButton = (Button)layout.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
        return customDialog;
    }

    /** 关于对话框 */
    private Dialog createAboutDialog() {
        // Shows the app version and offers sharing a text link or opening the store page. Title
        // and links follow the edition.
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.about, null);

        TextView viewVersion = (TextView)layout.findViewById(R.id.version);
        viewVersion.setText(getAppVersion());


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The lite edition uses its own app name in the title and in the shared text.
        if (getEdition() == EDITION_PAID) {
            builder.setTitle(R.string.app_name);
        } else {
            builder.setTitle(R.string.app_name_lite);
        }
        builder.setIcon(R.drawable.icon);
        builder.setView(layout);
        // Sends the app name as subject and name plus store link as plain text through
        // ACTION_SEND.
        builder.setPositiveButton(getString(R.string.aboue_button_share),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");

                        String appName;
                        String url;

                        if (getEdition() == EDITION_PAID) {
                            appName = getString(R.string.app_name);
                            url = "https://play.google.com/store/apps/details?id=com.example.imageshrink";
                        } else {
                            appName = getString(R.string.app_name_lite);
                            url = "https://play.google.com/store/apps/details?id=com.example.imageshrink.lite";
                        }

                        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
                        intent.putExtra(Intent.EXTRA_TEXT, appName + "\r\n" + url);
                        startActivity(intent);
                    }
                });
        // Opens the store page of the current edition through ACTION_VIEW.
        builder.setNegativeButton(getString(R.string.aboue_button_detail),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (getEdition() == EDITION_PAID) {
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.imageshrink"));
                        } else {
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.imageshrink.lite"));
                        }
                        startActivity(intent);
                    }
                });
        return builder.create();
    }

    /** 主活动 摧毁 */
    @Override
    protected void onDestroy() {
        // A live job is handled by why the activity is going away: a real finish cleans up the
        // job, while recreation keeps it running.
        super.onDestroy();
        IMLog.clear();
        if (jobId != 0) {
            // When the activity is finishing, no instance will resume the job, so the service is
            // told to drop it.
            if (isFinishing()) {
                Intent intent = ShrinkService.createCleanupIntent(this, jobId);
                startService(intent);
            } else {
                // Re-registers the job with a null handler in place of this instance's. The next
                // instance, restored with the saved jobId, registers its own handler in doNextJob.
                Intent intent = ShrinkService.createRegisterObserverIntent(this, jobId, null);
                startService(intent);
            }
        }
    }

    /**
     * The edition is decided only by whether the package name contains "lite".
     */
    private int getEdition(){
        //lite
        return (getPackageName().contains("lite")) ? EDITION_FREE : EDITION_PAID;
    }

    /**
     * Returns the versionName from the package manager, or "unknown" if the lookup throws.
     */
    private String getAppVersion() {
        PackageManager pm = getPackageManager();
        String pkg = getPackageName();
        String version = "unknown";
        try {
            PackageInfo i = pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
            version = i.versionName;
        } catch (Exception e) {
            // do nothing
        }

        return version;
    }

    /**
     * Accepts either one URI or a list under EXTRA_STREAM, always returning a list for the single
     * case. It returns null when neither form is present.
     */
    public static ArrayList<Uri> getUrisFromIntent(Intent intent)
    {
        Uri singleUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        IMLog.add("getUrisFromIntent()");
        IMLog.add(intent);
        ArrayList<Uri> uris;
        // The single-URI form is checked first. If it is present, any list under the same key is
        // not read.
        if (singleUri != null) {
            uris = new ArrayList<Uri>();
            uris.add(singleUri);
            IMLog.add("add single uri " + singleUri.toString());
        } else {
            uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            IMLog.add("add multiple uri");
            if (uris != null) {
                for (Uri uri : uris) {
                    IMLog.add("uri=" + (uri != null ? uri.toString() : "null"));
                }
            } else {
                IMLog.add("uri is null!!!");
            }

        }
        return uris;
    }
}
