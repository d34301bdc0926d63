/*
 * Lists the tasks held by TaskManager in a view tree built in code: a colored title bar with a
 * Back label above a RecyclerView. The items list holds the tasks, and times, titles and
 * descriptions hold matching text by position. A Handler polls TaskManager every second: it
 * rebuilds all four lists when the task count changes, and otherwise refreshes only the rows whose
 * text differs. Tapping a row asks for confirmation, then removes that task from TaskManager and
 * from the list.
 */
package com.welvaria.box.ui;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvaria.box.R;
import com.welvaria.box.api.task.Task;
import com.welvaria.box.api.task.TaskManager;
import com.welvaria.page.base.BasePage;
import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.time.TimeUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.util.view.attribute.ViewAttrTool;
import com.welvaria.widget.dialog.HxDialog;
import com.welvaria.widget.item.HxTextItemView;
import com.welvaria.widget.viewholder.HxViewHolder;

import java.util.ArrayList;
import java.util.List;

public class TaskManagerActivity extends AppCompatActivity
{

	public LinearLayout layout;
	public RecyclerView.Adapter<HxViewHolder> adapter;
	public RecyclerView recyclerView;
	public List<Task> items=new ArrayList<>();
	public TextView back;
	public TextView title;
	/**
	 * Parallel to items: index i holds the text last seen for task i. The poll compares these
	 * lists with the live tasks to find which rows changed.
	 */
	public List<String> times=new ArrayList<>();
	public List<String> titles=new ArrayList<>();
	public List<String> descriptions=new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try {
			items=TaskManager.getTasks();
			for(int i=0;i < items.size();i++) {
				// Each time is wrapped as a prefix. For example, if getTimeInfo returns "12:00",
				// the prefix is "[12:00] ".
				times.add("["+TimeUtils.getTimeInfo(items.get(i).getTime())+"] ");
				titles.add(items.get(i).getTitle());
				descriptions.add(items.get(i).getDescription());
			}
			layout = new LinearLayout(this);
			CardView title_bar = new CardView(this);
			LinearLayout title_layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			title_bar.setCardElevation(0F);
			title_bar.setRadius(0F);
			title_bar.setCardBackgroundColor(ColorUtils.getColorPrimary(this));
			title_layout.setGravity(Gravity.CENTER_VERTICAL);
			back = new TextView(this);
			back.setText(getString(R.string.back));
			back.setTextColor(Color.WHITE);
			back.setTextSize(15F);
			new ViewAttrTool(back).circleWaterRippleBackground(true).paddingDP(16, 0, 16, 0).click(new View.OnClickListener(){
					@Override
					public void onClick(View view)
					{
						TaskManagerActivity.this.finish();
					}
				});
			title = new TextView(this);
			title.setText(getString(R.string.task_manager));
			title.setMaxLines(2);
			title.setEllipsize(TextUtils.TruncateAt.END);
			title.setTextSize(15F);
			title.setTextColor(Color.WHITE);
			title_layout.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Weight 1 lets the title take the width left after the Back label.
			title_layout.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			title_bar.addView(title_layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// The title bar is 56dp tall, converted to pixels for this screen.
			layout.addView(title_bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dip2px(this, 56)));
			recyclerView = new RecyclerView(this);
			layout.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			setStatusBarColor(ColorUtils.getColorPrimary(this));
			recyclerView.setLayoutManager(new LinearLayoutManager(this));
			recyclerView.setAdapter(adapter = new RecyclerView.Adapter<HxViewHolder>(){

					@Override
					public int getItemCount()
					{
						return items.size();
					}

					@Override
					public HxViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
					{
						new ViewAttrTool(parent).width(ViewGroup.LayoutParams.MATCH_PARENT).height(ViewGroup.LayoutParams.WRAP_CONTENT);
						HxTextItemView v=new HxTextItemView(TaskManagerActivity.this);
						return new HxViewHolder(v);
					}

					@Override
					public void onBindViewHolder(HxViewHolder holder, int position)
					{
						HxTextItemView v=(HxTextItemView) holder.getRootView();
						final Task task = items.get(position);
						// The cached time prefix is combined with the task's current title.
						v.setTitle(times.get(position)+task.getTitle());
						v.setDescription(task.getDescription());
						v.setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View view)
								{
									HxDialog.from(TaskManagerActivity.this).setTitle(getString(R.string.close_task)).setContent(getString(R.string.is_close_task)).setButton1(getString(R.string.ok), new HxDialog.OnClickListener(){

											@Override
											public void onClick(HxDialog dialog, View button)
											{
												dialog.dismiss();
												TaskManager.removeTask(task);
												// The index is looked up before removal, because
												// notifyItemRemoved needs the position the row had.
												adapter.notifyItemRemoved(items.indexOf(task));
												items.remove(task);
											}
										}).setButton2(getString(R.string.cancel)).show();
								}
							});
					}
				});
			setContentView(layout);
			new ViewAttrTool(layout).width(ViewGroup.LayoutParams.MATCH_PARENT).height(ViewGroup.LayoutParams.MATCH_PARENT);
			// Created on the main thread, so the polling Runnable runs on the UI thread and can
			// touch the adapter.
			final Handler handler=new Handler();
			handler.postDelayed(new Runnable(){

					@Override
					public void run()
					{
						// Once the activity is destroyed, the Runnable stops reposting itself,
						// which ends the polling loop.
						if(isDestroyed()) return;
						List<Task> tasks=TaskManager.getTasks();
						// A different task count triggers a full rebuild of all four lists and a
						// full refresh.
						if(tasks.size() != items.size()) {
							items.clear();
							titles.clear();
							descriptions.clear();
							times.clear();
							for(int i=0;i < tasks.size();i++) {
								items.add(tasks.get(i));
								times.add("["+TimeUtils.getTimeInfo(tasks.get(i).getTime())+"] ");
								titles.add(tasks.get(i).getTitle());
								descriptions.add(tasks.get(i).getDescription());
							}
							adapter.notifyDataSetChanged();
							handler.postDelayed(this, 1000);
						} else {
							// With the same count, each row is compared on its own. For example,
							// if only task 2's title changed, only notifyItemChanged(2) fires.
							for(int i=0;i < items.size();i++) {
								boolean changed=false;
								String str="["+TimeUtils.getTimeInfo(items.get(i).getTime())+"] ";
								if(!str.equals(times.get(i))) {
									changed = true;
									times.set(i, str);
								}
								if(!items.get(i).getTitle().equals(titles.get(i))) {
									changed = true;
									titles.set(i, items.get(i).getTitle());
								}
								if(!items.get(i).getDescription().equals(descriptions.get(i))) {
									changed = true;
									descriptions.set(i, items.get(i).getDescription());
								}
								if(changed)adapter.notifyItemChanged(i);
							}
							handler.postDelayed(this, 1000);
						}
					}
				}, 1000);
		} catch (Throwable e) {
			// Any failure while building the page is shown as a dialog.
			HxDialog.from(this).setTitle("throwable").setContent(e.toString()).setButton1("ok").show();
		}
	}

	public void setStatusBarColor(int color)
	{
		// Window.setStatusBarColor exists only from API 21 (Lollipop).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(color);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Records this activity as BasePage.CURRENT_ACTIVITY while it is in the foreground.
		BasePage.CURRENT_ACTIVITY=this;
	}
	
}
