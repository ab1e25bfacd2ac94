/*
 * Lists every account row saved in sys_local_user and signs in as the one tapped. Rows are loaded
 * the same way as the other account list, but without grouping, so a login name saved twice
 * appears twice. Tapping a row loads that row into LocalUser and starts the alternate login when
 * its login type is 1, or the password login flagged IsFromSelectUser otherwise, using request
 * code 1000. The other-user entry starts the login screen with request code 100, and only a return
 * from that request closes this list.
 */
package com.obbedor.wise.seller.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.LocalUser;
import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class UserSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	String tag = "UserSelectActivity";
    public ArrayAdapter adapter =null;
    private ListView userListView;
    /**
     * One Map per row of sys_local_user, in query order, matching list positions.
     */
    public List loginUsers= new ArrayList();
    public List fieldNames = new ArrayList();
    private Context context;

	private void initViews(){
        userListView = (ListView) findViewById(R.id.user_list);
        initFieldNames();
        // fieldNames must already be filled, since the load loop copies only those columns.
        loadLocalUsers();
        userListView.setAdapter(createAdapter());
    	userListView.setOnItemClickListener(this);
        findViewById(R.id.other_user).setOnClickListener(new UserSelectOtherClickListener(this));
		ToastUtil.setListViewHeight(userListView);
    }

    private void loadLocalUsers(){
        JSONArray tt;
        int i,size;
        String tmp="";
        Object value="";

        try { //查出登录各个账号
            // No WHERE or GROUP BY, so every stored row is listed, repeats of one login name
            // included.
            tt = DbConfig.query("select * from sys_local_user",null);

            LogUtil.print(tag,"user size is "+tt.length()) ;
            size=tt.length();
            for(i=0;i<size;i++){
                Map tm = new HashMap();
                for(int k=0;k<fieldNames.size();k++){
                    tmp=(String)fieldNames.get(k);
                    // A column absent from the row is left out of the map.
                    if(tt.getJSONObject(i).has(tmp)){
                        value = tt.getJSONObject(i).get(tmp) ;
                        // JSON nulls, whose text is "null", are stored as "".
                        if(value == null || "null".equals(value.toString()))
                            tm.put(tmp , "");
                        else
                            tm.put(tmp, value);
                    }
                }
                loginUsers.add(tm);
            }
        } catch (JSONException e1) {
           // Rows read before a JSONException stay listed.
           e1.printStackTrace();
        }
    }

    public void initFieldNames() {
        fieldNames.add("id") ;
        fieldNames.add("login_name") ;
        fieldNames.add("login_password") ;
        fieldNames.add("login_pic");
        fieldNames.add("is_open_pic");
        fieldNames.add("allow_error_times");
        fieldNames.add("is_last_login");
    }

    public ArrayAdapter createAdapter(){
		return new UserAdapter(this,loginUsers);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the other-user login (request 100) closes this list on return; a return from a
		// row's login (1000) keeps it open.
		if (requestCode == 100){
			finish();
		}
	}

	class UserAdapter extends ArrayAdapter {
		Activity activity = null;
		public UserAdapter(Activity activity, List loginUsers) {
			super(activity, 0, loginUsers);
			this.activity = activity;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			// A fresh row view is inflated on each call, and no row hides its top line here.
			View loginUserView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.select_user_list_item,null);
	        Map tm = (Map)getItem(arg0);
			TextView loginName = (TextView) loginUserView.findViewById(R.id.login_name);
			String userName = tm.get("login_name").toString();
			loginName.setText(userName);

			ImageView selectIcon = (ImageView) loginUserView.findViewById(R.id.select_icon);
			// The check mark marks the current LocalUser's account.
			if (userName.equals(LocalUser.getInstance().getLoginName())) {
				selectIcon.setVisibility(View.VISIBLE);
			} else {
				selectIcon.setVisibility(View.GONE);
			}

			ImageView icon = (ImageView) loginUserView.findViewById(R.id.icon);
			// context is set in onCreate before initViews builds the adapter.
			icon.setImageBitmap(ToastUtil.getUserIcon(context,userName));

			return loginUserView;
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	mustLogin = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_login_user);
        // Assigned before initViews so the adapter's icon lookups have it.
        context = this;
        initViews();
    }

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		if(position < loginUsers.size()) {
			// The full row is reloaded by the id kept in the map.
			String sql = "select * from sys_local_user where id = '" + ((Map)loginUsers.get(position)).get("id").toString() + "'";
			try {
				if (false) {
					throw (JSONException) null;
				}
				LocalUser.getInstance().setCurrentUser(DbConfig.queryOne(sql, null));
				AppSession.getInstance().setLoginName(LocalUser.getInstance().getLoginName());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Read after setCurrentUser, so it is the chosen account's login type.
			int loginType = LocalUser.getInstance().getLoginType();
			Intent i = new Intent();
			// E.g. a type of 1 opens the alternate login; 0 or any other value opens the password
			// login with IsFromSelectUser set.
			if(1 == loginType){
				i.setAction(IntentActions.ACTION_ALTERNATE_LOGIN);
			} else{
				i.setAction(IntentActions.ACTION_LOGIN);
				i.putExtra("IsFromSelectUser", true);
			}
			startActivityForResult(i,1000);
		}
	}

	/** 其他账户：到登录页输入另一个账户 */
	static class UserSelectOtherClickListener implements View.OnClickListener {
		UserSelectActivity activity;

		UserSelectOtherClickListener(UserSelectActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.ACTION_LOGIN);
			intent.putExtra("OtherUser", true);
			// Request code 100, so onActivityResult closes this list when the login screen
			// returns.
			activity.startActivityForResult(intent, 100);
		}
	}
}
