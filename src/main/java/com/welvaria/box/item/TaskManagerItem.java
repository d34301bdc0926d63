/*
 * Defines a left-page task manager entry whose click runs the base click handling and then
 * launches TaskManagerActivity as a separate activity.
 */
package com.welvaria.box.item;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.welvaria.box.R;
import com.welvaria.box.api.component.BaseComponent;
import com.welvaria.box.ui.TaskManagerActivity;

public class TaskManagerItem extends BaseComponent{

	@Override
	public String getTitle() {
		return getResources().getString(R.string.task_manager);
	}

	@Override
	public Drawable getIcon() {
		return getResources().getDrawable(R.drawable.task_manager);
	}
	
	@Override
	public void onClick(View v) {
		// The base handling runs first, before the activity launch.
		super.onClick(v);
		// The explicit intent names TaskManagerActivity by class and uses the hosting activity as
		// its context.
		Intent intent = new Intent(getActivity(), TaskManagerActivity.class);
		getActivity().startActivity(intent);
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER_LEFT_PAGE;
	}
}
