/*
 * Draws ad icons as tiles on a circle that can be spun by dragging, and reports taps on a tile.
 * The constructor turns each ad into a square tile: its cached icon on a rounded grey background,
 * or a plain grey tile when no icon decodes, plus an install badge or a caption strip. It then
 * assigns each tile a start angle and places it at radius from the center. Each ACTION_MOVE turns
 * every angle by the change in the touch angle about the center and lays the tiles out again. An
 * ACTION_UP close to the down point is treated as a tap, which selects a tile within 31 px and
 * calls the listener. The lists icons, bitmaps and items share one index order.
 */
package com.baidu.mobads.remote.turnplate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.remote.video.VideoContainer;
import com.baidu.mobads.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class TurnplateCircleView extends View implements OnTouchListener {
	class TurnplateItem {
		int index;

		Bitmap icon;

		/**
		 * Angle in degrees; screen y grows downward, so positive angles sit below the center.
		 */
		int angle;

		float x;

		float y;

		/**
		 * Point halfway between the circle center and the tile.
		 */
		float midX;

		float midY;

		/**
		 * Set by updateHover; handleClick fires for the first hovered item in list order.
		 */
		boolean hovered;

		String label;

		/**
		 * True for installState 1 or 2; drawItem then adds the unreadIcon badge.
		 */
		boolean showAction = false;
	}

	public interface OnTurnplateListener {
		void onPointTouch(TurnplateItem item);
	}

	private Paint paint;

	private List<TurnplateItem> items;

	private List<Bitmap> bitmaps;

	private int count;

	private int centerX;

	private int centerY;

	private int radius;

	// 两个item之间的角度
	private int angleStep;

	private OnTurnplateListener listener;

	/**
	 * A value of 0 means there is no previous sample, so the next computeAngle call returns 0. It
	 * is reset on each ACTION_UP.
	 */
	private int lastAngle;

	List<TurnplateIcon.Ad> icons;

	float density;

	Bitmap installIcon;

	Bitmap unreadIcon;

	int titleTextSize = 0;

	int subTextSize = 0;

	boolean clockwise = false;

	String type;

	/**
	 * Raw screen coordinates. downX and downY follow the latest move, so the tap test compares the
	 * down point with the last move point.
	 */
	int startX, startY, downX, downY;

	boolean dragging = false;

	public TurnplateCircleView(Context context, int x, int y, int radius, List<TurnplateIcon.Ad> icons, float density,
			boolean clockwise, String type) {
		super(context);
		bitmaps = new ArrayList<Bitmap>();
		count = 0;
		centerX = 0;
		centerY = 0;
		this.radius = 0;
		lastAngle = 0;
		paint = new Paint();
		this.icons = icons;
		// count is fixed here and bounds every loop over items.
		count = this.icons.size();
		centerX = x;
		centerY = y;
		this.radius = radius;
		this.density = density;
		titleTextSize = (int) (12.0f * this.density);
		subTextSize = (int) (10.0f * this.density);
		paint.setColor(Color.WHITE);
		paint.setTextSize(titleTextSize);
		this.clockwise = clockwise;

		// Both badge bitmaps must exist before loadIcons runs, because the tile builders draw
		// them.
		installIcon = scaleBitmap(Utils.loadBitmap(
				VideoContainer.getResourceUrl("download_icon2_png"),
				false), this.radius / 6);

		unreadIcon = scaleBitmap(Utils.loadBitmap(VideoContainer.getResourceUrl("noread_png"), false),
				this.radius / 8);

		this.type = type;

		// This will draw the icons onto bitmaps
		loadIcons();

		// This will add an item for each bitmap, including layout properties
		buildItems();

		// This will layout the items to ensure they are correctly located
		layoutItems();
	}

	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Adds the drag delta to every angle and wraps it back into range. For example, 350 + 20 = 370
	 * becomes 10, and -15 becomes 345.
	 */
	private void rotateItems(float x, float y) {
		int degrees = computeAngle(x, y);

		for (int i = 0; i < count; i++) {
			items.get(i).angle += degrees;
			if (items.get(i).angle > 360)
				items.get(i).angle += -360;
			else if (items.get(i).angle < 0)
				items.get(i).angle += 360;
		}
	}

	private void handleClick(MotionEvent event) {
		updateHover(event.getX(), event.getY());
		for (TurnplateItem item : items) {
			if (item.hovered) {
				listener.onPointTouch(item);
				break;
			}
		}
	}

	/**
	 * acos of the x offset over the distance gives 0 to 180 degrees, and that value is negated
	 * above the center. A point straight above the center gives -90. At the center the distance is
	 * 0, the result is NaN, and the int cast yields 0. The return value is the change since the
	 * last sample.
	 */
	private int computeAngle(float x, float y) {
		float distance = (float) Math.sqrt((x - centerX) * (x - centerX)
				+ (y - centerY) * (y - centerY));
		int degrees = (int) (180 * Math.acos((x - centerX) / distance) / Math.PI);

		if (y < centerY) {
			degrees = -1 * degrees;
		}

		if (lastAngle == 0) {
			lastAngle = degrees;
			return 0;
		} else {
			int diff = degrees - lastAngle;
			lastAngle = degrees;
			return diff;
		}
	}

	private void buildItems()

	{
		items = new ArrayList<TurnplateItem>();
		// "ysld" starts at -60 and steps 60. Other types start at -67 and step 45, or start at 247
		// and step -45 when clockwise. For example, three non-clockwise items get -67, -22 and 23.
		int angle = type.equals("ysld") ? -60 : -67;
		angleStep = 45;

		if (type.equals("ysld")) {
			angleStep = 60;
		} else {
			if (clockwise) {
				angle = 247;
				angleStep = -1 * angleStep;
			}
		}

		for (int i = 0; i < count; i++) {
			TurnplateItem item = new TurnplateItem();
			item.angle = angle;
			angle += angleStep;
			item.icon = bitmaps.get(i);
			item.index = i;
			item.label = icons.get(i).title;

			if (1 == icons.get(i).installState
					|| 2 == icons.get(i).installState) {
				item.showAction = true;
			}
			items.add(item);
		}
	}

	/**
	 * Converts each angle to a position. For example, an angle of 0 gives (centerX + radius,
	 * centerY), and 90 gives (centerX, centerY + radius).
	 */
	private void layoutItems() {
		for (int i = 0; i < count; i++) {
			TurnplateItem item = items.get(i);
			item.x = (float) centerX + (float) (radius * Math.cos(Math.PI
					* item.angle / 180.0));
			item.y = (float) centerY + (float) (radius * Math.sin(Math.PI
					* item.angle / 180.0));
			item.midX = (float) centerX + ((item.x - centerX) / 2);
			item.midY = (float) centerY + ((item.y - centerY) / 2);
		}
	}

	/**
	 * The loop stops at the first item within 31 px, a fixed pixel value that is not scaled by
	 * density. Items after the hit keep their previous hovered flag.
	 */
	private void updateHover(float x, float y) {
		for (TurnplateItem item : items) {
			float distance = (float) Math.sqrt((x - item.x) * (x - item.x)
					+ (y - item.y) * (y - item.y));
			if (distance < 31) {
				item.hovered = true;
				break;
			} else {
				item.hovered = false;
			}
		}
	}

	/**
	 * Stretches the source to a targetWidth square, ignoring its aspect ratio.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, int targetWidth) {
		Bitmap scaleBitmap = Bitmap.createBitmap(targetWidth, targetWidth,
				Config.ARGB_8888);
		Canvas canvas = new Canvas(scaleBitmap);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, targetWidth, targetWidth);
		Rect rectOrg = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawBitmap(bitmap, rectOrg, rect, paint);
		return scaleBitmap;
	}

	/**
	 * Adds exactly one tile per ad, in order. If a cached file cannot be decoded, it gets a plain
	 * tile instead and the file is deleted.
	 */
	public void loadIcons() {
		for (int i = 0; i < icons.size(); i++) {
			TurnplateIcon.Ad icon = icons.get(i);
			Logger.log(new Object[] { "Turnplate.loadIcons: iconPath=",
					icon.iconPath });
			Bitmap iconBitmap = BitmapFactory.decodeFile(icon.iconPath);

			if (iconBitmap != null) {
				addIconBitmap(iconBitmap, icon.installState);
			} else {
				/*
				 * 没有缓存图标 直接在此处加个button的bitmap进去
				 */
				createButtonBitmap(icon.installState);
				try {
					File file = new File(icon.iconPath);
					if (file.exists()) {
						file.delete();
					}
				} catch (Exception e) {
				}

			}
		}
	}

	/**
	 * The tile is radius/2 square with corner radius targetWidth/6. For example, radius 240 gives
	 * a 120 px tile. State 0 puts the install badge at offset 80. States 1 and 2 draw a 120x40
	 * strip at y 81 with centered text on baseline 100 + subTextSize/2, reading 点击安装 for 1 and
	 * 点击打开 for 2.
	 */
	public void createButtonBitmap(int installState) {
		int targetWidth = (int) (radius * 0.5);
		Bitmap scaleBitmap = Bitmap.createBitmap(targetWidth, targetWidth,
				Config.ARGB_8888);
		Canvas canvas = new Canvas(scaleBitmap);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		Paint paint = new Paint();
		Rect srcRect = new Rect(0, 0, targetWidth, targetWidth);
		Rect dstRect = new Rect(0, 0, targetWidth, targetWidth);
		RectF rectF = new RectF(srcRect);
		float roundPX = (float) (targetWidth / 6);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPX, roundPX, paint);
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));

		if (installState == 0) {
			canvas.drawBitmap(installIcon, targetWidth * 2 / 3, targetWidth * 2
					/ 3, null);
		} else if (1 == installState || 2 == installState) {
			Bitmap bitmapSmall = Bitmap.createBitmap(targetWidth,
					targetWidth / 3, Config.ARGB_8888);

			Rect srcRectSmall = new Rect(0, 0, targetWidth, targetWidth / 3);
			RectF rectSmallF = new RectF(srcRectSmall);
			
			Canvas canvasSmall = new Canvas(bitmapSmall);
			Paint paintSmall = new Paint();
			paintSmall.setARGB(205, 35, 87, 154);

			canvasSmall.drawRoundRect(rectSmallF, targetWidth / 18,
					targetWidth / 18, paintSmall);

			canvas.drawBitmap(bitmapSmall, 0, 1 + targetWidth * 2 / 3, null);

			Paint tpaint = new Paint();
			tpaint.setTextAlign(Align.CENTER);
			tpaint.setAntiAlias(true);
			tpaint.setColor(Color.WHITE);
			tpaint.setTextSize(subTextSize);
			String str = "点击安装";
			if (1 == installState) {
				str = "点击安装";
			} else {
				str = "点击打开";
			}

			canvas.drawText(str, targetWidth / 2, targetWidth * 5 / 6
					+ subTextSize / 2, tpaint);
		}

		bitmaps.add(scaleBitmap);
	}

	/**
	 * The bitmap is centered on (x,y), and the label is cut to 5 characters and drawn
	 * titleTextSize below the bitmap's bottom edge. The badge sits up and to the right, offset by
	 * fractions of the bitmap height.
	 */
	void drawItem(Canvas canvas, Bitmap bitmap, float x, float y, int index,
			String label, boolean showAction) {
		canvas.drawPoint(x, y, paint);
		canvas.drawBitmap(bitmap, x - (bitmap.getWidth() / 2), y
				- (bitmap.getHeight() / 2), null);
		if (label.length() > 5)
			label = label.substring(0, 5);
		paint.setTextAlign(Align.CENTER);
		paint.setAntiAlias(true);
		canvas.drawText(label, x, (float) (y + (bitmap.getHeight() / 2) + titleTextSize),
				paint);

		if (showAction)
			canvas.drawBitmap(unreadIcon,
					x + 3 * bitmap.getHeight() / 8,
					y - 5 * bitmap.getHeight() / 8,
					null);
	}

	public void setListener(OnTurnplateListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds the same tile as createButtonBitmap, but first draws the icon with SRC_IN over the
	 * grey rounded rect, so the icon is clipped to the rounded corners. dstRect holds the whole
	 * source icon and srcRect the tile, so the icon is stretched to fill the tile.
	 */
	public void addIconBitmap(Bitmap iconBitmap, int installState) {
		int targetWidth = (int) (radius * 0.5);
		Bitmap scaleBitmap = Bitmap.createBitmap(targetWidth, targetWidth,
				Config.ARGB_8888);
		Canvas canvas = new Canvas(scaleBitmap);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		Paint paint = new Paint();
		Rect srcRect = new Rect(0, 0, targetWidth, targetWidth);
		Rect dstRect = new Rect(0, 0, iconBitmap.getWidth(),
				iconBitmap.getHeight());
		RectF rectF = new RectF(srcRect);
		float roundPX = (float) (targetWidth / 6);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPX, roundPX, paint);
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(iconBitmap, dstRect, srcRect, paint);

		if (installState == 0) {
			canvas.drawBitmap(installIcon, targetWidth * 2 / 3, targetWidth * 2
					/ 3, null);
		} else if (1 == installState || 2 == installState) {
			Bitmap bitmapSmall = Bitmap.createBitmap(targetWidth,
					targetWidth / 3, Config.ARGB_8888);

			Rect srcRectSmall = new Rect(0, 0, targetWidth, targetWidth / 3);
			RectF rectSmallF = new RectF(srcRectSmall);

			Canvas canvasSmall = new Canvas(bitmapSmall);
			Paint paintSmall = new Paint();
			paintSmall.setARGB(205, 35, 87, 154);

			canvasSmall.drawRoundRect(rectSmallF,  targetWidth / 18,
					targetWidth / 18, paintSmall);

			canvas.drawBitmap(bitmapSmall, 0,
					1 + targetWidth * 2 / 3, null);

			Paint tpaint = new Paint();
			tpaint.setTextAlign(Align.CENTER);
			tpaint.setAntiAlias(true);
			tpaint.setColor(Color.WHITE);
			tpaint.setTextSize(subTextSize);
			String str = "点击安装";
			if (1 == installState) {
				str = "点击安装";
			} else {
				str = "点击打开";
			}

			canvas.drawText(str, targetWidth / 2, targetWidth * 5 / 6
					+ subTextSize / 2, tpaint);
		}

		bitmaps.add(scaleBitmap);
	}

	/**
	 * The view consumes every event by returning true. For example, a down at (100,100) followed
	 * by a last move at (105,108) still counts as a tap, because both differences are under 10.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = (int) event.getRawX();
				downY = (int) event.getRawY();
				startX = downX;
				startY = downY;
				dragging = true;
				break;
			case MotionEvent.ACTION_UP:
				if (Math.abs(startX - downX) < 10 && Math.abs(startY - downY) < 10) {
					handleClick(event);
					dragging = false;
				}
				// Clearing lastAngle makes the next drag start with a zero delta rather than
				// jumping.
				lastAngle = 0;
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				dragging = false;
				rotateItems(event.getX(), event.getY());
				layoutItems();
				invalidate();
				downX = (int) event.getRawX();
				downY = (int) event.getRawY();
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Items are drawn in list order, so a later tile covers an earlier one where they overlap.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		for (int i = 0; i < count; i++) {
			drawItem(canvas, items.get(i).icon,
					items.get(i).x,
					items.get(i).y, items.get(i).index,
					items.get(i).label, items.get(i).showAction);
		}
	}
}
