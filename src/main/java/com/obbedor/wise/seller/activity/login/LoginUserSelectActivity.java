/*
 * Lists the accounts saved on this device in sys_local_user, one row per login name, and returns
 * the one the user taps to the screen that opened this one. onCreate sets the layout and context,
 * then initViews fills fieldNames, copies those columns of each query row into a Map in
 * loginUsers, and wraps that list in the adapter. Tapping a row loads that account's full row into
 * LocalUser, copies its login name into AppSession and finishes with result code 3. The other-user
 * entry instead opens the login screen with "OtherUser" set and closes this one.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.LocalUser;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class LoginUserSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	String tag="LoginUserSelectActivity";
    public ArrayAdapter adapter =null;
    private ListView userListView;
    /**
     * One Map per listed account, keyed by column name, in query order, so a list position is also
     * an index here.
     */
    public List loginUsers= new ArrayList();
    /**
     * Columns copied out of each query row; it must be filled before loadLocalUsers runs, or every
     * map stays empty.
     */
    public List fieldNames = new ArrayList();
    /**
     * Set in onCreate before initViews, so it is non-null by the time the adapter draws rows and
     * fetches icons.
     */
    private Context context;

	private void initViews()
    {
        TitleBarView tbv = (TitleBarView) findViewById(R.id.titleBar);
        tbv.setTitle("选择账户");

        userListView = (ListView) findViewById(R.id.user_list);
        // Order matters: the load loop reads fieldNames, and createAdapter wraps loginUsers, so
        // both must be filled before the adapter is built.
        initFieldNames();
        loadLocalUsers();
        MenuView otherUserMenuView = (MenuView) findViewById(R.id.other_user_menu);
        // The menu view itself takes no clicks; the other-user listener is set on the other_user
        // view below.
        otherUserMenuView.setClickable(false);
        userListView.setAdapter(createAdapter());
    	userListView.setOnItemClickListener(this);
        findViewById(R.id.other_user).setOnClickListener(new OtherUserClickListener(this));
		ToastUtil.setListViewHeight(userListView);
    }

    private void loadLocalUsers()
    {
        JSONArray tt;
        int i,size;
        String tmp="";
        Object value="";

        try { //查出登录各个账号
            // The subquery keeps only the highest id for each login_name, so an account saved
            // several times is listed once, with its newest row; e.g. ids 3 and 7 both named "a"
            // give just the row with id 7.
            String sql = "SELECT distinct login_name,id,login_password,login_pic,is_open_pic,allow_error_times,is_last_login FROM sys_local_user WHERE id IN (SELECT MAX(id) mid FROM sys_local_user GROUP BY login_name)";

            tt = DbConfig.query(sql,null);
            // An empty table gives size 0 and an empty list, leaving only the other-user entry.
            size=tt.length();
            for(i=0;i<size;i++)
            {
                Map tm = new HashMap();
                for(int k=0;k<fieldNames.size();k++)
                {
                    tmp=(String)fieldNames.get(k);
                    // A column missing from the row is left out of the map, so a later get on it
                    // returns null.
                    if(tt.getJSONObject(i).has(tmp))
                    {
                        value = tt.getJSONObject(i).get(tmp) ;
                        // org.json stores SQL nulls as JSONObject.NULL, whose text is "null"; both
                        // it and a real null become "", as does a stored string "null".
                        if(value == null || "null".equals(value.toString()))
                            tm.put(tmp , "");
                        else
                            tm.put(tmp, value);
                    }
                }
                loginUsers.add(tm);
            }
        } catch (JSONException e1) {
           // On a JSONException the rows read so far stay in loginUsers and the rest are dropped.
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
		return new LoginUserAdapter(this,loginUsers);
    }

	class LoginUserAdapter extends ArrayAdapter {
		Activity activity = null;
		public LoginUserAdapter(Activity activity, List loginUsers) {
			super(activity, 0, loginUsers);
			this.activity = activity;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			// A new row view is inflated on every call; arg1 is not reused.
			View loginUserView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.select_user_list_item,null);
	        Map tm = (Map)getItem(arg0);
	        // Only the first row hides its top_line view.
	        if (arg0 == 0) {
				LinearLayout topLine = (LinearLayout) loginUserView.findViewById(R.id.top_line);
				topLine.setVisibility(View.GONE);
			}

			TextView loginName = (TextView) loginUserView.findViewById(R.id.login_name);
			String userName = tm.get("login_name").toString();
			loginName.setText(userName);

			ImageView selectIcon = (ImageView) loginUserView.findViewById(R.id.select_icon);
			// The check mark appears on the row whose name matches the current LocalUser, e.g. the
			// account last chosen.
			if (userName.equals(LocalUser.getInstance().getLoginName())) {
				selectIcon.setVisibility(View.VISIBLE);
			} else {
				selectIcon.setVisibility(View.GONE);
			}

			ImageView icon = (ImageView) loginUserView.findViewById(R.id.icon);
			icon.setImageBitmap(ToastUtil.getUserIcon(context,userName));

			return loginUserView;
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate is called, so the flag already holds false while the base
    	// class runs its onCreate.
    	mustLogin = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_user_select);
        context = this;
        initViews();
    }
    
    @Override
    public void onItemClick(AdapterView arg0, View arg1, int position, long arg3) {
        // Positions at or past the end of loginUsers are ignored.
        if(position < loginUsers.size())
        {
        	// The map holds only the fieldNames columns, so the full row is read again by the
        	// stored id.
        	String sql = "select * from sys_local_user where id = '" + ((Map)loginUsers.get(position)).get("id").toString() + "'";
            try {
				if (false) {
					throw (JSONException) null;
				}
				LocalUser.getInstance().setCurrentUser(DbConfig.queryOne(sql, null));
				// Reads the name back from LocalUser, so it must follow setCurrentUser.
				AppSession.getInstance().setLoginName(LocalUser.getInstance().getLoginName());
			} catch (JSONException e) {
				e.printStackTrace();
			}
            Intent i = new Intent();
        	i.setAction(IntentActions.ACTION_LOGIN);
        	i.putExtra("IsFromSelectUserLogin", true);
        	// The caller gets result code 3 and an ACTION_LOGIN intent flagged
        	// IsFromSelectUserLogin.
        	setResult(3, i);
        	finish();
        }
    } 

	/** 其他账户：回到空白的登录页 */
	static class OtherUserClickListener implements View.OnClickListener {
		LoginUserSelectActivity activity;

		OtherUserClickListener(LoginUserSelectActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.ACTION_LOGIN);
			intent.putExtra("OtherUser", true);
			// With CLEAR_TOP, a login activity already in the task is brought forward and
			// everything above it is removed.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.finish();
		}
	}
}
