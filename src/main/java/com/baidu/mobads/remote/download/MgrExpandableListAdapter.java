package com.baidu.mobads.remote.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.CancelDLActivity;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.util.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class MgrExpandableListAdapter extends BaseExpandableListAdapter {
	float scale = 1.0F;
	public String[] groups;
	public ArrayList<DLObject>[] children;
	static float defaultWeight = 0.0F;
	public String[] tmpGroups;
	private Context context = null;
	Handler handler;
	private BitmapDrawable[] iconDrawables = new BitmapDrawable[6];

	public MgrExpandableListAdapter(Context context, Handler h, String[] myG,
			JSONArray json) {
		this.tmpGroups = myG;
		this.context = context;
		this.groups = new String[tmpGroups.length];
		this.handler = h;
		this.scale = ((float) (1.0D * AdManager.getWindowWidth(context) / 720.0D));
	
		this.children = new ArrayList[tmpGroups.length];

		for (int i = 0; i < this.children.length; i++) {
			this.children[i] = new ArrayList();
		}
		for (int i = 0; i < json.length(); i++) {
			DLObject dlObject = (DLObject) json.opt(i);
			int groupId = dlObject.getGroupId();
			this.children[groupId].add(dlObject);
		}
		for (int i = 0; i < tmpGroups.length; i++) {
			this.groups[i] = (tmpGroups[i] + "    (" + this.children[i].size() + ")");
		}
		

		iconDrawables[0] = new BitmapDrawable(Utils.loadBitmap(CacheUtils.class.getResource("/res/mgr_download_icon"), false));
		iconDrawables[1] = new BitmapDrawable(Utils.loadBitmap(CacheUtils.class.getResource("/res/mgr_install_icon"), false));
		iconDrawables[2] = new BitmapDrawable(Utils.loadBitmap(CacheUtils.class.getResource("/res/mgr_pause_icon"), false));
		iconDrawables[3] = new BitmapDrawable(Utils.loadBitmap(CacheUtils.class.getResource("/res/mgr_redownload_icon"), false));
		iconDrawables[4] = new BitmapDrawable(Utils.loadBitmap(CacheUtils.class.getResource("/res/mgr_arrow_up"), false));
        iconDrawables[5] = new BitmapDrawable(Utils.loadBitmap(CacheUtils.class.getResource("/res/mgr_arrow_down"), false));
	

	}

	public void addChild(DLObject dlo) {
		this.children[dlo.getGroupId()].add(dlo);
		this.groups[dlo.getGroupId()] = (this.tmpGroups[dlo.getGroupId()]
				+ "    (" + this.children[dlo.getGroupId()].size() + ")");
	}

	public void chgGroup(DLObject dlo, int fromGroup, int toGroup) {
		this.children[fromGroup].indexOf(dlo);
		this.children[fromGroup].remove(dlo);
		dlo.setGroupId(toGroup);
		this.children[toGroup].add(dlo);
		for (int i = 0; i < this.groups.length; i++) {
			this.groups[i] = (CancelDLActivity.groups[i] + "    ("
					+ this.children[i].size() + ")");
		}
		Message msg = this.handler.obtainMessage();
		msg.arg1 = MSG.CHILD_CHG_MSG.value;
		msg.arg2 = toGroup;
		this.handler.sendMessage(msg);
	}

	public Object getChild(int groupPosition, int childPosition) {
		Logger.log("getChildPosition:" + groupPosition + "  " + childPosition);
		return this.children[groupPosition].get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		DLObject dlo = this.children[groupPosition]
				.get(childPosition);
		ChildItemView dp = new ChildItemView(this.context, dlo);
		return dp.getView();
	}

	public int getChildrenCount(int groupPosition) {
		return this.children[groupPosition].size();
	}

	public Object getGroup(int groupPosition) {
		return this.groups[groupPosition];
	}

	public int getGroupCount() {
		return this.groups.length;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
LinearLayout ll = new LinearLayout(context);
ll.setBackgroundColor(Color.rgb(255,255,255));
ll.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams convertViewLayout = new LinearLayout.LayoutParams(
				(int)(600*scale), (int) (90*scale));
		

		TextView textView = new TextView(this.context);
		textView.setTextColor(Color.BLACK);
		textView.setPadding((int) (10*scale), (int) (10*scale), 0, (int) (10*scale));
		textView.setLayoutParams(convertViewLayout);
		textView.setGravity(Gravity.LEFT);
		textView.setTextSize(20);
		textView.setText(getGroup(groupPosition).toString());

		ll.addView(textView);
		LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(
				(int) (120*scale), (int) (90*scale));
		iconLayout.setMargins((int) (60*scale), (int) (35*scale),
				(int) (30*scale), (int) (35*scale));
		iconLayout.height = ((int) (20*scale));
		iconLayout.width = ((int) (20*scale));
		ImageView icon = new ImageView(this.context);
		icon.setLayoutParams(iconLayout);
		if(isExpanded){
			icon.setBackgroundDrawable(this.iconDrawables[4]);
		}else{
			icon.setBackgroundDrawable(this.iconDrawables[5]);
		}
		
		ll.addView(icon);
		return ll;
	}


public boolean hasStableIds() {
		return true;

	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	public void removeChild(DLObject dlo) {
		int groupId = dlo.getGroupId();
		this.children[groupId].indexOf(dlo);
		this.children[groupId].remove(dlo);
	}

	public void tryUpdateList() {
		for (int i = 0; i < this.children[0].size(); i++) {
			DLObject dlObject = this.children[0].get(i);
			int status = -1;
			if (dlObject.getStatus().equals("DOWNLOADING")) {
				status = DownloaderManager.getProgress(this.context, dlObject);
			}
			if (status != -1){
				dlObject.setProgress(status);
			}
			if (status == 100) {
				dlObject.setStatus("DOWNLOADED");
				chgGroup(dlObject, 0, 1);
				i--;
			}
		}

		for (int i = 0; i < this.children[1].size(); i++) {
			DLObject dlObject = this.children[1].get(i);
			if ((!"DOWNLOADED".equals(dlObject.getStatus()))
					|| (!CacheUtils.isInstalled(this.context,
							dlObject.getPkg())))
				continue;
			dlObject.setStatus("INSTALLED");
		}
	}

	public static enum MSG {
		UPDATE_PROGRESS_MSG(0), CHILD_CHG_MSG(1);

		public int value;

		private MSG(int value) {
			this.value = value;
		}
	}

	class ChildItemView {
		ImageView icon;
		TextView text;
		ImageView status;
		LinearLayout row;
		RelativeLayout container;
		

		public ChildItemView(Context context, DLObject dlObject) {
			icon = new ImageView(context);
			text = new TextView(context);
			status = new ImageView(context);
			row = new LinearLayout(context);
			container = new RelativeLayout(context);
			this.container.setBackgroundColor(Color.rgb(235,235, 235));
			

			LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(
					(int) (120 * scale), (int) (120 * scale));
			LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(
					(int) (480 * scale), (int) (120 * scale));
			LinearLayout.LayoutParams statusLayout = new LinearLayout.LayoutParams(
					(int) (120 * scale), (int) (120 * scale));
			setParams(iconLayout, textLayout, statusLayout);
			bindData(dlObject);
			addViews(iconLayout, textLayout, statusLayout);
		}

		private void setParams(LinearLayout.LayoutParams iconLayout,
				LinearLayout.LayoutParams textLayout,
				LinearLayout.LayoutParams statusLayout) {
			float lineSpacingMultiplier = 0.8F;
			this.text.setLineSpacing(lineSpacingMultiplier
					* this.text.getLineHeight(), 0.0F);
			this.text.setTextColor(Color.BLACK);

			iconLayout.leftMargin = ((int) (10 * scale));
			iconLayout.topMargin = ((int) (15 * scale));
			iconLayout.bottomMargin = ((int) (15 * scale));
			iconLayout.height = ((int) (90 * scale));
			iconLayout.width = ((int) (90 * scale));

			textLayout.leftMargin = ((int) (20 * scale));
			textLayout.topMargin = ((int) (15 * scale));
			textLayout.rightMargin = ((int) (30 * scale));
			textLayout.bottomMargin = ((int) (15 * scale));
			textLayout.height = ((int) (90 * scale));
			textLayout.width = ((int) (480 * scale));
			textLayout.leftMargin = ((int) (20 * scale));
		

			statusLayout.topMargin = ((int) (35 * scale));
			statusLayout.bottomMargin = ((int) (35 * scale));
			statusLayout.height = ((int) (50 * scale));
			statusLayout.width = ((int) (50 * scale));
		}

		private void bindData(DLObject dlObject) {
			String iconPath = "/sdcard/bddownload/icons/" + dlObject.getIconPath();
			Bitmap bitmap = null;
			int resId = 0;
			String htmlString = "";
			switch (dlObject.getGroupId()) {
			case 0:
				resId = android.R.drawable.stat_sys_download;
				try {
					if (dlObject.getStatus().equals("DOWNLOADING")){
						status.setBackgroundDrawable(iconDrawables[2]);
					}else if (dlObject.getStatus().equals("CANCELED")){
						status.setBackgroundDrawable(iconDrawables[3]);
					}
					
						
					int progress = dlObject.getProgress();
					htmlString = String.format("<h5>%s</h5><p>&nbsp;&nbsp;&nbsp;&nbsp; %s</p>", new Object[]{ dlObject.getTitle(), "已下载：  " + 
							progress+ "%" });
				} catch (Exception e) {
					Logger.logError(e);
				}
				break;
			case 1:
				resId = android.R.drawable.stat_sys_download_done;
				try {
					if ((dlObject.getStatus().equals("DOWNLOADED"))
						|| (dlObject.getStatus().equals("INSTALLED"))
						|| (dlObject.getStatus().equals("DONE")))
						status.setBackgroundDrawable(iconDrawables[1]);

					htmlString = String.format("<h5>%s</h5> <p>&nbsp;&nbsp;&nbsp;&nbsp; %s%.2f%s</p>", new Object[] {
							dlObject.getTitle(),"大小:",
							dlObject.getContentLength() / 1024L / 1024.0, " M" });
				} catch (Exception e) {
					Logger.logError(e);
				}
				break;
			case 2:
				try {
					status.setBackgroundDrawable(iconDrawables[0]);
					resId = android.R.drawable.ic_input_add;
					htmlString = String.format("<h5>%s</h5><p>&nbsp;&nbsp;&nbsp;&nbsp; %s%.2f%s</p>", new Object[] {
							dlObject.getTitle(),"大小:",
							dlObject.getContentLength() / 1024L / 1024.0,  " M" });
				} catch (Exception e) {
					Logger.logError(e);
				}
			}

			File f = new File(iconPath);
			if (f.length() > 0L) {
				bitmap = BitmapFactory.decodeFile(iconPath);
				this.icon.setImageBitmap(bitmap);
			} else {
				this.icon.setBackgroundResource(resId);
			}
			this.text.setText(Html.fromHtml(htmlString));
		}

		public RelativeLayout getView() {
			return this.container;
		}

	

		private void addViews(LinearLayout.LayoutParams iconLayout,
				LinearLayout.LayoutParams textLayout,
				LinearLayout.LayoutParams statusLayout) {
			this.row.addView(this.icon, iconLayout);
			this.row.addView(this.text, textLayout);
			this.row.addView(this.status, statusLayout);
			RelativeLayout.LayoutParams rootLayout = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, (int) (121*scale));
			this.row.setOrientation(LinearLayout.HORIZONTAL);
			rootLayout.height = ((int) (120*scale));
			this.container.addView(this.row, rootLayout);
		}

	}
}
