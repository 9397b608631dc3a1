/*
 * Binds the easy settings screen to a PrefManager: initView fills the size spinner from
 * SizeManager's easy list, selects the stored easy-size index and saves each new position back. It
 * also wires the delete-all button to ask the activity for the delete-shrunk-images dialog, so it
 * must run after the activity's layout with these ids is set.
 */
package com.gmail.anolivetree.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.gmail.anolivetree.imageshrinklite.ImageShrinkBaseActivity;
import com.gmail.anolivetree.imageshrinklite.R;
import com.gmail.anolivetree.lib.PrefManager;
import com.gmail.anolivetree.lib.SizeManager;

public class EasySettingView{
	
	public static void initView(final Activity activity, final PrefManager pref){

		SizeManager sizeList = SizeManager.createSettingEasy(activity.getResources());
		Spinner spinner = (Spinner)activity.findViewById(R.id.easySizeSpinner);
		ArrayAdapter<CharSequence> easySizeAdapter = new ArrayAdapter<CharSequence>(activity,
				android.R.layout.simple_spinner_item, sizeList.getCharSequence());
		easySizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(easySizeAdapter);
		// The easy size index is a separate preference from the advanced screen's size index, so
		// the two screens keep their own selections.
		spinner.setSelection(pref.getEasyImageSizeIdx());
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				pref.setEasyImageSizeIdx(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}
		});

		final View easyDeleteAll = activity.findViewById(R.id.easyDeleteAllButton);
		easyDeleteAll.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				activity.showDialog(ImageShrinkBaseActivity.DIALOG_DELETE_SHRUNK_IMAGES_ID);
			}
		});
		
	}
}
