/*
 * Binds the advanced settings screen's widgets to a PrefManager. initView looks up each spinner,
 * checkbox and button in the activity's current layout and fills it from stored preferences. It
 * then installs listeners that write each spinner or checkbox change straight back to the same
 * PrefManager. The delete and custom-size buttons only ask the activity to show a dialog by id, so
 * the activity must handle those ids. The three app-choice spinners share setAppSpinner, which
 * maps selections to and from a PrefAppLaunch chosen by PrefWhich, while isFull decides which
 * controls are enabled and which upgrade notes are visible.
 */
package com.gmail.anolivetree.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.gmail.anolivetree.imageshrinklite.ImageShrinkBaseActivity;
import com.gmail.anolivetree.imageshrinklite.R;
import com.gmail.anolivetree.lib.OutputDirManager;
import com.gmail.anolivetree.lib.PrefAppLaunch;
import com.gmail.anolivetree.lib.PrefManager;
import com.gmail.anolivetree.lib.SizeManager;
import com.gmail.anolivetree.lib.listviewutil.ActivityAdapterSmall;
import com.gmail.anolivetree.lib.listviewutil.ImageChooseIntent;
import com.gmail.anolivetree.lib.listviewutil.ListItem;
import com.gmail.anolivetree.lib.listviewutil.ShareIntent;

import java.util.ArrayList;
import java.util.List;

public class AdvancedSettingView {

	/**
	 * Picks which of the three stored app preferences setAppSpinner works on; the same value
	 * drives both the initial-selection switch and the save switch in its listener.
	 */
	enum PrefWhich {
		PrefAppImageChooser,
		PrefAppSendSingle,
		PrefAppSendMulti
	}


