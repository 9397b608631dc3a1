package com.gmail.anolivetree;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.gmail.anolivetree.config.AppConfig;
import com.gmail.anolivetree.dialog.AppChoiceDialog;
import com.gmail.anolivetree.dialog.ConfirmDialogs;
import com.gmail.anolivetree.dialog.MessageDialog;
import com.gmail.anolivetree.dialog.NoticeDialogs;
import com.gmail.anolivetree.dialog.OptionDialog;
import com.gmail.anolivetree.dialog.ResultDialog;
import com.gmail.anolivetree.dialog.SizeDialog;
import com.gmail.anolivetree.notification.ErrorNotifier;
import com.gmail.anolivetree.push.PushStatus;
import com.gmail.anolivetree.rate.RateTracker;
import com.gmail.anolivetree.shortcut.ShortcutIntents;
import com.gmail.anolivetree.imageshrinklite.R;
import com.gmail.anolivetree.launch.LaunchNotifier;
import com.gmail.anolivetree.util.AppPrefs;
import com.gmail.anolivetree.util.TaggedLog;
import com.gmail.anolivetree.lib.CrashHandler;
import com.gmail.anolivetree.lib.DebugLog;
import com.gmail.anolivetree.lib.DeleteTask;
import com.gmail.anolivetree.lib.DeviceInfo;
import com.gmail.anolivetree.lib.ShrinkPrefs;
import com.gmail.anolivetree.lib.ShrinkRequestData;
import com.gmail.anolivetree.lib.ShrinkResult;
import com.gmail.anolivetree.lib.SizeTable;
import com.gmail.anolivetree.licenseemu.AuthEmulator;
import com.gmail.anolivetree.licenseemu.GrantPermissionPreserveService;
import com.gmail.anolivetree.licenseemu.LicenseActivities;
import com.gmail.anolivetree.shrinker.ShrinkOption;
import com.gmail.anolivetree.shrinker.ShrinkService;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.parceler.Parcels;

