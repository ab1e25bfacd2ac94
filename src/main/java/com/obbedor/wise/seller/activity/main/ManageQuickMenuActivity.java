/*
 * Shows a grouped list of quick-menu shortcuts the user can add, with headers that collapse or
 * expand each group. onCreate hides items by role, purchase state and inventory module, and
 * gathers the QuickMenuItemView items into menuItems. It then calls restoreQuickMenuStates, which
 * marks as added every item whose menu id is stored for the current user in Local_User_QuickMenu.
 * A queryIOState reply arriving in handle can reveal item_111 and item_112. One
 * MenuHeadClickListener serves every header and matches items to groups by the digit in their
 * resource names.
 */
package com.obbedor.wise.seller.activity.main;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.views.QuickMenuItemView;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageQuickMenuActivity extends BaseActivity
{	
	/**
	 * Status labels beside group headers 1 to 6 and 8 (there is no group 7), assigned in onCreate;
	 * MenuHeadClickListener finds the same labels by resource name.
	 */
	TextView openStatusText1 = null;
	
	TextView openStatusText2 = null;
	
	TextView openStatusText3 = null;
	
	TextView openStatusText4 = null;
	
	TextView openStatusText5 = null;
	
	TextView openStatusText6 = null;
	
	TextView openStatusText8 = null;
	
	/**
	 * 菜单项集合
	 */
	List menuItems = new LinkedList();
	
	/**
	 * 标题栏
	 */
	private TitleBarView titleBar = null;
	
	/**
	 * 菜单头的点击事件监听器
	 */
	private View.OnClickListener menuHeadClickListener = new MenuHeadClickListener(this);
	
	/**
	 * 恢复历史设置
	 */
	private void restoreQuickMenuStates()
	{
		try 
		{
			// Each stored MenuId marks the first item in menuItems with the same id and stops
			// searching. Ids with no matching item are ignored, and a repeated id just marks the
			// same item again. A JSONException is logged and ends the marking.
			JSONArray data = DbConfig.querySql("select MenuId from Local_User_QuickMenu where userId ='" + AppSession.getInstance().getUserId()+"'",null);
			if(data.length() > 0)
			{
				for(int i = 0, count = data.length(); i < count; i++)
				{
					JSONObject menuData = data.getJSONObject(i);
					String menuId = menuData.getString("MenuId");
					
					for(int j = 0, jcount = menuItems.size(); j< jcount; j++)
					{
						QuickMenuItemView item = (QuickMenuItemView)menuItems.get(j);
						String tag = item.getMenuId();
						if(menuId.equals(tag))
						{
							item.markAsAdded();
							break;
						}
					}
				}
			}

			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void handle(Object msg, MessageType what)
	{

		try 
		{
			if(msg instanceof ServerResponse)
			{
				ServerResponse sr = (ServerResponse)msg;
				if(sr.getJson().getBoolean(ServerResponse.SUCCESS_KEY))
				{
					// Only the IO state reply is acted on. IsOpenIO 1 reveals item_111 and
					// item_112; other values leave them as they are. Any error in this block is
					// swallowed without logging.
					if(ActionConstants.IO_STATE_ACTION.equals(sr.getAction()))
					{
						try {
							JSONObject data = sr.getJson().getJSONObject(ServerResponse.DATA_KEY);
							IsOpenIO = data.getInt("IsOpenIO");
							if(1==IsOpenIO){
								findViewById(R.id.item_111).setVisibility(View.VISIBLE);
								findViewById(R.id.item_112).setVisibility(View.VISIBLE);
							}
						}catch(Exception ex){
							
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// All messages, handled or not, still go to the base handler.
		super.handle(msg, what);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_menu_select);
		
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("添加快捷方式");
		
		// Role 1 shows item_506 and, without a purchase, hides item_701. Role 2 hides six items,
		// changes item_403's content and hides the share area. For any role other than 2,
		// including role 1, item_207 is hidden when the inventory module is absent.
		if(1 == PermissionUtil.getRole()){
			findViewById(R.id.item_506).setVisibility(View.VISIBLE);
			if(!AppSession.getInstance().isPurchased()){
				findViewById(R.id.item_701).setVisibility(View.GONE);
			}
		}
		
		if(2 == PermissionUtil.getRole()){
			findViewById(R.id.item_700).setVisibility(View.GONE);
			findViewById(R.id.item_701).setVisibility(View.GONE);
			findViewById(R.id.item_110).setVisibility(View.GONE);
			findViewById(R.id.item_106).setVisibility(View.GONE);
			findViewById(R.id.item_507).setVisibility(View.GONE);
			findViewById(R.id.item_207).setVisibility(View.GONE);
			((QuickMenuItemView)findViewById(R.id.item_403)).setContent("商品的库存状况");
			
			findViewById(R.id.ll_share_area).setVisibility(View.GONE);
		}else if(!AppSession.getInstance().hasInventoryModule())
			findViewById(R.id.item_207).setVisibility(View.GONE);
		
		openStatusText1 = (TextView)findViewById(R.id.is_open_1);
		openStatusText2 = (TextView)findViewById(R.id.is_open_2);
		openStatusText3 = (TextView)findViewById(R.id.is_open_3);
		openStatusText4 = (TextView)findViewById(R.id.is_open_4);
		openStatusText5 = (TextView)findViewById(R.id.is_open_5);
		openStatusText6 = (TextView)findViewById(R.id.is_open_6);
		openStatusText8 = (TextView)findViewById(R.id.is_open_8);
		
		// The same listener instance is set on every header, so its record of collapsed items
		// spans all groups.
		findViewById(R.id.menu_head_1).setOnClickListener(menuHeadClickListener);
		findViewById(R.id.menu_head_2).setOnClickListener(menuHeadClickListener);
		findViewById(R.id.menu_head_3).setOnClickListener(menuHeadClickListener);
		findViewById(R.id.menu_head_4).setOnClickListener(menuHeadClickListener);
		findViewById(R.id.menu_head_5).setOnClickListener(menuHeadClickListener);
		findViewById(R.id.menu_head_6).setOnClickListener(menuHeadClickListener);
		findViewById(R.id.menu_head_8).setOnClickListener(menuHeadClickListener);
		
		// List order is the order both restoreQuickMenuStates and the header listener walk. An
		// item left out of this list is never marked or collapsed. item_700 and item_701 match no
		// header, since there is no menu_head_7, so header clicks never hide them.
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_700));
		
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_101));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_102));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_701));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_103));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_104));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_105));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_106));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_107));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_108));
		
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_109));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_110));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_111));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_112));
		
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_201));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_202));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_203));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_204));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_205));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_206));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_207));
		
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_301));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_302));
		
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_401));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_402));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_403));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_404));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_405));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_406));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_407));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_408));
		
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_501));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_504));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_505));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_506));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_507));
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_508));
		
		menuItems.add((QuickMenuItemView)findViewById(R.id.item_601));

		menuItems.add((QuickMenuItemView)findViewById(R.id.item_801));
		
		// Must run after menuItems is filled, since it can only mark items in that list.
		restoreQuickMenuStates();
		queryIOState();
	}

	/**
	 * 点击分组标题：收起或展开该组的菜单项（item_N..的N为组号），组标题旁显示当前状态
	 */
	static class MenuHeadClickListener implements View.OnClickListener {
		ManageQuickMenuActivity activity;

		/**
		 * 因收起分组而隐藏的菜单项，展开时只恢复这些
		 */
		private Set<View> collapsed = new HashSet<View>();

		MenuHeadClickListener(ManageQuickMenuActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Resource names drive the match: a click on menu_head_3 gives group 3, the label
			// is_open_3, and the items whose names start with item_3.
			String group = activity.getResources().getResourceEntryName(v.getId()).replace("menu_head_", "");
			TextView status = (TextView) activity.findViewById(activity.getResources().getIdentifier("is_open_" + group, "id", activity.getPackageName()));
			// open means collapse now. A label reading 收起 (or anything but 展开) collapses the group
			// and switches to 展开. A label reading 展开 expands it and switches to 收起.
			boolean open = !"展开".equals(status.getText().toString());
			status.setText(open ? "展开" : "收起");
			for (int i = 0; i < activity.menuItems.size(); i++) {
				View item = (View) activity.menuItems.get(i);
				if (activity.getResources().getResourceEntryName(item.getId()).startsWith("item_" + group)) {
					// Only items visible at collapse time are hidden and recorded, and expanding
					// restores only recorded ones, so items hidden by role or module stay hidden.
					// Example: in group 2 with item_207 already gone, collapsing records 201 to
					// 206; expanding shows those six and leaves 207 gone.
					if (open && item.getVisibility() == View.VISIBLE) {
						collapsed.add(item);
						item.setVisibility(View.GONE);
					} else if (!open && collapsed.remove(item)) {
						item.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
}