	/**
	 * Every lookup is a findViewById on the activity, so this must run after the layout holding
	 * all these ids is set. With isFull false the days spinner is still filled below but stays
	 * disabled, and the link text is shown with tappable links.
	 */
	public static void initView(final Activity activity, final PrefManager pref, boolean isFull){
		
		final TextView fullVerLinkTextView = (TextView)activity.findViewById(R.id.fullVerLink);
		final TextView autoDeleteTextView = (TextView)activity.findViewById(R.id.autoDeleteTextView);
		final Spinner daysSpinner = (Spinner)activity.findViewById(R.id.DaysSpinner);
		if(isFull == false){
			fullVerLinkTextView.setVisibility(View.VISIBLE);
			fullVerLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
			daysSpinner.setEnabled(false);
			activity.findViewById(R.id.autoDeleteTextViewFullVer).setVisibility(View.VISIBLE);
		}else{
			fullVerLinkTextView.setVisibility(View.GONE);
			daysSpinner.setEnabled(true);
			activity.findViewById(R.id.autoDeleteTextViewFullVer).setVisibility(View.GONE);
		}

		final Spinner sizeSpinner = (Spinner)activity.findViewById(R.id.SizeSpinner);	
		// The size list depends on isFull, and the stored value from getImageSizeIdx is applied as
		// a raw position into whatever list is built here, so reordering the entries changes what
		// saved indices mean.
		SizeManager sizeList = SizeManager.createSettingAdvanced(activity.getResources(), isFull);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity,
				android.R.layout.simple_spinner_item, sizeList.getCharSequence());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sizeSpinner.setAdapter(adapter);
		sizeSpinner.setSelection(pref.getImageSizeIdx());
		sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				pref.setImageSizeIdx(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}
		});
		
		
		final Spinner qualitySpinner = (Spinner)activity.findViewById(R.id.QualitySpinner);
		adapter = ArrayAdapter.createFromResource(activity, R.array.Q,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		qualitySpinner.setAdapter(adapter);
		qualitySpinner.setSelection(pref.getQualityIdx());
		qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				pref.setQualityIdx(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});


		// This is the same view as daysSpinner above, looked up again by the same id, so the
		// enabled state chosen by isFull still applies.
		final Spinner dlDeleteDaySpinner = (Spinner)activity.findViewById(R.id.DaysSpinner);
		adapter = ArrayAdapter.createFromResource(activity, R.array.days,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dlDeleteDaySpinner.setAdapter(adapter);
		dlDeleteDaySpinner.setSelection(pref.getDayIdx());
		dlDeleteDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                pref.setDayIdx(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

		   });

		// The button only opens the dialog; deleting the images is up to the activity's handling
		// of that dialog id.
		final Button deleteButton = (Button)activity.findViewById(R.id.Button01);
		deleteButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				activity.showDialog(ImageShrinkBaseActivity.DIALOG_DELETE_SHRUNK_IMAGES_ID);
			}
		});

		
		final CheckBox keepGpsCheckBox = (CheckBox)activity.findViewById(R.id.KeepGpsCheckBox);
		keepGpsCheckBox.setChecked(pref.getKeepGps());
		keepGpsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				pref.setKeepGps(isChecked);
			}
		});
		
		final CheckBox keepDateCheckBox = (CheckBox)activity.findViewById(R.id.KeepDateCheckBox);
		keepDateCheckBox.setChecked(pref.getKeepDate());
		keepDateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				pref.setKeepDate(isChecked);
			}
		});
		
		final CheckBox keepAllExifCheckBox = (CheckBox)activity.findViewById(R.id.KeepAllExifCheckBox);
		keepAllExifCheckBox.setChecked(pref.getKeepAllExif());
		// While keep-all-EXIF is on, the GPS and date boxes cannot be changed, but their own
		// stored values are kept.
		keepGpsCheckBox.setEnabled(!pref.getKeepAllExif());
		keepDateCheckBox.setEnabled(!pref.getKeepAllExif());
		keepAllExifCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				pref.setKeepAllExif(isChecked);
				// The enabled states are recomputed from the value just saved, so the boxes always
				// follow the stored keep-all-EXIF setting.
				keepGpsCheckBox.setEnabled(!pref.getKeepAllExif());
				keepDateCheckBox.setEnabled(!pref.getKeepAllExif());
			}
		});
		
		
		final Spinner filenameSpinner = (Spinner)activity.findViewById(R.id.FilenameSpinner);
		adapter = ArrayAdapter.createFromResource(activity, R.array.filename,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filenameSpinner.setAdapter(adapter);
		// The filename type is stored 1-based while spinner positions are 0-based, hence the -1
		// here and the +1 in the listener; for example, stored type 2 selects position 1, and
		// choosing position 0 saves type 1.
		filenameSpinner.setSelection(pref.getFileNameType() - 1);
		filenameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                pref.setFileNameType(position + 1); 
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing
            }
		});

		final CheckBox showOptionsDialogCheckBox = (CheckBox)activity.findViewById(R.id.showOptionsDialogCheckBox);
		showOptionsDialogCheckBox.setChecked(pref.getShouldAskOptions());
		showOptionsDialogCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				pref.setShouldAskOptions(isChecked);
			}
		});

		final Button customSizeButton = (Button)activity.findViewById(R.id.customSizeButton);
		// The label shows the current custom size as width and height, for example 800x600 for a
		// width of 800 and a height of 600.
		customSizeButton.setText(String.format("%dx%d",pref.getCustomWidth(), pref.getCustomHeight()));
		customSizeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				activity.showDialog(ImageShrinkBaseActivity.DIALOG_CHANGE_CUSTOM_SIZE);
			}
		});

		final Spinner dirSpinner = (Spinner)activity.findViewById(R.id.DirsSpinner);
		final OutputDirManager dirmanager = OutputDirManager.getInstance(activity);
		ArrayList<String> dirlist = dirmanager.getStorageDirList();
		String outputDir = dirmanager.getOutputDir();
		// indexOf compares with String.equals, so if the current output directory is not one of
		// the listed storage directories, the spinner falls back to the first entry.
		int idx = dirlist.indexOf(outputDir);
		if(idx == -1) {
			idx = 0;
		}
		ArrayAdapter<String> dirAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, dirlist);
		dirAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dirSpinner.setAdapter(dirAdapter);
		dirSpinner.setSelection(idx);

		dirSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				// The item is the directory path string taken from dirlist, handed to the manager
				// unchanged.
				String dirfullname = (String)parent.getItemAtPosition(position);
				dirmanager.setOutputDirFromList(dirfullname);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Each app spinner gets a freshly built list, and setAppSpinner inserts an entry at index
		// 0 of it, so these lists must accept insertion.
		List<ListItem> appslist = ImageChooseIntent.getAppsList(activity.getPackageManager());
		Spinner appsSpinner = (Spinner)activity.findViewById(R.id.AppChooseImageSpinner);
		setAppSpinner(appsSpinner, appslist, pref, PrefWhich.PrefAppImageChooser);

		appslist = ShareIntent.getAppsList("image/jpeg", 1, activity.getPackageManager());
		appsSpinner = (Spinner)activity.findViewById(R.id.AppSendSingleImageTo);
		setAppSpinner(appsSpinner, appslist, pref, PrefWhich.PrefAppSendSingle);

		View sendLayout = activity.findViewById(R.id.AppSendMultiLayout);
		appslist = ShareIntent.getAppsList("image/*", 2, activity.getPackageManager());
		// The multi-send section appears only on DONUT or later and only when at least one app is
		// listed; otherwise the whole layout is hidden and that preference is neither shown nor
		// changed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT && appslist.size() != 0){
			sendLayout.setVisibility(View.VISIBLE);
			appsSpinner = (Spinner)activity.findViewById(R.id.AppSendMultipleImagesTo);
			setAppSpinner(appsSpinner, appslist, pref, PrefWhich.PrefAppSendMulti);
			// In the non-full case the spinner is still filled and shows the stored choice, but it
			// is disabled and the upgrade note is shown.
			if(isFull){
				activity.findViewById(R.id.AppSendMultipleImagesTo).setEnabled(true);
				activity.findViewById(R.id.AppSendMultiLayoutFullVer).setVisibility(View.GONE);
			}else{
				activity.findViewById(R.id.AppSendMultipleImagesTo).setEnabled(false);
				activity.findViewById(R.id.AppSendMultiLayoutFullVer).setVisibility(View.VISIBLE);
			}
		} else {
			sendLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Index 0 is always the inserted "ask always" entry, and a null PrefAppLaunch stands for it in
	 * both directions: a null stored app selects position 0, and choosing position 0 saves null.
	 */
	static void setAppSpinner(Spinner appsSpinner, final List<ListItem> list, 
			final PrefManager pref, final PrefWhich which) {
		
		Context context = appsSpinner.getContext();
		list.add(0, ListItem.newEmptyItem(null, context.getString(R.string.size_ask_always)));
		ActivityAdapterSmall adapter = new ActivityAdapterSmall(context, list);
		appsSpinner.setAdapter(adapter);
		
		// Below GINGERBREAD the spinner is given the platform's default button background.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
			appsSpinner.setBackgroundResource(android.R.drawable.btn_default);
		}
		
		PrefAppLaunch app = null;
		switch(which){
		case PrefAppImageChooser:
			app = pref.getAppImagechooser();
			break;
		case PrefAppSendSingle:
			app = pref.getAppSendSingle();
			break;
		case PrefAppSendMulti:
			app = pref.getAppSendMulti();
			break;
		}
		
		// selected stays -1 when there is no stored app, when its package or class name is empty,
		// or when no listed app matches it.
		int selected = -1;
		if(app != null){
			String pkg = app.getPackageName();
			String cls = app.getClassName();
			if(!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(cls)){
				// The loop starts at 1 to skip the placeholder; the first entry whose package and
				// class both equal the stored ones wins.
				for(int i=1; i<list.size(); i++){
					if(pkg.equals(list.get(i).packageName) &&
							cls.equals(list.get(i).className)){
						selected = i;
						break;
					}
				}
			}
		}
		
		// An unmatched stored app, such as one no longer installed, shows as "ask always",
		// although the stored preference itself is not cleared here.
		if(selected >= 0){
			appsSpinner.setSelection(selected);
		}else{
			appsSpinner.setSelection(0);
		}
		
		appsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				
				PrefAppLaunch app = null;
				// position indexes the same list given to the adapter, placeholder included, so
				// list.get(position) matches the row the user picked, and the intent type is saved
				// along with the package and class.
				if(position != 0){
					ListItem item = list.get(position);
					String pkg = item.packageName;
					String cls = item.className;
					int type = item.mIntentType;
					app = PrefAppLaunch.newInstance(pkg, cls, type); 
				}
				
				switch(which){
				case PrefAppImageChooser:
					pref.setAppImageChooser(app);
					break;
				case PrefAppSendSingle:
					pref.setAppSendSingle(app);
					break;
				case PrefAppSendMulti:
					pref.setAppSendMulti(app);
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
	}
	
}