public class ShrinkActivity extends Activity
        implements ShrinkService.ShrinkCallback {

  /**
   * Delete ages in seconds, selected by prefs.getDeleteAgeIndex() (0..4). Index 0 gives -1, which
   * disables deletion; 24 * 60 * 60 = 86400 is one day.
   */
  public static final int[] DELETE_AGE_SECONDS = {-1, 24 * 60 * 60,
                                                  2 * 24 * 60 * 60,
                                                  3 * 24 * 60 * 60,
                                                  7 * 24 * 60 * 60};
  /**
   * JPEG quality values selected by prefs.getQualityIndex(), valid range 0..3.
   */
  public static final int[] QUALITY_OPTIONS = {75, 85, 95, 100};

  public enum LaunchType {
    LAUNCH_TYPE_UNKNOWN,
    LAUNCH_TYPE_SHRINK_AND_SEND,
    LAUNCH_TYPE_SHRINK_AND_RETURN,
  }

  private ShrinkPrefs prefs;
  private SizeTable customSizeTable;
  private SizeTable defaultSizeTable;

  private ShrinkOption shrinkOption;
  private boolean isSizeSet;
  private boolean changeOptionNow;

  private int state = STATE_CHECK_PERMISSION;
  private static final int STATE_CHECK_PERMISSION = 1;
  private static final int STATE_ASK_OPTION = 2;
  private static final int STATE_SHRINK = 3;
  private static final int STATE_SHOW_FAIL = 4;
  private static final int STATE_ASK_APP = 5;
  private static final int STATE_REVIEW_REQUEST = 6;
  private static final int STATE_REVIEWING = 7;
  private static final int STATE_PROMPT_APP_LAUNCH = 8;
  private static final int STATE_FINISH = 9;
  private static final int STATE_FILE_LIMIT = 10;
  private ShrinkRequestData uris;

  private ShrinkResult result;

  private long jobId;

  private Intent appLaunchIntent;

  private ProgressDialog progressDialog;
  private boolean showPermissionRationale;

  private boolean permissionRequestShown;
  RateTracker rateTracker;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Installed first so that crashes during the rest of setup are also handled.
    Thread.setDefaultUncaughtExceptionHandler(
            new CrashHandler(getApplicationContext()));

    DebugLog.log("ShrinkActivity.onCreate");
    String callingPackage = getCallingPackage() != null ? getCallingPackage() : "(null)";
    DebugLog.log("  called from " + callingPackage);
    DebugLog.log("  savedInstanceState=" + (savedInstanceState != null ? "not null" : "null"));
    DebugLog.log("  passedIntent=" + getIntent().toString());

    if (AppConfig.launchNotifyConfig != null) {
      LaunchNotifier notifier = new LaunchNotifier();
      notifier.notifyLaunch(this, notifier.checkNecessity(this), LaunchNotifier.LaunchType.NormalLaunch, null);
    }
    // The shortcut is installed only while the launch count is still 0.
    if (AppPrefs.getInstance(this).getLaunchCount() == 0 &&
            AppConfig.installShortcut) {
      TaggedLog.log("IS", "installing shortcut");
      sendBroadcast(ShortcutIntents.createInstallIntent(this, ShortcutIntents.createShortcutIntent(this)));
    }

    prefs = new ShrinkPrefs(this);
    customSizeTable = SizeTable.createCustom(getResources(), prefs.getCustomSizeEntries(),
                                             prefs.getCustomSizeEnabled());
    defaultSizeTable = SizeTable.createDefault(getResources());

    LaunchType launchType = getLaunchType(getIntent());
    if (launchType == LaunchType.LAUNCH_TYPE_UNKNOWN) {
      finish();
      return;
    }

    rateTracker =
            new RateTracker(this, 2080001);

    // manage review request
    if (savedInstanceState == null) {
      // Counted only on a fresh start, so recreation such as rotation does not count as another
      // launch.
      rateTracker.recordLaunch(System.currentTimeMillis());

      if (rateTracker.shouldRequestReview()) {
        rateTracker.requestReview(AppConfig.reviewRequestConfig,
                                  new RateTracker.ReviewRequestListener() {
                                  });
      }
    }

    StartupFlow flow = new StartupFlow();

    switch (launchType) {
      case LAUNCH_TYPE_SHRINK_AND_RETURN:
      case LAUNCH_TYPE_SHRINK_AND_SEND:
        DebugLog.log("  launched from not launcher");
        ArrayList<Uri> uris = getUrisFromIntent2(getIntent());

        // When auth is required, the original intent is handed to the preserve service and the
        // license activity, and this activity ends.
        boolean needAuth = new AuthEmulator(this).isAuthRequired();

        if (needAuth) {
          startService(GrantPermissionPreserveService.createIntent(this, getIntent()));
          startActivity(LicenseActivities.createIntent(this, getIntent()));
          this.finish();
          return;
        }

        // Recorded before the file limit check, so a blocked multi-file attempt still counts.
        // hasShrunkMultiple later suppresses the lite notification.
        if (uris.size() > 1) {
          AppPrefs.getInstance(this).recordMultipleShrink();
        }

        // the free flavor lets only up to 3 images be shrunk.
        if (!AppConfig.unlimitedFiles &&
            uris.size() > 3) {
          state = STATE_FILE_LIMIT;

          updateState();
          return;
        }

        // Counted on a fresh start only, as the launch above: a recreated activity is the same
        // shrink.
        if (savedInstanceState == null) {
          AppPrefs.getInstance(this).incrementShrinkCount();
        }

        // A recreated activity takes its options, state, job and result from the bundle. Only a
        // fresh start builds them from prefs.
        if (savedInstanceState != null) {
          restoreState(savedInstanceState);
        } else {
          initShrinkOption();
        }

        if (!flow.requiresConfirmation(this)) {
          if (flow.shouldRedirect((Context) this)) {
            flow.redirect(this, getIntent());
            finish();
            return;
          }

          // the app choice request is made only on a fresh send launch
          if (savedInstanceState != null ||
              launchType != LaunchType.LAUNCH_TYPE_SHRINK_AND_SEND ||
              !flow.requestAppChoice(this, 102)) {
            updateState();
          }
        }

        flow.onCreated(this);

        flow.isActive(this);
        break;
      default:
        finish();
        return;
    }


  }

  /**
   * Without extras there is nothing to shrink. The action "shrink_and_return" selects return mode,
   * and any other action with extras is treated as send.
   */
  public static LaunchType getLaunchType(Intent intent) {
    if (intent.getExtras() == null) {
      return LaunchType.LAUNCH_TYPE_UNKNOWN;
    }

    if (intent.getAction().equals("shrink_and_return")) {
      return LaunchType.LAUNCH_TYPE_SHRINK_AND_RETURN;
    }
    return LaunchType.LAUNCH_TYPE_SHRINK_AND_SEND;
  }


  private void finishOnDismiss(DialogInterface dialogInterface) {
    finish();
  }

  private void finishOnClick(DialogInterface dialogInterface, int id) {
    finish();
  }


  /**
   * callback when 'allow' is clicked in permission dialog.
   */
  private void requestStoragePermission(DialogInterface dialogInterface,
                                        int id) {
    // Read before the request, because the answer to shouldShowRequestPermissionRationale can
    // change once the user responds.
    showPermissionRationale =
            ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    ActivityCompat.requestPermissions(this,
                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,},
                                      107);
  }





  private Dialog createPromptDialog(final int dialogId) {
    NoticeDialogs.NoticeDialogListener listener =
            new NoticeDialogs.NoticeDialogListener() {
              @Override
              public void onPositive() {
                removeDialog(dialogId);
                if (state == STATE_PROMPT_APP_LAUNCH) {
                  state = STATE_FINISH;
                  updateState();
                }
              }

              @Override
              public void onNegative() {
                if (state == STATE_PROMPT_APP_LAUNCH) {
                  ShrinkActivity.this.finish();
                }
              }
            };

    return NoticeDialogs.create(this, true, false, listener);
  }

  private void restoreState(Bundle savedInstance) {

    shrinkOption = (ShrinkOption) savedInstance.getSerializable("shrinkOption");
    isSizeSet = savedInstance.getBoolean("isSizeSet");
    changeOptionNow = savedInstance.getBoolean("changeOptionNow");

    state = savedInstance.getInt("state");

    jobId = savedInstance.getLong("jobId", 0);
    uris = Parcels.unwrap(savedInstance.getParcelable("uris"));
    result = Parcels.unwrap(savedInstance.getParcelable("result"));

    appLaunchIntent =
            savedInstance.getParcelable("appLaunchIntent");
  }

  private Dialog createErrorDialog(final int dialogId) {
    return ConfirmDialogs.create(this,
                                 new ConfirmDialogs.ConfirmDialogListener() {
                                   @Override
                                   public void onAccept() {
                                     // Only marks that the user went to review. The flow continues
                                     // from onResume when the user comes back, so updateState is
                                     // not called here.
                                     if (state == STATE_REVIEW_REQUEST) {
                                       state = STATE_REVIEWING;
                                     }
                                   }

                                   @Override
                                   public void onDecline() {
                                     removeDialog(dialogId);
                                     if (state == STATE_REVIEW_REQUEST) {
                                       state = STATE_PROMPT_APP_LAUNCH;
                                       updateState();
                                     }
                                   }
                                 });
  }


  /**
   * A single EXTRA_STREAM uri takes priority over a list. A missing list yields an empty list
   * rather than null, and entries inside a list may still be null.
   */
  static public ArrayList<Uri> getUrisFromIntent2(Intent incomingIntent) {
      ArrayList<Uri> uriList;
      Uri uri = (Uri) incomingIntent
              .getParcelableExtra(Intent.EXTRA_STREAM);

      DebugLog.log("getUrisFromIntent()");
      DebugLog.logIntent(incomingIntent);

      if (uri != null) 
      {
        uriList = new ArrayList<Uri>();
        uriList.add(uri);
        DebugLog.log("add single uri " + uri.toString());
      } else
      {
        uriList = incomingIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        DebugLog.log("add multiple uri");

        if (uriList == null) {
          DebugLog.log("uri is null!!!");
          uriList = new ArrayList<Uri>();
        }
        else {
          for(Uri tmpUri : uriList) {
            DebugLog.log("uri=" + (tmpUri != null ? tmpUri.toString() : "null"));
          }
        }
      }
      return uriList;
  }

  /**
   * Dismiss failures are swallowed, for example when the window is already gone.
   */
  private void dismissProgress() {
    if (progressDialog == null) {
      return;
    }

    try {
      progressDialog.dismiss();
    } catch (Exception e) {
      // nothing we can do
    }
  }
  
  private void finishShrinking() {
    // Return mode hands back the first output uri as data and all output uris as EXTRA_STREAM.
    // When every image failed and the failures were ignored, there is no data and the list is
    // empty.
    if (getLaunchType(getIntent()) == LaunchType.LAUNCH_TYPE_SHRINK_AND_RETURN) {
      ArrayList<Uri> uris = result.getOutputUris();
      DebugLog.log("  images shrunk. return to AttachActivity");

      Intent resultIntent = new Intent();

      if (!uris.isEmpty()) {
        resultIntent.setData(uris.get(0));
      }
      resultIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

      appLaunchIntent = resultIntent;
      state = STATE_REVIEW_REQUEST;
    } else {
      state = STATE_ASK_APP;
    }

    // The next state is entered before the progress dialog is dismissed.
    updateState();
    dismissProgress();
  }




  private Dialog createAskSizeDialog() {
    final SizeTable sizeTable;
    if (prefs.useCustomSettings()) {
      sizeTable = customSizeTable;
    } else {
      sizeTable = defaultSizeTable;
    }

    boolean isShrinkAndSend = getLaunchType(getIntent()) ==
                              LaunchType.LAUNCH_TYPE_SHRINK_AND_SEND;
    SizeDialog.SizeDialogListener listener = new SizeDialog.SizeDialogListener() {
      @Override
      public void onNoResize() {
        // Skipping the resize builds a result from the original uris and type and goes straight to
        // the app choice.
        result = ShrinkResult
                .createWithoutShrinking(new ShrinkRequestData(getUrisFromIntent2(getIntent())),
                                        getIntent().getType());
        state = STATE_ASK_APP;

        updateState();
      }

      @Override
      public void onSizeSelected(int width, int height, boolean changeOption) {
        // A true changeOption keeps changeOptionNow set, so the option dialog (id 4) follows the
        // size step.
        shrinkOption.width = width;
        shrinkOption.height = height;

        ShrinkActivity.this.isSizeSet = true;
        changeOptionNow = changeOption;

        updateState();
      }

      @Override
      public void onCancel() {
        ShrinkActivity.this.finish();
      }
    };

    return SizeDialog.create(this, prefs, sizeTable, isShrinkAndSend, listener);
  }


  private Dialog createAskOptionDialog() {
    OptionDialog.OptionDialogListener listener =
            new OptionDialog.OptionDialogListener() {
              @Override
              public void onCancel() {
                ShrinkActivity.this.finish();
              }

              @Override
              public void onOptionSelected(int quality, boolean noEnlarge,
                                           boolean deleteAll, boolean purgeExif, int fileNameType) {

                ShrinkActivity.this.shrinkOption.quality = quality;
                ShrinkActivity.this.shrinkOption.fileNameType = fileNameType;
                ShrinkActivity.this.shrinkOption.purgeExif = purgeExif;
                ShrinkActivity.this.shrinkOption.noEnlarge = noEnlarge;
                ShrinkActivity.this.shrinkOption.deleteAll = deleteAll;
                // Cleared so the next updateState moves past the option dialog.
                changeOptionNow = false;

                updateState();
              }
            };
    return OptionDialog.create(this, shrinkOption, listener);
  }

  private Dialog createResultDialog() {

    ResultDialog.ResultDialogListener listener =
            new ResultDialog.ResultDialogListener() {
              @Override
              public void onIgnore() {
                result.skipFailures();
                finishShrinking();
              }

              @Override
              public void onCancel() {
                finish();
              }

              @Override
              public void onRetry() {
                // showDialog caches a dialog per id, so the result dialog is removed here. The
                // next failure then rebuilds it with the new failure list.
                removeDialog(9);
                uris = result.createRetryRequest();
                state = STATE_SHRINK;
                // A retry must start a new job rather than re-attach to the finished one.
                jobId = 0;
                updateState();
              }
            };

    return ResultDialog.create(this, result.getFailures(), listener);
  }

  private Dialog createAppLaunchDialog() {
    AppChoiceDialog.AppChoiceDialogListener listener =
            new AppChoiceDialog.AppChoiceDialogListener() {
              @Override
              public void onCancel() {
                ShrinkActivity.this.finish();
              }

              @Override
              public void onAppChosen(Intent intent) {
                appLaunchIntent = intent;


                state = STATE_REVIEW_REQUEST;

                final Handler handler = new Handler();
                // Posted so the app choice dialog is removed and the flow advances only after
                // onAppChosen has returned.
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(2);
                    updateState();
                  }
                });
              }
            };
    return AppChoiceDialog.create(this, prefs, getIntent().getType(),
                                  ShrinkActivity.this.result, listener);
  }

  private Dialog createPermissionDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final ShrinkActivity activity = this;
    builder.setMessage(R.string.need_storage_permission_label)
            .setCancelable(true)
            .setPositiveButton(getResources().getString(R.string.permission_allow_button),
                               (dialog, id) -> activity.requestStoragePermission(dialog, id))
            .setNegativeButton(getResources().getString(R.string.delete_cancel), (dialog, id) -> activity.finishOnClick(dialog, id))
            .setOnCancelListener(dialog -> activity.finishOnDismiss(dialog));
    return builder.create();
  }

  protected void initShrinkOption() {
    shrinkOption = new ShrinkOption();
    if (prefs.useCustomSettings()) {
      shrinkOption.deleteAgeSeconds = DELETE_AGE_SECONDS[prefs.getDeleteAgeIndex()];
      shrinkOption.deviceSetting = DeviceInfo.getInstance(this).getCustomSetting();

      shrinkOption.quality = QUALITY_OPTIONS[prefs.getQualityIndex()];
      shrinkOption.noEnlarge = prefs.isNoEnlarge();
      shrinkOption.deleteAll = prefs.isDeleteAll();
      shrinkOption.purgeExif = prefs.isPurgeExif();
      shrinkOption.fileNameType = prefs.getFileNameType();

      if (prefs.askSizeEveryTime()) {
        isSizeSet = false;
      } else {
        DebugLog.log("  size is not set. use default");
        // The stored size index is one-based: a stored 1 reads row 0 of the custom table.
        int sizeIndex = prefs.getSizeIndex() - 1;
        shrinkOption.width = customSizeTable.getWidth(sizeIndex);
        shrinkOption.height = customSizeTable.getHeight(sizeIndex);

        isSizeSet = true;
      }

      changeOptionNow = prefs.askOptionEveryTime();
    } else {
      shrinkOption.deleteAgeSeconds = -1;
      shrinkOption.deviceSetting = DeviceInfo.getInstance(this).getDefaultSetting();

      shrinkOption.quality = 95;
      shrinkOption.purgeExif = false;
      shrinkOption.noEnlarge = false;
      shrinkOption.deleteAll = false;
      shrinkOption.fileNameType = 1;
      
      // Lite choices 1..3 are fixed sizes. Any other value leaves the size unset, so the size
      // dialog (id 3) is shown.
      switch(prefs.getLiteSizeChoice()) {
        case 1:
          shrinkOption.width = 320;
          shrinkOption.height = 240;
          isSizeSet = true;
          break;
        case 2:
          shrinkOption.width = 640;
          shrinkOption.height = 480;
          isSizeSet = true;
          break;
        case 3:
          shrinkOption.width = 1024;
          shrinkOption.height = 768;
          isSizeSet = true;
          break;
        default:
          isSizeSet = false;
      }

      changeOptionNow = false;
    }

    // A fresh option set always restarts at the permission check with no job and no result.
    this.state = STATE_CHECK_PERMISSION;
    this.jobId = 0;

    this.result = null;
  }

  @Override
  public void onJobStarted(long jobId) {
    // Job events that arrive while another state is active are dropped, for example after the
    // result dialog has taken over.
    if (this.state != STATE_SHRINK) {
      TaggedLog.log("IS", "current state is not shrinking but " + this.state + ". ignore the event");
      return;
    }

    if (this.jobId != 0) {
      TaggedLog.log("IS", "jobId is already set?? overwrite " + jobId
                          + " with a new one");
    }

    this.jobId = jobId;
  }

  @Override
  public void onProgress(ShrinkResult result) {
    TaggedLog.log("IS", "EVENT PROGRESS");

    if (this.state != STATE_SHRINK) {
      TaggedLog.log("IS", "current state is not shrinking but " + this.state + ". ignore the event");
      return;
    }

    TaggedLog.log("IS", result.toString());
    // The bar's maximum is the uri count, so the processed count maps directly onto it.
    this.progressDialog.setProgress(result.getProcessedCount());
  }

  /**
   * State machine driving the whole flow. Cases marked "don't break" fall through on purpose, so a
   * single call can run from the permission check to the shrink start. Every other case either
   * returns while it waits for a dialog or callback, or it finishes. Callbacks set the next state
   * and then call this method again.
   */
  protected void updateState() {
    switch (state) {
      case STATE_CHECK_PERMISSION:
        if (ContextCompat.checkSelfPermission(this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
          showPermissionRationale = ActivityCompat.
                  shouldShowRequestPermissionRationale
                          (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

          ActivityCompat
                  .requestPermissions(this,
                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,},
                                      106);
          return;
        }

        state = STATE_ASK_OPTION;

        // don't break;
      case STATE_ASK_OPTION:
        TaggedLog.log("IS", "state=asking_option");

        if (!isSizeSet) {
          DebugLog.log("  should ask size and size is not yet set");
          showDialog(3);
          return;
        }

        if (changeOptionNow) {
          DebugLog.log("  should ask option and option is not yet set");
          showDialog(4);
          return;
        }

        // -1 means no deletion. Deletion of old files runs on its own task, while shrinking starts
        // right away.
        if (shrinkOption.deleteAgeSeconds != -1) {
          DebugLog.log("doDeletionAndShrinking()");

          DeleteTask deleter = new DeleteTask();
          deleter.setContext(this);
          deleter.setListener(new DeleteTask.FileDeleteListener() {
            @Override
            public void onFilesDeleted(int filesDeleted) {
              String text = String
                      .format(getString(R.string.files_deleted), filesDeleted);
              Toast.makeText(getApplicationContext(), text,
                             Toast.LENGTH_SHORT).show();
            }
          });

          deleter.execute(shrinkOption.deleteAgeSeconds);
        }

        // The state is set before the request is built so a later updateState resumes at the
        // shrink step. jobId 0 forces a fresh service job, and result is sized to the number of
        // incoming uris.
        state = STATE_SHRINK;
        jobId = 0;

        uris = new ShrinkRequestData(getUrisFromIntent2(getIntent()));

        result = new ShrinkResult(uris.uriList.size());

        // don't break;
      case STATE_SHRINK:
        TaggedLog.log("IS", "state=shrinking");

        progressDialog = new ProgressDialog(this);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.shrinking_now));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMax(uris.uriList.size());
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            ShrinkActivity.this.finish();
          }

        });

        progressDialog.show();

        // A jobId of 0 means no service job belongs to this activity, so a new one is started. A
        // nonzero id here comes from a saved instance, meaning a job survived recreation, so the
        // activity only re-attaches as observer instead of shrinking the same files twice.
        if (jobId == 0) {
          TaggedLog.log("IS", "jobId=0. start shrinking service");
          TaggedLog.log("IS", "fileNameType=" + shrinkOption.fileNameType);
          ShrinkService
                  .startShrinking(this, uris, this.result, shrinkOption, this);
        } else {
          TaggedLog.log("IS", "jobId=" + jobId + " register observer");
          ShrinkService.registerObserver(this, jobId, this);
        }


        break;

      case STATE_SHOW_FAIL:
        TaggedLog.log("IS", "state=show_fail");

        if (result == null) {
          throw new RuntimeException("shrink result=null");
        }

        AppPrefs appPrefs = AppPrefs.getInstance(this);
        appPrefs.recordFailure();

        showDialog(9);
        return;

      case STATE_ASK_APP:
        TaggedLog.log("IS", "state=asking_app");

        if (result == null) {
          throw new RuntimeException("shrink result=null");
        }

        showDialog(2);
        return;

      case STATE_REVIEW_REQUEST:
        // Dialog 12 is shown only when a review is due; otherwise the flow falls through to the
        // app launch prompt.
        if (rateTracker != null && rateTracker.isReviewDue(System.currentTimeMillis())) {
          showDialog(12);
          return;
        }

        // don't break;
      case STATE_REVIEWING:
        state = STATE_PROMPT_APP_LAUNCH;

        // don't break;
      case STATE_PROMPT_APP_LAUNCH:
        // Dialog 8 is shown only while the push state is OFF_SHOW; otherwise the flow goes
        // straight to finish.
        if (PushStatus.getInstance(this)
                .getState() == PushStatus.PushState.OFF_SHOW) {
          showDialog(8);
          return;
        }

        state = STATE_FINISH;

        // don't break;

      case STATE_FINISH:

        if (getLaunchType(getIntent()) ==
            LaunchType.LAUNCH_TYPE_SHRINK_AND_RETURN) {

          // Return mode only sets the result here; the send mode launches the chosen app. The read
          // grant lets the target open the content uris. Both paths end in finish below.
          setResult(RESULT_OK, appLaunchIntent);
        }
        else {
          appLaunchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          startActivity(appLaunchIntent);
          this.finish();
        }

        AppPrefs appPrefs1 = AppPrefs.getInstance(this);

        final int shrinkCount = appPrefs1.getShrinkCount();

        try {
          // The lite notification fires only on exactly the 20th or 50th shrink, only if the user
          // never shrank several files, and only when its title string is not empty. Failures are
          // swallowed so finishing still happens.
          if (AppConfig.storeFlavor == AppConfig.StoreFlavor.PLAYSTORE_LITE &&
              Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2 &&
              !appPrefs1.hasShrunkMultiple() &&
              (
                  shrinkCount == this.firstNotifyCount ||
                  shrinkCount == this.secondNotifyCount
              )
                  &&
              !TextUtils.isEmpty(getString(R.string.lite_support_multiple_shrinking_notification_title))
          ) {
            ErrorNotifier.showLiteSupportNotification(this);
          }
        } catch(Exception e) {
          // just in case
        }

        try {


          // The review notification requires at least 30 shrinks and 20 days since the first
          // launch. It is shown only when the local hour is 19 to 23 inclusive. setReviewAsked
          // keeps it to one showing.
          if (AppConfig.askReview &&
              Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
              appPrefs1.hasShrunkMultiple() &&
              shrinkCount >= this.reviewNotifyCount &&
              System.currentTimeMillis() - appPrefs1.getFirstLaunchTime() >= TimeUnit.DAYS.toMillis(20) &&
              appPrefs1.isReviewEnabled() &&
              !appPrefs1.isReviewAsked() &&
              !TextUtils.isEmpty(getString(R.string.ask_review_notification_title)) ) {

            Date date = new Date();
            int hours = date.getHours();
            if (hours>=19 && hours <=23) {
              ErrorNotifier.showReviewNotification(this);
              appPrefs1.setReviewAsked();
            }
          }// end of if


        } catch (Exception e) {
          // just in case
        }


        finish();
        return;
      case STATE_FILE_LIMIT:
        showDialog(100);
        return;

      default:
        TaggedLog.log("IS", "unknown state. state=" + state);

        finish();

        return;
    }
  }

  @Override
  public void onJobFinished(ShrinkResult result) {
    TaggedLog.log("IS", "finished processing all files");
    // jobId is cleared after release so onDestroy does not release the same job again.
    ShrinkService.releaseJob(this, jobId);
    jobId = 0;

    this.result = result;
    // Any failed file sends the flow to the result dialog (id 9) instead of finishing.
    if (result.getFailedCount() > 0) {
      this.state = STATE_SHOW_FAIL;
      updateState();

      dismissProgress();
      return;
    }

    if (result.getProcessedCount() == 1 && result.getSucceededCount() == 1) {
      // Integer division truncates: 150000 bytes gives 146 KB.
      long reducedKB = result.getReducedBytes() / 1024;
      Toast.makeText(this, getString(R.string.reduced_size) +
                           reducedKB + "KB", Toast.LENGTH_LONG).show();
    }

    finishShrinking();
  }

  @Override
  public void onServiceKilled() {
    TaggedLog.log("IS", "EVENT_NO_SUCH_JOB service killed? exit.");
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
                                  Intent data) {
    // 100 is the confirmation request and 102 the app choice request from onCreate. Any result
    // other than OK ends the activity. After 100, a pending redirect is left to onResume, which
    // runs after this callback.
    switch (requestCode) {
      case 100:
        if (resultCode != RESULT_OK) {
          finish();
          return;
        }

        if (new StartupFlow().shouldRedirect((Context) this)) {
          return;
        }

        break;
      case 102:
        if (resultCode != RESULT_OK) {
          finish();
          return;
        }

        break;

      default:
        return;
    }

    updateState();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    TaggedLog.log("IS", "onCreateDialog");
    DebugLog.log("onCreateDialog. id=" + id);

    // Dialog ids: 2 app choice, 3 size, 4 option, 8 app launch prompt, 9 result, 12 review
    // confirm, 13 permission, 100 file limit. Any other id yields null.
    switch (id) {
      case 8:
        return createPromptDialog(id);
      case 9:
        return ShrinkActivity.this.createResultDialog();
      case 2:
        return createAppLaunchDialog();
      case 3:
        return createAskSizeDialog();
      case 4:
        return createAskOptionDialog();
      case 100:
        return MessageDialog.create(this);
      case 13:
        return createPermissionDialog();
      case 12:
        return createErrorDialog(id);

    }

    return null;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    DebugLog.close();

    // A finishing activity releases its job. One that is only being recreated detaches by
    // registering a null observer, so the service stops calling into this instance. The saved
    // jobId lets the new instance re-attach.
    if (jobId != 0) {
      if (isFinishing()) {
        ShrinkService.releaseJob(this, jobId);
      } else {
        ShrinkService.registerObserver(this, jobId, null);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    // 106 is the request made from updateState, and 107 is the one made from the allow button of
    // dialog 13. Results arriving after the flow has left the permission state are ignored.
    switch (requestCode) {
      case 106: {
        if (state != STATE_CHECK_PERMISSION) {
          return;
        }

        if (ContextCompat.checkSelfPermission(this,
                      Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
          state = STATE_ASK_OPTION;
          updateState();
        } else {
          showDialog(13);
        }

        return;
      }

      case 107: {
        if (state != STATE_CHECK_PERMISSION) {
          return;
        }

        if (ContextCompat.checkSelfPermission(this,
                      Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

          showDialog(13);


          // When no rationale was due before the request, the system dialog may not appear at all.
          // App settings are opened so the user can grant storage there, with dialog 13 still
          // shown behind.
          if (!showPermissionRationale) {
            Intent intent=new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
          }

          return;
        }

        state = STATE_ASK_OPTION;
        updateState();
        return;
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Resumes after the review step: the user left to review (STATE_REVIEWING) and has now
    // returned.
    if (state==STATE_REVIEWING) {
      state = STATE_PROMPT_APP_LAUNCH;
      updateState();
    }

    StartupFlow flow = new StartupFlow();
    if (!flow.isActive(this))
      return;

    flow.onResumed(this);

    if (flow.requiresConfirmation(this)) {
      flow.requestConfirmation(this, true, 100);
    } else if (flow.shouldRedirect((Context) this)) {
      flow.redirect(this, getIntent());
      finish();
    } else {
      PushStatus.getInstance(this).update();
    }
  }



  /**
   * Shrink counts that trigger the lite notification (20, 50) and the review notification (30 or
   * more).
   */
  final int firstNotifyCount = 20;
  final int secondNotifyCount = 50;
  final int reviewNotifyCount = 30;



                                   

  @Override
  protected void onSaveInstanceState(
          Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    DebugLog.log("onSaveInstanceState()");


    // Keys must match those read in restoreState.
    savedInstanceState.putSerializable("shrinkOption", shrinkOption);
    savedInstanceState.putBoolean("isSizeSet", isSizeSet);
    savedInstanceState.putBoolean("changeOptionNow", changeOptionNow);

    savedInstanceState.putInt("state", state);

    savedInstanceState.putLong("jobId", jobId);

    savedInstanceState.putParcelable("uris", Parcels.wrap(uris));
    savedInstanceState.putParcelable("result", Parcels.wrap(result));
    savedInstanceState.putParcelable("appLaunchIntent",
                                     appLaunchIntent);

    savedInstanceState.putBoolean("permissionRequestShownBefore",
                                  permissionRequestShown);
  }
}
