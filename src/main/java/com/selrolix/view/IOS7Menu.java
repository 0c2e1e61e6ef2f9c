/*
 * Shows a bottom action menu in a full-screen PopupWindow, with a list of clickable items, an
 * optional title row and a cancel button. menuItems is the model: every change to it calls
 * configurationMenuList, which rebuilds the list's child views from scratch. show slides the menu
 * layout in. Any click, on an item, on the cancel button or on the background, runs the shared
 * hide animation: the listener gets the tapped item when the animation starts, and the window is
 * dismissed when it ends. The back and menu keys follow the same path as the cancel button.
 */
package com.selrolix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrelio.wemission.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>
 * IOS7风格的菜单，类似IPHONE的菜单动画
 * 
 */
public class IOS7Menu implements android.view.View.OnClickListener,
		android.view.View.OnKeyListener {

	/**
	 * An item with this id is drawn as the title row, in title text size and color, and gets no
	 * click listener, so a caller item that reuses this id would also become a plain title.
	 */
	private static final int TITLE_ID = -1234567890;

	/**
	 * Both animations are static, so every menu instance shares them; each slides the layout by
	 * its own full height over 300 ms.
	 */
	private static final Animation MENU_LIST_LAYOUT_SHOW_ANIMATION;
	private static final Animation MENU_LIST_LAYOUT_HIDE_ANIMATION;
	static {
		MENU_LIST_LAYOUT_SHOW_ANIMATION = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		MENU_LIST_LAYOUT_SHOW_ANIMATION.setDuration(300L);
		MENU_LIST_LAYOUT_HIDE_ANIMATION = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		MENU_LIST_LAYOUT_HIDE_ANIMATION.setDuration(300L);
	}

	/**
	 * One params object, one pixel high and full width, is reused for every divider line that is
	 * added.
	 */
	private static final ViewGroup.LayoutParams LINE_VIEW_LAYOUT_PARAMS = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 1); // 线条的布局属性

	private PopupWindow popUpWindow;
	private LayoutInflater inflater;

	private RelativeLayout menuLayout;// 菜单的布局
	private LinearLayout menuListLayout;// 菜单列表的布局
	private Button cancelView;// 取消按钮

	private Context context;
	private List<MenuItem> menuItems;// 菜单项，用于保存所有的菜单

	private float menuItemTextSize;// 菜单中item的文字大小
	private int menuItemTextColor;// 菜单中item的文字颜色

	private int menuItemPadding;// 菜单中item的padding

	private float menuTitleTextSize;// 菜单中title的文字大小
	private int menuTitleTextColor;// 菜单中title的文字颜色

	private OnMenuItemClickListener listener;

	public IOS7Menu(Context context) {
		this.context = context;
		init();
	}

	@SuppressLint("InflateParams")
	private void init() {
		popUpWindow = new PopupWindow(context, null, 0);
		popUpWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popUpWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		popUpWindow.setAnimationStyle(R.style.ios7_menu_animation);
		popUpWindow.setFocusable(true);
		menuItems = new ArrayList<MenuItem>();
		// 初始化一些数据
		menuItemTextSize = context.getResources().getDimension(
				R.dimen.ios7_menu_item_text_size)
				/ context.getResources().getDisplayMetrics().scaledDensity;
		menuTitleTextSize = context.getResources().getDimension(
				R.dimen.ios7_menu_title_text_size)
				/ context.getResources().getDisplayMetrics().scaledDensity;
		menuTitleTextColor = context.getResources().getColor(
				R.color.ios7_menu_title_text_color);
		menuItemTextColor = context.getResources().getColor(
				R.color.ios7_menu_item_text_color);
		// Unlike the text sizes, the padding stays in pixels because setPadding takes pixels.
		menuItemPadding = context.getResources().getDimensionPixelSize(
				R.dimen.ios7_menu_item_padding);
		inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.ios7_menu, null);
		contentView.setOnClickListener(this);
		popUpWindow.setContentView(contentView);
		contentView.setFocusable(true);
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(this);
		menuLayout = (RelativeLayout) contentView.findViewById(R.id.menu_layout);
		menuListLayout = (LinearLayout) contentView
				.findViewById(R.id.menu_list_layout);
		cancelView = (Button) contentView.findViewById(R.id.cancel);
		cancelView.setOnClickListener(this);
	}

	/**
	 * 根据菜单项重新配置菜单列表
	 */
	private void configurationMenuList() {
		// The list is always rebuilt from menuItems, so views never fall out of step with the
		// model, but the cost grows with every item on each change.
		menuListLayout.removeAllViews();
		for (int i = 0; i < menuItems.size(); i++) {
			MenuItem menuItem = menuItems.get(i);
			Button menuItemView = new Button(context);
			menuItemView.setText(menuItem.menuTitle);
			if (menuItem.menuId == TITLE_ID) {
				menuItemView.setTextSize(menuTitleTextSize);
				menuItemView.setTextColor(menuTitleTextColor);
			} else {
				menuItemView.setTextSize(menuItemTextSize);
				menuItemView.setTextColor(menuItemTextColor);
			}
			menuItemView.setGravity(Gravity.CENTER);

			menuItemView.setPadding(menuItemPadding, menuItemPadding,
					menuItemPadding, menuItemPadding);
			// The position picks the rounded background; for [title, A, B] the title gets the top
			// title shape, A the center selector and B the bottom selector, and a lone item gets a
			// single shape.
			if (menuItems.size() == 1) {
				if (menuItem.menuId == TITLE_ID)
					menuItemView
							.setBackgroundResource(R.drawable.ios7_menu_single_title_shape);
				else
					menuItemView
							.setBackgroundResource(R.drawable.ios7_menu_single_item_selector);
			} else {
				if (i == 0) {// 第一项
					if (menuItem.menuId == TITLE_ID)
						menuItemView
								.setBackgroundResource(R.drawable.ios7_menu_top_title_shape);
					else
						menuItemView
								.setBackgroundResource(R.drawable.ios7_menu_top_item_selector);
				} else if (i == menuItems.size() - 1) {// 最后一项
					// The last item always gets the item selector, even if it is the title row.
					menuItemView
							.setBackgroundResource(R.drawable.ios7_menu_bottom_item_selector);
				} else
					menuItemView
							.setBackgroundResource(R.drawable.ios7_menu_center_item_selector);
			}
			// onClick reads this tag to learn which item was tapped.
			menuItemView.setTag(menuItem);
			if (menuItem.menuId != TITLE_ID)
				menuItemView.setOnClickListener(this);
			menuListLayout.addView(menuItemView);
			// n items produce n - 1 divider lines, so [title, A, B] leaves five children in the
			// list.
			if (i != menuItems.size() - 1) {// 不为最后一个菜单，要增加一条线
				TextView lineView = new TextView(context);
				lineView.setBackgroundResource(R.color.line_view_background);
				lineView.setLayoutParams(LINE_VIEW_LAYOUT_PARAMS);
				menuListLayout.addView(lineView);
			}
		}

	}

	/**
	 * 添加一个MenuItem
	 * 
	 * @return 链式结果
	 */
	@Deprecated
	public IOS7Menu addMenuItem(MenuItem menuItem) {
		// Each single add rebuilds the whole list, so addMenuItems is the cheaper way to add many
		// items.
		menuItems.add(menuItem);
		configurationMenuList();
		return this;
	}

	/**
	 * 添加大量MenuItem
	 * 
	 * @return 当前类，方便链式结构
	 */
	public IOS7Menu addMenuItems(Collection<? extends MenuItem> menuItems) {
		this.menuItems.addAll(menuItems);
		configurationMenuList();
		return this;
	}

	/**
	 * 移除所有已经设置的MenuItem
	 * 
	 * @return 当前类，方便链式结构
	 */
	public IOS7Menu removeAllMenuItems() {
		menuItems.clear();
		configurationMenuList();
		return this;
	}

	/**
	 * 移除指定的MenuItem
	 * 
	 * @return 当前类，方便链式结构
	 */
	public IOS7Menu removeMenuItem(MenuItem menuItem) {
		// Items are matched with MenuItem.equals, that is by id and title, so a new object with
		// the same values removes the first matching entry, and a missing item changes nothing.
		menuItems.remove(menuItem);
		configurationMenuList();
		return this;
	}

	/**
	 * 移除大量的指定的MenuItem
	 * 
	 * @return 当前类，方便链式结构
	 */

	@Deprecated
	public IOS7Menu removeMenuItems(Collection<? extends MenuItem> menuItems) {
		this.menuItems.removeAll(menuItems);
		configurationMenuList();
		return this;
	}

	/**
	 * 设置菜单项被点击的监听
	 * 
	 * @return 当前类，方便链式结构
	 */
	public IOS7Menu setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * 显示菜单
	 * 
	 * @return 当前类，方便链式结构
	 */
	@SuppressLint("RtlHardcoded")
	public IOS7Menu show() {
		// The show animation runs only when the window was not already showing, so repeated calls
		// do not restart it.
		if (!popUpWindow.isShowing()) {
			popUpWindow.showAtLocation(menuLayout, Gravity.CENTER, 0, 0);
			menuLayout.startAnimation(MENU_LIST_LAYOUT_SHOW_ANIMATION);
			menuLayout.setVisibility(View.VISIBLE);
		}
		return this;
	}

	/**
	 * 设置标题
	 * 
	 * @return 当前类，方便链式结构
	 */
	public IOS7Menu setTitle(CharSequence title) {
		// A null or empty title leaves the menu unchanged; it does not remove a title already set.
		if (title == null || "".equals(title))
			return this;
		// An existing title at index 0 is replaced rather than stacked, so there is at most one
		// title row at the top.
		if (menuItems.size() != 0 && menuItems.get(0).menuId == TITLE_ID)
			menuItems.remove(0);
		menuItems.add(0, new MenuItem(TITLE_ID, title.toString()));
		configurationMenuList();
		return this;
	}

	@Override
	public void onClick(final View v) {
		final MenuItem menuItem = (MenuItem) v.getTag();
		// Because the animation is static, each click replaces its listener, and the callback acts
		// on the menu that was clicked last.
		MENU_LIST_LAYOUT_HIDE_ANIMATION
				.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						// The item callback fires as the hide animation starts, before the window
						// is dismissed; clicks on views with no MenuItem tag, such as the
						// background, only close the menu.
						if (menuItem != null && listener != null)
							listener.onMenuItemClick(menuItem);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Dismissal waits for the end of the slide-out so the animation is
						// visible, and hiding menuLayout first keeps it from flashing back after
						// the animation stops.
						menuLayout.setVisibility(View.GONE);
						popUpWindow.dismiss();
					}
				});
		menuLayout.startAnimation(MENU_LIST_LAYOUT_HIDE_ANIMATION);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			// Handling the release of the back or menu key by calling onClick with the cancel
			// button gives the same animated close as a tap on cancel.
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {// 监听返回和菜单键
				onClick(cancelView);
				return true;
			}
		}
		return false;
	}

	/**
	 * 菜单项
	 * 
	 */
	public static final class MenuItem implements Serializable {

		private static final long serialVersionUID = -2709030709516723181L;

		public int menuId;// 菜单项的id
		public String menuTitle;// 菜单项的标题

		public MenuItem() {

		}

		public MenuItem(int menuId, String menuTitle) {
			this.menuId = menuId;
			this.menuTitle = menuTitle;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + menuId;
			result = prime * result
					+ ((menuTitle == null) ? 0 : menuTitle.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			MenuItem other = (MenuItem) obj;
			if (menuId != other.menuId) {
				return false;
			}
			if (menuTitle == null) {
				if (other.menuTitle != null) {
					return false;
				}
			} else if (!menuTitle.equals(other.menuTitle)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return "MenuItem [menuId=" + menuId + ", menuTitle=" + menuTitle
					+ "]";
		}

	}

	/**
	 * 菜单项的监听
	 */
	public static interface OnMenuItemClickListener {
		public void onMenuItemClick(MenuItem menuItem);
	}
}
