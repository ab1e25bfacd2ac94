/*
 * Checks a user name and password offline against sys_local_user. On a match, it returns the login
 * answer that LoginRequest gives for that user, with SOBState added from cp_sob and the session's
 * SOB id set. A user name equal to the show_username resource skips the password check. LoginType
 * selects the check: 0 uses a default encryptor against login_password, 1 uses an encryptor built
 * from the password itself, and 2 uses one built from pic, compared against login_pic.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.security.PasswordEncryptor;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.LoginRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginLDBusiness extends BaseLDBusiness {

    public JSONObject localLogin(JSONObject json) {

        // 0 means rejected. Every path that fails the check leaves it at 0.
        int islogin = 0;

        JSONObject result = new JSONObject();
        try{
            String UserPhone = json.getString("UserPhone");
            String pwd = json.getString("password");
            String pic = "";
            if(json.has("pic"))
                pic = json.getString("pic");

            if(UserPhone.equals(BaseActivity.baseAct.getResources().getString(R.string.show_username) )){
                islogin = 1;
            }else{
                // Single quotes in the name are doubled so that the name stays inside the SQL
                // string literal.
                JSONObject user = DbConfig.queryJSONObject("select login_password,login_pic,pwd_type from sys_local_user where login_name='"+UserPhone.replace("'", "''")+"'",null);

                String login_password = "";
                // An unknown user, or a row without login_password, leaves islogin at 0 and gives
                // the wrong-credentials message.
                if(user!=null && user.has("login_password")) {
                    login_password = user.getString("login_password");
                    String login_pic = user.getString("login_pic");
                    // LoginType is read only for a known user. A missing value throws and is
                    // caught below. Values other than 0, 1 and 2 leave the login rejected.
                    int loginType = json.getInt("LoginType");

                    switch (loginType){
                        case 0:
                            try {
                                islogin = new PasswordEncryptor().encrypt(pwd).equals(login_password)?1:0;
                            } catch (Exception e) {
                                // 加密异常时按登录失败处理
                            }
                            break;
                        case 1:
                            try {
                                islogin = new PasswordEncryptor(pwd).encrypt(pwd).equals(login_password)?1:0;
                            } catch (Exception e) {
                                // 加密异常时按登录失败处理
                            }
                            break;
                        case 2:
                            try {
                                // Here the key comes from pic, which is "" when absent, and the
                                // result is compared with login_pic rather than login_password.
                                islogin = new PasswordEncryptor(pic).encrypt(pwd).equals(login_pic)?1:0;
                            } catch (Exception e) {
                                // 加密异常时按登录失败处理
                            }
                            break;
                    }
                }
            }

            if(islogin != 0){

                // The result is replaced by LoginRequest's answer, and SOBState is added to it
                // below.
                result = LoginRequest.getInstance().login(UserPhone);
                // no login answer saved on this device: its failure is the answer
                if (!result.has("Data"))
                    return result;

                JSONObject data = result.getJSONObject("Data");

                String sobid = data.getString("SOBId");
                AppSession.getInstance().setSobId(sobid);

                // Defaults to "1" when cp_sob has no row. The query has no filter, so the first
                // row returned is used.
                String SOBState = "1";
                JSONObject sob = DBHelper.queryJSONObject("select SOBState from cp_sob",null);
                if(sob != null)
                {
                    SOBState = sob.getString("SOBState");
                }

                // Data is put back into result after SOBState is added to it.
                data.put("SOBState", SOBState);
                result.put("Data", data);


            }else{
                result.put(ServerResponse.MESSAGE, "用户名或者密码错误，请重新输入");
                result.put(ServerResponse.IS_SUCCESS, false);
            }


        }catch (Exception e){
            e.printStackTrace();
            try {
                result.put(ServerResponse.IS_SUCCESS, false);
                // The exception's own message is returned as the Message.
                result.put("Message", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }


        return result;
    }

}
