/*
 * Runs the app's main screen: an easy/advanced mode switch stored in ShrinkPrefs, startup gating
 * through StartupFlow, and numbered dialogs built through the platform's showDialog/onCreateDialog
 * cache. onCreate installs a crash handler and records launch and session counts; it may hand off
 * to another activity before the launch is counted. onResume then checks readiness, the EULA and
 * forwarding again before it checks storage and, optionally, phone-state permissions. The
 * permissionRequested flag is shared by onResume, requestStoragePermission and the saved instance
 * state, so the automatic permission prompt is not repeated after recreation. Folders chosen in
 * the document tree picker are saved with persisted read/write access.
 */
package com.gmail.anolivetree;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.gmail.anolivetree.config.AppConfig;
import com.gmail.anolivetree.dialog.AboutDialog;
import com.gmail.anolivetree.dialog.ConfirmDialogs;
import com.gmail.anolivetree.dialog.NoticeDialogs;
import com.gmail.anolivetree.dialog.SizePickerDialog;
import com.gmail.anolivetree.notification.ErrorNotifier;
import com.gmail.anolivetree.push.PushStatus;
import com.gmail.anolivetree.push.PushTestSender;
import com.gmail.anolivetree.review.RateTracker;
import com.gmail.anolivetree.shortcut.ShortcutIntents;
import com.gmail.anolivetree.setup.SessionTracker;
import com.gmail.anolivetree.setup.StartupTasks;
import com.gmail.anolivetree.imageshrinklite.R;
import com.gmail.anolivetree.launch.LaunchNotifier;
import com.gmail.anolivetree.util.AppPrefs;
import com.gmail.anolivetree.util.DebugLog;
import com.gmail.anolivetree.licenseemu.AuthEmulator;
import com.gmail.anolivetree.lib.CrashHandler;
import com.gmail.anolivetree.lib.DeleteTask;
import com.gmail.anolivetree.lib.DeviceInfo;
import com.gmail.anolivetree.lib.PersistedUriEntry;
import com.gmail.anolivetree.lib.ShrinkPrefs;

public class ImageShrinkActivity extends Activity {
    public static final int[] qualityOptions = new int[] {75, 85, 95, 100};
    /**
     * Entries after the first are durations in seconds: 60*60*24 = 86400 for one day, then two,
     * three and seven days (604800); the first entry is -1 rather than a duration.
     */
    public static final int[] expiryOptions = new int[] {-1, 60*60*24, 60*60*24*2, 60*60*24*3, 60*60*24*7 };
    RateTracker reviewRequest;
    private ShrinkPrefs settings;
    private ViewFlipper modeFlipper;
    private ToggleButton easyButton;
    private ToggleButton advancedButton;
    /**
     * Captured just before the request with code 105, so the result handler knows whether a
     * rationale was being offered at that moment.
     */
    private boolean rationaleNeeded;

    /**
     * Created when the user confirms deletion and closed by the delete listener; it stays null
     * until the first delete.
     */
    private ProgressDialog deleteProgress = null;

