/*
 * Lists the recorded video files newest first and opens the tapped one in PlayNativeVideoAct.
 * initData reads the video folder once when the screen loads, building fileList, which is then
 * used by the adapter, the click handlers and the delete dialog. The EDIT_MODE flag decides
 * whether a row tap plays the file or toggles its checked flag, and which header buttons are
 * visible. Confirmed deletes remove the checked files from disk and from the list, and each mode
 * or selection change is followed by notifyDataSetChanged so the rows are redrawn from the beans.
 */
package com.selbenix.doorbell.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selbenix.doorbell.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * 本地录像文件列表
 * 
 */
public class LocalVideoAct extends BaseAct {
	private ListView mListView;
	private TextView tv_no_data;
	private MyAdapter mAdapter;
	/**
	 * Holds one bean per file in the video folder, sorted newest first, and each row's position
	 * indexes into it.
	 */
	private ArrayList<FileBean> fileList = new ArrayList<FileBean>();
	private Button btn_edit, btn_select_all, btn_delete;
	private LinearLayout ll_back;
	// 点击了编辑
	private boolean EDIT_MODE = false;
	/**
	 * Records the last select-all action, and each press of that button inverts it.
	 */
	private boolean isSelectedAll = false;

	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		setContentView(R.layout.local_video_act);
	}

	@Override
	protected void findViewById() {
		btn_edit = (Button) findViewById(R.id.btn_edit);
		btn_select_all = (Button) findViewById(R.id.btn_select_all);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		// The list and empty-view ids are the ones also used by the local image screen.
		mListView = (ListView) findViewById(R.id.lv_local_image);
		tv_no_data = (TextView) findViewById(R.id.tv_local_no_data);
		mListView.setEmptyView(tv_no_data);

	}

	@Override
	public void onBackPressed() {
		// Back first leaves edit mode and redraws the rows without their check icons; only a
		// second press outside edit mode finishes the activity.
		if (EDIT_MODE) {
			EDIT_MODE = false;
			showOrHideEditMode();
			mAdapter.notifyDataSetChanged();
			return;
		}
		super.onBackPressed();
	}

	/**
	 * @Title: showOrHideEditMode
	 * @Description: 显示或隐藏编辑界面
	 * @return void 返回类型
	 */
	private void showOrHideEditMode() {
		if (EDIT_MODE) {
			ll_back.setVisibility(View.GONE);
			btn_edit.setVisibility(View.GONE);
			btn_select_all.setVisibility(View.VISIBLE);
			btn_delete.setVisibility(View.VISIBLE);
		} else {
			ll_back.setVisibility(View.VISIBLE);
			btn_edit.setVisibility(View.VISIBLE);
			btn_select_all.setVisibility(View.GONE);
			btn_delete.setVisibility(View.GONE);
		}
	}

	@Override
	protected void setListener() {
		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pressing edit with no files does nothing, so edit mode is never shown over an
				// empty list.
				if (fileList.size() > 0) {
					EDIT_MODE = true;
					showOrHideEditMode();
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		btn_select_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag flips on every press, so presses alternate between checking and
				// unchecking every file.
				if (isSelectedAll) {
					isSelectedAll = false;
				} else {
					isSelectedAll = true;
				}
				setIsSelected(isSelectedAll);
				mAdapter.notifyDataSetChanged();
			}

		});
		btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 判断当前有没有选择条目
				for (FileBean bean : fileList) {
					// The delete dialog is shown only if at least one row is checked, and it is
					// shown once even when several are.
					if (bean.isChecked) {
						showDeleteDialog();
						break;
					}
				}
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// view即为点击的条目
				ViewHolder holder = (ViewHolder) view.getTag();
				// 如果点击了编辑
				if (EDIT_MODE) {
					// The tapped row's icon is updated in place from its holder, so no full list
					// redraw is needed.
					if (holder.bean.isChecked) {
						holder.bean.isChecked = false;
						holder.iv_select.setImageResource(R.drawable.icon_select_normal);
					} else {
						holder.bean.isChecked = true;
						holder.iv_select.setImageResource(R.drawable.icon_select_checked);
					}
					for (FileBean bean : fileList) {
						System.out.println(bean.name + (bean.isChecked ? "被选中" : "未被选中"));
					}
					return;
				}
				// Outside edit mode the tapped row's absolute path is handed to the player as a
				// plain path, not a URL.
				playVideo(holder.bean.path);

			}
		});
	}

	/**
	 * @Title: showDeleteDialog
	 * @Description: 删除录像对话框
	 * @return void 返回类型
	 */
	protected void showDeleteDialog() {
		// 显示删除对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("删除录像").setMessage("确定要删除选中录像？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// 循环fileList，找到标记为true的记录，然后删除
						ArrayList<FileBean> checkedBeans = new ArrayList<FileBean>();
						// Checked beans are collected into their own list and removed after the
						// loop, because fileList cannot be changed while it is being looped over.
						for (FileBean bean : fileList) {
							if (bean.isChecked) {
								checkedBeans.add(bean);
								File file = new File(bean.path);
								if (file.exists()) {
									file.delete();
								}
							}
						}
						// Entries are removed even when their file no longer existed on disk.
						fileList.removeAll(checkedBeans);
						isSelectedAll = false;
						setIsSelected(isSelectedAll);
						mAdapter.notifyDataSetChanged();

						// 如果此时一个条目都没有了，则自动退出编辑界面
						if (fileList.size() <= 0) {
							// Edit mode closes itself once the last file is deleted, returning the
							// header to its normal state.
							EDIT_MODE = false;
							showOrHideEditMode();
						}
					}
				}).setNegativeButton("取消", null);
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	@Override
	protected void processLogic() {
		// 加载数据，从文件系统中读取数据
		initData();

		// Built after initData, so the first layout already shows the sorted entries.
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
	}

	private void initData() {
		// 数据源：DiskManager.VIDEO_PATH

		File videoDir = new File(DiskManager.VIDEO_PATH);
		if (videoDir != null) {
			// 获取videoDir下的所有文件，一个文件对应一条记录
			File[] files = videoDir.listFiles();
			// A missing or unreadable folder makes listFiles return null, which leaves the list
			// empty and shows the empty view.
			if (files != null && files.length > 0) {
				for (File file : files) {
					fileList.add(new FileBean(file.getName(), formatTime(file.lastModified()),
							file.getAbsolutePath(), file.length()));
				}
			}
		}
		// 根据时间进行排序
		Collections.sort(fileList, new Comparator<FileBean>() {

			@Override
			public int compare(FileBean lhs, FileBean rhs) {
				// Sorting the formatted time strings with the arguments swapped gives newest
				// first, e.g. "2023-06-10 09:00:00" ahead of "2023-06-09 21:30:00".
				return rhs.time.compareTo(lhs.time);
			}
		});

	}

	/**
	 * @Title: setIsSelected
	 * @Description: 设置是否选中状态
	 * @param selected
	 * @return void 返回类型
	 */
	private void setIsSelected(boolean selected) {
		// Sets every bean's checked flag; callers must call notifyDataSetChanged afterwards for
		// the change to show.
		btn_select_all.setText(selected ? "全不选" : "全选");
		for (FileBean bean : fileList) {
			bean.isChecked = selected;
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return fileList.size();
		}

		@Override
		public Object getItem(int position) {
			return fileList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileBean bean = fileList.get(position);
			View view;
			ViewHolder holder;
			if (convertView != null) {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			} else {
				view = View.inflate(getApplicationContext(), R.layout.local_video_list_item, null);
				holder = new ViewHolder();
				holder.iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
				holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
				holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
				holder.iv_select = (ImageView) view.findViewById(R.id.iv_select);

				holder.bean = null;
				view.setTag(holder);
			}

			// Rebinding the holder to the current bean on every call keeps the tap handler in step
			// with recycled rows.
			holder.bean = bean;

			// 设置数据
			holder.iv_icon.setImageResource(R.drawable.icon_local_video);
			holder.tv_name.setText(bean.name);
			holder.tv_time.setText(bean.time + "  " + bean.size);

			// The check icon is visible only in edit mode, and it then mirrors the bean's checked
			// flag.
			if (EDIT_MODE) {
				holder.iv_select.setVisibility(View.VISIBLE);
				if (bean.isChecked) {
					holder.iv_select.setImageResource(R.drawable.icon_select_checked);
				} else {
					holder.iv_select.setImageResource(R.drawable.icon_select_normal);
				}
			} else {
				holder.iv_select.setVisibility(View.GONE);
			}
			return view;
		}
	}

	private static class ViewHolder {
		ImageView iv_icon, iv_select;
		TextView tv_name, tv_time;
		FileBean bean;
	}

	private String formatTime(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return sdf.format(c.getTime());
	}

	private void playVideo(String videoPath) {
		System.out.println("videoPath=" + videoPath);
		// The path travels in the "videoPath" extra, which the player screen reads.
		Intent intent = new Intent(LocalVideoAct.this, PlayNativeVideoAct.class);
		intent.putExtra("videoPath", videoPath);
		startActivity(intent);
	}
}
