/*
 * One entry on the quick-menu setup screen. The XML constructor reads custom attributes (label,
 * content, type, has_add, list_action, add_action) and stores them as the text of child views, and
 * the getters later read them back from there. Tapping the entry toggles it: SelectClickListener
 * reads the added state and calls setSelectToDb. That method updates the icon and state text, then
 * inserts or deletes the user's row in Local_User_QuickMenu.
 */
package com.obbedor.wise.seller.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.views.AttrReader;
import com.obbedor.wise.seller.R;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickMenuItemView extends RelativeLayout  {
	
	private Context context;
	private Activity activity;
	
	public QuickMenuItemView(Context context) {
		super(context);
	}
	
	public QuickMenuItemView(Context context, AttributeSet attrs){		
		super(context, attrs);	
		this.context = context;
		// Requires an Activity context; any other context throws ClassCastException.
		activity = (Activity) this.context;
		LayoutInflater.from(context).inflate(R.layout.quick_menu_select_item, this, true);
		
		context.obtainStyledAttributes(attrs,
                R.styleable.Form).recycle();
		String titleStr = AttrReader.getString(attrs, "label");
		((TextView)findViewById(R.id.quick_menu_title)).setText(titleStr);
		
		// An empty or missing content attribute hides the content line.
		String contentStr = AttrReader.getString(attrs, "content");
		if(""!=contentStr && !"".equals(contentStr) && contentStr!=null)
			((TextView)findViewById(R.id.quick_menu_content)).setText(contentStr);
		else
			findViewById(R.id.quick_menu_content).setVisibility(View.GONE);
		
		// type defaults to 0. It picks the icon and is kept as text so getMenuId can parse it
		// back.
		int typeId = AttrReader.getInt(attrs, "type", 0);
		
		((ImageView)findViewById(R.id.quick_menu_icon)).setImageResource(ToastUtil.getMenuIcon(typeId));
		((TextView)findViewById(R.id.menu_type)).setText(""+typeId);
		
		boolean canAdd = AttrReader.getBoolean(attrs, "has_add", false);
		((TextView)findViewById(R.id.canAdd)).setText(canAdd?"1":"0");

		String listAction = AttrReader.getString(attrs, "list_action");
		((TextView)findViewById(R.id.list_menu_action)).setText(listAction);

		String addAction = AttrReader.getString(attrs, "add_action");
		((TextView)findViewById(R.id.add_menu_action)).setText(addAction);
		
		// Holds the added flag as text, "1" for added; every state read and write in this class
		// goes through this view.
		stateView = ((TextView)findViewById(R.id.isAdded));
		
		// clickListener is already set here, because field initializers run before the constructor
		// body.
		findViewById(R.id.menu_item).setOnClickListener(clickListener);
	}
	
	private View.OnClickListener clickListener = new SelectClickListener(this) ;
	
	public String getMenuListAction(){
		return ((TextView)findViewById(R.id.list_menu_action)).getText().toString();
	}
	
	public String getMenuAddAction(){
		return ((TextView)findViewById(R.id.add_menu_action)).getText().toString();
		
	}
	
	/**
	 * Any text that does not parse as a number yields 0.
	 */
	public int getIsCanAdd(){
		try{
			return Integer.parseInt(((TextView)findViewById(R.id.canAdd)).getText().toString());
		}catch(Exception ex){
			return 0;
		}
	}
	
	TextView stateView;

	/**
	 * An empty or non-numeric state reads as 0, so an entry counts as added only when the text is
	 * exactly "1".
	 */
	public int getSelectState(){
	    int state=0;
	    try{
            state = Integer.parseInt(stateView.getText().toString());
        }catch (Exception e){}

		return state;
	}
	
	/**
	 * Marks the entry as added on screen only; the database is left as it is.
	 */
	public void setAdded(){
		((TextView)findViewById(R.id.isAdded)).setText("1");
		((ImageView)findViewById(R.id.select_state)).setImageResource(R.drawable.already_add_menu_icon);
	}
	
	public void markAsAdded(){
		setAdded();
	}

	public String getMenuId(){
		return ToastUtil.getMenuId(Integer.parseInt
				(((TextView)findViewById(R.id.menu_type)).getText().toString()));
	}
	
	public void setContent(String content){
		if(StringUtils.isEmpty(content)){
			findViewById(R.id.quick_menu_content).setVisibility(View.GONE);
		}else{
			((TextView)findViewById(R.id.quick_menu_content)).setText
					(content);
			findViewById(R.id.quick_menu_content).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Adding first counts the user's rows. At AppConstants.MAX_QUICK_MENU_COUNT or more, it shows
	 * a toast and returns with nothing changed. Otherwise, and for removal, the shown state
	 * changes before the SQL runs, and a new row gets a fresh UUID as its id.
	 */
	final void setSelectToDb(boolean isSelect){
	    String sql = "";
		String menuId = getMenuId();
		String userId = AppSession.getInstance().getUserId();
		String id = UUID.randomUUID().toString();
		String updateDate= StringUtils.formatDate(new Date());
	    if(isSelect){
            int count = 0;
			try {
                String countSql = "select count(*) as Count from Local_User_QuickMenu where userId='"+userId+"'";
                JSONObject ret = DbConfig.queryFirst(countSql, null);

                count = ret.getInt("Count");
				if(count >= AppConstants.MAX_QUICK_MENU_COUNT){
					Toast.makeText(BaseActivity.baseContext,"快捷菜单最多只能添加15个。",Toast.LENGTH_LONG).show();
					return ;
				}

                stateView.setText("1");
                ((ImageView)findViewById(R.id.select_state)).setImageResource(R.drawable.already_add_menu_icon);
                sql = "insert into Local_User_QuickMenu(" +
                        "id,userId,menuId,updateDate) " +
                        "values('"+id+"','"+userId+"','"+menuId+"','"+updateDate+"')";
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else{
		    stateView.setText("0");
            ((ImageView)findViewById(R.id.select_state)).setImageResource(R.drawable.add_menu_icon);
            // Removal deletes every row for this menu and user.
            sql = "delete from local_user_quickmenu where menuId = '"+menuId+"' and userId = '"+userId+"'";
        }

		LogUtil.log("QuickMenuItemView", sql);
		DbConfig.execSql(sql);
    }

	/**
	 * Tapping the entry adds it to the quick menu, or takes it out again.
	 */
	static class SelectClickListener implements View.OnClickListener {
		QuickMenuItemView view;

		SelectClickListener(QuickMenuItemView view) {
			this.view = view;
		}

		@Override
		public void onClick(View v) {
			// Toggles the entry: any state but 1 adds it, and 1 removes it.
			view.setSelectToDb(view.getSelectState() != 1);
		}
	}
}