    private void initViews() {
        modeFlipper = (ViewFlipper)findViewById(R.id.flipper);
        easyButton = (ToggleButton)findViewById(R.id.buttonEasy);
        advancedButton = (ToggleButton)findViewById(R.id.buttonAdvanced);

        // MODE
        showMode(settings.isAdvancedMode());
        // The two toggles work as a pair: a change to either one stores the mode and calls
        // showMode, whose setChecked calls fire the other listener once. That second pass sets the
        // same states again, and setChecked only notifies on a real change, so the chain stops
        // there. Unchecking the easy button therefore switches to advanced mode.
        easyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.setAdvancedMode(!b);
                showMode(!b);
            }
        });
        advancedButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.setAdvancedMode(b);
                showMode(b);
            }
        });


        // Runs after the mode views are wired, with the same ShrinkPrefs instance the listeners
        // write to.
        StartupTasks.run(this, settings);
        SessionTracker.init(this, settings);
    }

    private boolean resumed = false;
    /**
     * Restored from the saved instance state in onCreate, so a rotation does not trigger the
     * automatic prompt in onResume again.
     */
    private boolean permissionRequested = false;
    private void requestStoragePermission(View v) {
        permissionRequested = true;

        rationaleNeeded = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Code 105 is the only request code that onRequestPermissionsResult acts on; the automatic
        // request in onResume uses 104.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 105);
    }

    private void openExternalLink(final String url) {
        String disclaimer = getString(R.string.external_link_disclaimer);
        // With an empty disclaimer the link opens at once; otherwise the ACTION_VIEW intent starts
        // only after the user confirms.
        if (TextUtils.isEmpty(disclaimer)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(disclaimer);
            builder.setPositiveButton(R.string.external_link_proceed, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.external_link_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            });
            builder.create().show();
        }
    }

    private void showMode(boolean isAdvanced) {
        // Index 1 is shown for advanced mode and index 0 otherwise, and the toggles follow it:
        // showMode(true) shows child 1, unchecks easy and checks advanced.
        modeFlipper.setDisplayedChild(isAdvanced ? 1 : 0);
        easyButton.setChecked(!isAdvanced);
        advancedButton.setChecked(isAdvanced);
    }

    public static boolean isLaunchedFromPush(Intent intent) {
        // Returns false for a null intent, and also when the "push" extra is absent, because the
        // default is false.
        return intent != null && intent.getBooleanExtra("push", false);
    }

    private void dismissDeleteProgress() {
        if (deleteProgress != null) {
            try {
                // Any exception from dismiss is discarded, so the toast in onDeleted is still
                // shown.
                deleteProgress.dismiss();
            } catch (Exception e) {

            }
        }
    }

    private Dialog createDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.delete_confirm)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.delete_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                DebugLog.log("IS", "doDeleting");
                                // The indeterminate progress dialog is kept in deleteProgress so
                                // that onDeleted can close it when the task reports back.
                                deleteProgress = ProgressDialog.show(ImageShrinkActivity.this, "",
                                        getString(R.string.deleting_now), true);

                                DeleteTask deleteTask = new DeleteTask();
                                deleteTask.setContext(ImageShrinkActivity.this);
                                deleteTask.setListener(new DeleteTask.FileDeleteListener() {
                                    @Override
                                    public void onDeleted(int numberOfDeleted) {
                                        dismissDeleteProgress();
                                        // numberOfDeleted fills the placeholder in files_deleted;
                                        // for example, 3 deleted files put 3 into the message.
                                        Toast.makeText(getApplicationContext(),
                                                String.format(getString(R.string.files_deleted), numberOfDeleted),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                                deleteTask.execute(0);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.delete_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling leaves the managed dialog cached, so a later
                                // showDialog(1) reuses it.
                                dialog.cancel();
                            }
                        });

        return builder.create();
    }

    private Dialog createSizeDialog() {
        // The picker starts from the stored custom size. After a pick, the button label is rebuilt
        // from the stored values, so 800 and 600 become "800x600".
        return SizePickerDialog.create(this, settings.getCustomWidth(), settings.getCustomHeight(), new SizePickerDialog.SizePickerListener() {
            @Override
            public void onSizeSelected(int width, int height) {
                settings.setCustomSize(width, height);
                ((Button)findViewById(R.id.customSizeButton))
                        .setText(String.format("%dx%d", settings.getCustomWidth(), settings.getCustomHeight()));
            }
        });
    }

    private Dialog createAboutDialog() {
        return AboutDialog.create(this);
    }

    public Dialog createNoticeDialog(int id) {
        // Id 8, shown on a fresh start when push is in OFF_SHOW, sets the first flag; id 7, from
        // the push menu item, does not. Dismissing calls removeDialog, so the next showDialog
        // builds a new dialog instead of reusing the cached one.
        return NoticeDialogs.create(this, id == 8, true, new NoticeDialogs.NoticeDialogListener() {
            @Override
            public void onAction() {

            }

            @Override
            public void onDismiss() {
                removeDialog(id);
            }
        });
    }

    public Dialog createConfirmDialog(int id) {
        // Only confirming removes dialog 11 from the managed cache; cancelling keeps it cached for
        // the next showDialog(11).
        return ConfirmDialogs.create(this, new ConfirmDialogs.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                removeDialog(id);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * The privacy-policy menu item passes 101 directly, and that code is not one onActivityResult
     * checks.
     */
    private static final int REQUEST_CODE_DOCOMO_EULA = 100;
    private static final int REQUEST_CODE_SELECT = 102;
    private static final int REQUEST_CODE_SAF = 103;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Declining the EULA screen or the selection screen launched by StartupFlow finishes this
        // activity.
        if (requestCode == REQUEST_CODE_DOCOMO_EULA) {
            if (resultCode != RESULT_OK) {
                finish();
                return;
            }
        } else if (requestCode == REQUEST_CODE_SELECT) {
            if (resultCode != RESULT_OK) {
                finish();
                return;
            }
        } else if (requestCode == REQUEST_CODE_SAF) {
            if (resultCode == RESULT_OK) {
                // 0. check api level
                if (Build.VERSION.SDK_INT < 21) {
                    // Returning here also skips SessionTracker.onFolderPickerResult below.
                    return;
                }

                // 1. save the selected tree
                Uri treeUri = data.getData();

                // Turns the tree URI into the URI of the tree's root document so that its display
                // name can be queried.
                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                        DocumentsContract.getTreeDocumentId(treeUri));

                String displayName = null;
                Cursor cursor = null;
                try {
                    ContentResolver resolver = getContentResolver();
                    cursor = resolver.query(docUri, null, null, null, null);

                    // Only the first row is read; the finally block closes the cursor even if the
                    // column lookup throws.
                    cursor.moveToNext();

                    int columnIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                    displayName = cursor.getString(columnIndex);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // The display name and tree URI are stored together before the grant is persisted.
                DeviceInfo.getInstance(this).addUriEntry(PersistedUriEntry.create(displayName, treeUri));

                // 2. save the access to retain across reboots
                int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            }

            // called even if no folder was chosen
            SessionTracker.onFolderPickerResult(this, settings);
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed first so that failures in the rest of onCreate also reach CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

        // PUSH
        if (AppConfig.pushConfig != null) {
            // A recreated activity still carries the original intent, so checking
            // savedInstanceState stops a rotation from counting as another notification launch.
            boolean launchedByPush = isLaunchedFromPush(getIntent()) && savedInstanceState == null;
            LaunchNotifier notifier = new LaunchNotifier();
            notifier.notifyLaunch(this,
                    notifier.loadState(this),
                    launchedByPush ?
                            LaunchNotifier.LaunchType.LaunchedFromNotification :
                            LaunchNotifier.LaunchType.NormalLaunch,
                    null);
        }

        // The count is 0 only before incrementLaunchCount below. A first run that breaks out at
        // the StartupFlow hand-off leaves it at 0, so the broadcast is sent again on the next
        // launch.
        if (AppPrefs.getInstance(this).getLaunchCount() == 0 && AppConfig.installShortcut) {
            DebugLog.log("IS", "installing shortcut");
            sendBroadcast(ShortcutIntents.createInstallIntent(this, ShortcutIntents.createShortcutIntent(this)));
        }

        // Must exist before initViews, which reads and writes the mode through it.
        this.settings = new ShrinkPrefs(this);
        this.reviewRequest = new RateTracker(this, 2080001);

        // increase the session count of this app
        if (savedInstanceState == null) {
            // Sessions are counted only on a fresh start, not on recreation.
            reviewRequest.countSession(System.currentTimeMillis());
            if (reviewRequest.needsInit()) {
                reviewRequest.init(AppConfig.reviewTarget, new RateTracker.ReviewRequestListener() {
                });
            }
        }

        StartupFlow firstActivityFlow = new StartupFlow();
        // The layout is set before initViews because its findViewById calls need the inflated
        // views.
        setContentView(R.layout.main_base);

        initViews();

        // The do/while(false) block lets break skip the launch-count increment and the review
        // prompt when StartupFlow starts another activity.
        do {
            if (savedInstanceState == null) {
                if (PushStatus.getInstance(this).getState() == PushStatus.PushState.OFF_SHOW) {
                    showDialog(8);
                }

                if (firstActivityFlow.launchIfNeeded(this, REQUEST_CODE_SELECT)) {
                    break;
                }

            } else {
                // Notice dialog 8 and the StartupFlow hand-off are skipped on this path; only the
                // permission flag is restored.
                permissionRequested = savedInstanceState.getBoolean("permissionRequestShownBefore", false);
            }

            AppPrefs.getInstance(this).incrementLaunchCount();

            if (reviewRequest != null && reviewRequest.shouldShowRequest(System.currentTimeMillis())) {
                // Shows the confirm dialog, which stays cached until the user confirms it.
                showDialog(11);
            }
        } while(false);

        // init runs on every path through the block above, including after the break.
        firstActivityFlow.init(this);

        if (!firstActivityFlow.isReady(this)) {
            return;
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        DebugLog.log("IS", "onCreateDialog");
        // Ids map to: 1 delete, 5 custom size, 6 about, 7 and 8 notice, 11 confirm; any other id
        // gives null.
        switch(id) {
            case 1 :
            {
                return createDeleteDialog();
            }
            case 5 :
            {
                return createSizeDialog();
            }
            case 6: {
                return createAboutDialog();
            }
            case 7: {
                return createNoticeDialog(id);
            }
            case 8: {
                return createNoticeDialog(id);
            }
            case 11: {
                return createConfirmDialog(id);
            }

            default: {
                return null;
            }
        }
    }

    // overflow menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        // Link items whose URL is empty in AppConfig are removed, so each link item that remains
        // has a target.
        if (TextUtils.isEmpty(AppConfig.eulaUrl)) {
            menu.removeItem(R.id.eula);
        }
        if (TextUtils.isEmpty(AppConfig.inquiryUrl)) {
            menu.removeItem(R.id.inquiry);
        }
        if (TextUtils.isEmpty(AppConfig.faqUrl)) {
            menu.removeItem(R.id.faq);
        }
        // The literal "lite" never contains the searched text, so this item is always removed.
        if (!"lite".contains("docomo")) {
            menu.removeItem(R.id.docomoPrivacyPolicy);
        }
        if (TextUtils.isEmpty(AppConfig.whatsNewUrl)) {
            menu.removeItem(R.id.whatsnew);
        }
        if (!AppConfig.pushMenuEnabled) {
            menu.removeItem(R.id.push);
        }
        // The full-version item is kept only in the PLAYSTORE_LITE distribution.
        if (AppConfig.distribution != AppConfig.Distribution.PLAYSTORE_LITE) {
            menu.removeItem(R.id.fullVersion);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch(id) {
            // Link items go through openExternalLink, so the disclaimer dialog applies to each of
            // them.
            case R.id.eula : {
                openExternalLink(AppConfig.eulaUrl);
                return true;
            }
            case R.id.inquiry : {
                openExternalLink(AppConfig.inquiryUrl);
                return true;
            }
            case R.id.whatsnew : {
                openExternalLink(AppConfig.whatsNewUrl);
                return true;
            }
            case R.id.help1 : {
                // Both help items open HelpActivity and differ only in the layout resource passed
                // in the "layout" extra.
                Intent intent = new Intent(this, HelpActivity.class);
                intent.putExtra("layout", R.layout.help1);
                startActivity(intent);
                return true;
            }
            case R.id.help2 : {
                Intent intent = new Intent(this, HelpActivity.class);
                intent.putExtra("layout", R.layout.help2);
                startActivity(intent);
                return true;
            }
            case R.id.faq : {
                openExternalLink(AppConfig.faqUrl);
                return true;
            }

            case R.id.docomoPrivacyPolicy : {
                // Uses request code 101, which onActivityResult does not check, so closing this
                // screen does not finish the activity.
                new StartupFlow().showEula(this, false, 101);
                return true;
            }
            case R.id.fullVersion : {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.example.imageshrink"));
                startActivity(intent);
                return true;
            }
            case R.id.push : {
                // Shows notice dialog 7, which is built with the first flag set to false.
                showDialog(7);
                return true;
            }
            case R.id.about : {
                showDialog(6);
                return true;
            }
            default : {
                // debug menu items are matched by their title
                switch (item.getTitle().toString()) {
                    // These titles must match exactly; any other title falls through to the
                    // superclass below.
                    case "show debug error Notification": {
                        ErrorNotifier.showErrorNotification(this, new RuntimeException("error"));
                        return true;
                    }
                    case "show reviewRequest notification": {
                        ErrorNotifier.showReviewRequestNotification(this);
                        return true;
                    }
                    case "show Lite limitation notification": {
                        ErrorNotifier.showLiteLimitationNotification(this);
                        return true;
                    }
                    case "emulate docomo auth next time": {
                        new AuthEmulator(this).setAuthRequiredNextTime(true);
                        Toast.makeText(this, "next sharing requires auth", Toast.LENGTH_LONG).show();
                        return true;
                    }
                    case "clear docomo auth": {
                        new StartupFlow().clearAuth(this);
                        Toast.makeText(this, "auth cleared", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    case "clear PushMaker push": {
                        PushStatus.getInstance(this).clear();
                        Toast.makeText(this, "push status cleared", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    case "show PushMaker push": {
                        PushTestSender.showPush(this, "hello", "aaa", "vereq=2080001");
                        return true;
                    }
                    case "clear review xml pref": {
                        reviewRequest.clear();
                        Toast.makeText(this, "review pref cleared", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    default: {
                        return super.onOptionsItemSelected(item);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 105 from the allow button is handled; the 104 request made in onResume gets no
        // follow-up here.
        switch (requestCode) {
            case 105: {
                // If the check is not PERMISSION_GRANTED and rationaleNeeded was false when the
                // request was made, this app's page in system settings is opened; grantResults is
                // not read.
                if (android.support.v4.a.b.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        && !rationaleNeeded) {
                    Intent appSettings = new Intent();
                    appSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                    // A "package" URI built from this app's package name selects its details page.
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    appSettings.setData(uri);

                    startActivity(appSettings);
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        // A new StartupFlow is made on each resume. Its checks run in order, and each early return
        // skips the permission handling below.
        StartupFlow firstActivityFlow = new StartupFlow();

        if (!firstActivityFlow.isReady(this)) {
            return;
        }

        firstActivityFlow.update(this);

        if (firstActivityFlow.needsEula(this)) {
            firstActivityFlow.showEula(this, true, REQUEST_CODE_DOCOMO_EULA);
            return;
        }

        // Forwarding hands the current intent to StartupFlow and finishes this activity, so
        // nothing after this point runs.
        if (firstActivityFlow.shouldForward((Context)this)) {
            firstActivityFlow.forward(this, getIntent());
            finish();
            return;
        }

        PushStatus.getInstance(this).refresh();

        // check Marshmallow storage permission
        View permissionLayout = findViewById(R.id.permissionLayout);
        // Both checks are repeated on each resume, so the banner reflects permission changes made
        // in system settings while the activity was paused.
        boolean storagePermissionRemoved = android.support.v4.a.b.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
        // Phone state counts only when AppConfig.requestPhoneState is set; otherwise
        // readStateRemoved is false.
        boolean readStateRemoved = AppConfig.requestPhoneState &&
                android.support.v4.a.b.a(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED;
        if (storagePermissionRemoved) {
            permissionLayout.setVisibility(View.VISIBLE);
            // The allow button goes through requestStoragePermission, which sets
            // permissionRequested and uses code 105.
            View.OnClickListener listener = v -> requestStoragePermission(v);
            findViewById(R.id.allowButton).setOnClickListener(listener);
        } else {
            permissionLayout.setVisibility(View.GONE);
        }

        // For example, with storage granted but phone state denied, both permissions are still
        // requested together under code 104.
        if ((storagePermissionRemoved || readStateRemoved) && !permissionRequested) {
            // Set before requesting because the permission dialog pauses and resumes the activity,
            // which would otherwise request again.
            permissionRequested = true;
            if (readStateRemoved) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 104);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 104);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that the restore in onCreate can carry the flag into the recreated activity.
        outState.putBoolean("permissionRequestShownBefore", permissionRequested);
    }

}
