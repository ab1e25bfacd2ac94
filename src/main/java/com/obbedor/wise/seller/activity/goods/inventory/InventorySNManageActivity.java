/*
 * Lets the user view, add and remove the serial numbers of one product in one warehouse, and
 * returns the edited list as JSON. The starting list comes from the SNList extra or, without it,
 * from a server query whose reply arrives in handle. Each entry becomes an SnItemView row that is
 * kept both in snListLayout and in snItems. Adding runs validateInput, the duplicate checks and a
 * server existence check, and rows are created through afterAddSn only when the CHECK_SN_EXIST
 * reply reports SnExist 0. Removed rows that match server entries stay in snItems as deleted, so
 * the shown count is snItems.size() minus deletedCount. Going back merges the rows into the
 * existing entries in collectSnResult, then either returns them at once or first saves them when
 * IsEditInventoryDraft is present.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SnItemView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 库存序列号管理
 */
public class InventorySNManageActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Issues the server requests; their replies come back through handle.
	 */
	BorrowInService snBusiness = null;
	ActionConstants commonBusiness = null;

    private LinearLayout singleAddLayout = null;
    private LinearLayout bulkAddLayout = null;
    private ImageView bulkInputImage = null;
    private FormEditText snEditText = null;
    private FormEditText remarkEditText = null;
    private FormEditText prefixEditText = null;
    private FormEditText firstNoEditText = null;
    private FormEditText countEditText = null;
    LinearLayout snListLayout = null;
    TextView snCountView = null;
    
    /**
     * Starts false, so the single-number layout shows first; only toggleBulkInput changes it.
     */
    private boolean bulkMode = false;
    /**
     * Filled by validateInput and read by addSn and afterAddSn; addSn advances startNo as it walks
     * the batch.
     */
    private String currentSn = "";
    private String prefix = "";
    private String startNo = "";
    private int bulkCount = 0;
    
    /**
     * Rows in display order, including hidden rows marked deleted; deletedCount tells how many of
     * them are hidden.
     */
    List snItems = null;
    JSONArray resultSnArray = null;
    /**
     * Entries known before this screen opened. They are changed in place: a revive sets SerialType
     * "3", and collectSnResult sets the deleted flags.
     */
    JSONArray existingSnArray = null;
    boolean canEdit = true;
    private String warehouseId = "";
    /**
     * Gives each new row its own view id, counting up from 0.
     */
    private int viewIdCounter = 0;
    int deletedCount = 0;
    private String productId = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.sn_manage);
        initViews();
        initData();
    }

    /**
     * Builds the entry for a row that matches nothing in existingSnArray: SerialType "1", IsDel
     * "0", and the current warehouseId. If a put fails, the error is printed and the partly filled
     * object is still returned.
     */
    private JSONObject buildSnJson(String snNo, String remark) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("SerialType", "1");
            jo.put("WarehouseId", warehouseId);
            jo.put("SerialNo", snNo);
            jo.put("SerialRemark", remark);
            jo.put("IsDel", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    private void initViews(){
    	bulkInputImage = (ImageView)findViewById(R.id.is_bulk_input);
    	singleAddLayout = (LinearLayout)findViewById(R.id.single_add_ll);
    	bulkAddLayout = (LinearLayout)findViewById(R.id.bulk_add_ll);
    	snCountView = (TextView)findViewById(R.id.sn_count);
        bulkInputImage = (ImageView)findViewById(R.id.is_bulk_input);
        snEditText = (FormEditText)findViewById(R.id.sn);
        snListLayout = (LinearLayout)findViewById(R.id.sn_list);
        remarkEditText = (FormEditText)findViewById(R.id.remark);
        prefixEditText = (FormEditText)findViewById(R.id.prefix);
        firstNoEditText = (FormEditText)findViewById(R.id.first_no);
        countEditText = (FormEditText)findViewById(R.id.count);
        // Applies the starting mode; because bulkMode is false at this point, the single layout is
        // shown.
        if(bulkMode){
        	bulkInputImage.setImageResource(R.drawable.able);
        	bulkAddLayout.setVisibility(View.VISIBLE);
        	singleAddLayout.setVisibility(View.GONE);
        }else{
        	bulkAddLayout.setVisibility(View.GONE);
        	singleAddLayout.setVisibility(View.VISIBLE);
        	bulkInputImage.setImageResource(R.drawable.unable);
        }
        findViewById(R.id.add_sn).setOnClickListener(this);
        bulkInputImage.setOnClickListener(this);
    }

    // TODO 长按移除SN
    private void removeSnView(SnItemView snv) throws JSONException {
        // A row that matches an entry carrying Id or SerialId is hidden and flagged but kept in
        // snItems, so collectSnResult can mark that entry deleted. Any other row is dropped
        // outright.
        boolean removed = false;
        if(existingSnArray != null){
            for(int i = 0; i < existingSnArray.length(); i ++){
                // Unlike validateSn, this comparison is exact and keeps case.
                if(snv.getSnText().equals(existingSnArray.getJSONObject(i).getString("SerialNo"))){
                    if(existingSnArray.getJSONObject(i).has("Id") || existingSnArray.getJSONObject(i).has("SerialId")){
                        snv.setVisibility(View.GONE);
                        snv.setIsDel(true);
                        snListLayout.removeView(snv);
                        removed = true;
                        deletedCount ++;
                        snCountView.setText(""+(this.snItems.size()-deletedCount));
                    }
                }
            }
        }
        // Rows with no server entry leave snItems entirely, so they drop out of the returned list.
        if(!removed){
            snItems.remove(snv);
            snListLayout.removeView(snv);
            snCountView.setText(""+(this.snItems.size()-deletedCount));
        }
        // Hides the whole list section once no visible row is left. For example, 3 rows of which 2
        // are already deleted: removing the last visible one gives 3 - 3 = 0.
        if((this.snItems.size()-deletedCount) == 0){
            findViewById(R.id.sn_list_ll).setVisibility(View.GONE);
        }
    }

    /**
     * Called by validateSn when a deleted entry is revived. It drops every row with that number
     * from snItems and lowers deletedCount once for each, treating those rows as the hidden
     * deleted copies.
     */
    private void removeSnItem(String sn) {
        for(int i = 0; i < snItems.size(); i ++){
            SnItemView siv = (SnItemView)snItems.get(i);
            if(sn.equals(siv.getSnText())){
                snItems.remove(siv);
                deletedCount --;
            }
        }
    }

    // TODO 将sn列表显示
    private void addSnViews(JSONArray snArray) {
		// On null or empty input, the list section stays hidden.
		if (snArray == null || snArray.length() == 0)
			return;
		SnItemView snItem;
        try {
            findViewById(R.id.sn_list_ll).setVisibility(View.VISIBLE);
            for(int i = 0; i < snArray.length(); i ++){
                JSONObject jo = snArray.getJSONObject(i);
                // If SerialType, SerialNo or SerialRemark is missing, getString throws and the
                // loop stops; rows added before that point stay.
                String serialType = jo.getString("SerialType");
                snItem = new SnItemView(this);
                snItem.setId(viewIdCounter ++);
                snItem.setSn(jo.getString("SerialNo"), jo.getString("SerialRemark"));

                if(canEdit){
                    snItem.setReadOnly(false);
                    snItem.setOnClickListener(new SnItemClickListener(this, snItem));
                }else{
                    snItem.setReadOnly(true);
                }
                snItem.setOnLongClickListener(new SnItemLongClickListener(this, snItem));
                // Entries typed "2" are still added, but hidden and counted as deleted, so
                // validateSn can later revive them by number.
                if("2".equals(serialType)){
                    deletedCount ++;
                    snItem.setIsDel(true);
                    snItem.setVisibility(View.GONE);
                }
                snListLayout.addView(snItem);
                snItems.add(snItem);
            }
            snCountView.setText(""+(this.snItems.size()-deletedCount));
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
    
    /**
     * Returns "1" when the number matched a deleted entry or row and revived it, "2" after a toast
     * when the number is already present, and "3" when it is new. Matching ignores case, and the
     * revive passes run first, so a deleted match wins over a live one. For example, an existing
     * "ab1" typed "2" and the input "AB1" give "1", and the entry becomes type "3".
     */
    private String validateSn(String snNo) throws JSONException {
        if(existingSnArray != null){
            for(int i = 0; i < existingSnArray.length(); i ++){
                JSONObject jsonObject = existingSnArray.getJSONObject(i);
                String snno = jsonObject.getString("SerialNo");
                String serialType = jsonObject.getString("SerialType");
                if(snNo.toLowerCase(Locale.getDefault()).equals(snno.toLowerCase())){
                    if(serialType.equals("2")){
                        // The revived entry is no longer typed "2", so later checks treat it as
                        // present.
                        jsonObject.put("SerialType", "3");
                        removeSnItem(snNo);
                        return "1";
                    }
                }
            }
        }
        if(snItems != null){
            for(int i = 0; i < snItems.size(); i ++){
                if(snNo.toLowerCase(Locale.getDefault()).equals(((SnItemView)snItems.get(i)).getSnText().toLowerCase())){
                    // A deleted row that did not come from existingSnArray is revived by dropping
                    // it, so that afterAddSn can add a fresh row.
                    if(((SnItemView)snItems.get(i)).getIsDel()){
                        snItems.remove(snItems.get(i));
                        deletedCount --;
                        return "1";
                    }
                }
            }
        }
    	if(existingSnArray != null){
			for(int i = 0; i < existingSnArray.length(); i ++){
                String snno = existingSnArray.getJSONObject(i).getString("SerialNo");
                if(snNo.toLowerCase(Locale.getDefault()).equals(snno.toLowerCase())){
                    if(!existingSnArray.getJSONObject(i).getString("SerialType").equals("2")) {
                        ToastUtil.showToast(this, snNo +"序列号已添加", Toast.LENGTH_LONG);
                        return "2";
                    }
                }
			}
    	}
		if(snItems != null){
			for(int i = 0; i < snItems.size(); i ++){
				if(snNo.toLowerCase(Locale.getDefault()).equals(((SnItemView)snItems.get(i)).getSnText().toLowerCase())){
                    if(!((SnItemView)snItems.get(i)).getIsDel()){
                        ToastUtil.showToast(this, snNo +"序列号已添加", Toast.LENGTH_LONG);
                        return "2";
                    }
                }
			}
		}
		return "3";//不同
    }

    /**
     * Tells whether validateSn would report the number as already present, without reviving
     * anything.
     */
    private boolean isDuplicateSn(String snNo) throws JSONException {
        // Lowercases once here; each candidate is compared in lowercase, the same way validateSn
        // compares.
        String sn = snNo.toLowerCase(Locale.getDefault());
        boolean dup = false;
        if(existingSnArray != null){
            for(int i = 0; i < existingSnArray.length(); i ++){
                JSONObject jo = existingSnArray.getJSONObject(i);
                if(sn.equals(jo.getString("SerialNo").toLowerCase())){
                    // Returns false on a deleted match because validateSn would revive it instead
                    // of reporting it, since its revive passes run before its duplicate passes.
                    if(jo.getString("SerialType").equals("2")) return false;
                    dup = true;
                }
            }
        }
        if(snItems != null){
            for(int i = 0; i < snItems.size(); i ++){
                SnItemView siv = (SnItemView)snItems.get(i);
                if(sn.equals(siv.getSnText().toLowerCase())){
                    if(siv.getIsDel()) return false;
                    dup = true;
                }
            }
        }
        return dup;
    }
    
    private void initData() {
        snBusiness = new BorrowInService(this);
        // Both ids are passed unchanged to every request and to each new entry.
        warehouseId = getIntent().getStringExtra("WarehouseId");
        productId = getIntent().getStringExtra("ProductId");
        // With SNList, an empty string gives an empty list. Malformed JSON is only printed and
        // leaves existingSnArray null, so no rows appear.
        if(getIntent().hasExtra("SNList")){
        	String snListString = getIntent().getStringExtra("SNList");
        	try {
    			if(StringUtils.isNotEmpty(snListString)){
    				existingSnArray = new JSONArray(snListString);
    			}else{
    				existingSnArray = new JSONArray();
    			}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
        }else {
            try {
                // Without SNList, rows arrive later, when handle receives the
                // ACT_Product_QuerySnList reply.
                snBusiness.querySnList(productId, "", warehouseId, AppSession.getInstance().getUserId(), "", "", -2, -10);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        TitleBarView tbv = (TitleBarView)findViewById(R.id.titleBar);
        tbv.setTitle("序列号管理");
        
        tbv.setBtnLeftOnClickListener(new BackClickListener(this));
        
        // Must exist before addSnViews runs, because addSnViews appends to it.
        snItems = new LinkedList();
        subclassType = getIntent().getStringExtra("ClassType");
    	TextView tv = (TextView)findViewById(R.id.warehouse_name);
    	tv.setText(PermissionUtil.formatWarehouseName(getIntent().getStringExtra("BranchName"), getIntent().getStringExtra("WarehouseName")));
        // On the query path existingSnArray is still null here, so this call returns at once.
        addSnViews(existingSnArray);
    }
	
    /**
     * Sends the candidate numbers for the server existence check, not for saving; the
     * CHECK_SN_EXIST reply decides whether afterAddSn runs.
     */
    private void saveSnList(JSONArray snList) {
        try {
            snBusiness.checkSnExist(snList, productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true only when the input passes. Otherwise it shows one alert and returns false. As
     * a side effect it fills prefix, startNo and bulkCount in bulk mode, or currentSn in single
     * mode. For example, a count of "150" is refused with the over-100 message, and "0" gets its
     * own message before the integer check.
     */
    private boolean validateInput() {
    	String temp = "";
    	if(bulkMode){
    		prefix = prefixEditText.getText().toString().trim();
    		temp = firstNoEditText.getText().toString().trim();
    		startNo = temp;
    		String count = countEditText.getText().toString().trim();
    		if(!StringUtils.isEmpty(prefix) && !StringUtils.isAlphanumericDash(prefix)){
    			alert("请输入正确的前缀，如：字母,数字,下划线,横线");
    		}else if(StringUtils.isEmpty(startNo)){
    			alert("请输入起始号");
    		}else if(!StringUtils.isNonNegativeInteger(startNo)){
    			alert("请输入0或正整数起始号，如0或1");
    		}else if(StringUtils.isEmpty(count)){
    			alert("请输入个数");
    		}else if("0".equals(count)){
    			alert("序列号个数不能为0");
    		}else if(!StringUtils.isNonNegativeInteger(count)){
    			alert("请输入正整数个数,如1");
    		}else if(StringUtils.toDouble(count)>100){
    			alert("批量新增序列号个数一次不能超过100,如大于100，请分多次添加");
    		}else {
    			bulkCount = StringUtils.toInt(count);
    			return true;
    		}
    	}else{
    		currentSn = snEditText.getText().toString().trim();
            // The length check comes first, so a 51-character entry gets the length message even
            // if it also holds invalid characters.
            if(currentSn.length() > 50){
                alert("序列号长度不允许大于50");
            }else if(StringUtils.isEmpty(currentSn)){
    			alert("请输入序列号");
    		}else if(!StringUtils.isAlphanumericDash(currentSn)){
    			alert("请输入正确的序列号，如：字母,数字,下划线,横线");
    		}else {
    			return true;
    		}
    	}
    	return false;
    }
    
    private void addSn() throws JSONException{
    	if(this.validateInput()){
            JSONArray snArray = new JSONArray();
    		ToastUtil.hideSoftKeyboard(this);
    		if(bulkMode){
    			// A single duplicate aborts the whole batch before anything is revived, and nothing is
    			// sent. The length is checked for each generated number, because the prefix plus a
    			// growing number can pass 50 even when each part passed validation.
    			String checkNo = startNo;
    			for(int i = 0; i < bulkCount; i++){
                    String checkSn = prefix+checkNo;
                    if(checkSn.length() > 50){
                        alert("序列号长度不允许大于50");
                        return;
                    }
                    if(isDuplicateSn(checkSn)){
                        ToastUtil.showToast(this, checkSn +"序列号已添加", Toast.LENGTH_LONG);
                        return;
                    }
                    checkNo = StringUtils.incrementNumber(checkNo);
    			}
    			// Second pass: validateSn revives deleted matches ("1"), which are not sent, and
    			// returns "3" for new numbers, which are sent in lowercase.
    			for(int i = 0; i < bulkCount; i++){
                    String snNo = prefix+startNo;
    				String ret = this.validateSn(snNo);
    				if(ret.equals("2")){
    					return;
    				}else if(ret.equals("3")){
                        JSONObject jo = new JSONObject();
                        jo.put("SerialNo", snNo.toLowerCase());
                        snArray.put(jo);
    				}
                    // Leaves startNo past the end of the batch; afterAddSn therefore reads the
                    // start again from its field.
                    startNo = StringUtils.incrementNumber(startNo);
    			}
    		}else{
                if(currentSn.length() > 50){
                    alert("序列号长度不允许大于50");
                    return;
                }
    			String ret = this.validateSn(currentSn);
    			if(ret.equals("2")){
					return;
				}else if(ret.equals("3")){
					// 校验是否已经存在
                    JSONObject jo = new JSONObject();
                    jo.put("SerialNo", snEditText.getText().toLowerCase().trim());
                    snArray.put(jo);
				}
    		}
            // The request is sent even when every number was revived and snArray is empty. Rows
            // are added only when the reply arrives.
            saveSnList(snArray);
    	}
    }
    
    /**
     * Runs only from handle after a CHECK_SN_EXIST reply with SnExist 0, using the values captured
     * during validation.
     */
    private void afterAddSn(){
    	if(!bulkMode){
    		snEditText.setText("");
    		ToastUtil.showToast(this, "添加成功", Toast.LENGTH_LONG);
            remarkEditText.clearFocus();
            snEditText.clearFocus();
            SnItemView snItem = new SnItemView(this);
    		// The row shows currentSn as typed, while the server received its lowercase form.
    		snItem.setSn(currentSn, StringUtils.normalizeText(remarkEditText.getText().toString()));
            remarkEditText.setText("");
            snItem.setId(viewIdCounter ++);
            if(canEdit){
                snItem.setReadOnly(false);
                snItem.setOnClickListener(new SnItemClickListener(this, snItem));
            }else{
                snItem.setReadOnly(true);
            }
            snItem.setOnLongClickListener(new SnItemLongClickListener(this, snItem));
    		snItems.add(snItem);
            snListLayout.addView(snItem);
            snCountView.setText(""+(this.snItems.size()-deletedCount));
    		findViewById(R.id.sn_list_ll).setVisibility(View.VISIBLE);
    	}else{
    		prefixEditText.setText("");
    		countEditText.setText("");
            ToastUtil.showToast(this, "添加成功", Toast.LENGTH_LONG);
            // The count is set before the new rows are added, so bulkCount is added ahead of time.
            // For example, 5 rows with 1 deleted and 3 new show 7.
            snCountView.setText(""+(this.snItems.size()+bulkCount-deletedCount));
            // Reads the start number again from the field because addSn advanced startNo past the
            // batch.
            startNo = firstNoEditText.getText().toString().trim();
            firstNoEditText.setText("");
			String tempNo = startNo;
			for(int i = 0; i < bulkCount; i++){
                // The prefix field still holds the validated value, even though prefixEditText was
                // cleared above.
                String snNo = prefix+tempNo;
                SnItemView snItem = new SnItemView(this);
                snItem.setId(viewIdCounter ++);
                snItem.setSn(snNo, "");

                if(canEdit){
                    snItem.setReadOnly(false);
                    snItem.setOnClickListener(new SnItemClickListener(this, snItem));
                }else{
                    snItem.setReadOnly(true);
                }
                snItem.setOnLongClickListener(new SnItemLongClickListener(this, snItem));
                snListLayout.addView(snItem);
                snItems.add(snItem);
                tempNo = StringUtils.incrementNumber(tempNo);
			}
		findViewById(R.id.sn_list_ll).setVisibility(View.VISIBLE);
    	}
	}
    
    private void toggleBulkInput(){
    	// Only swaps which layout is visible; text already typed stays in both.
    	if(bulkMode){
    		bulkMode = false;
    		bulkInputImage.setImageResource(R.drawable.unable);
    		bulkAddLayout.setVisibility(View.GONE);
    		singleAddLayout.setVisibility(View.VISIBLE);	
    	}else{
    		bulkMode = true;
    		bulkInputImage.setImageResource(R.drawable.able);
    		bulkAddLayout.setVisibility(View.VISIBLE);
    		singleAddLayout.setVisibility(View.GONE);
    	}
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Consumes the back key so the activity does not close here; closing happens in
    	// finishWithResult.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
            try {
                this.handleBack();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
    	}
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Walks each row and looks for its entry in existingSnArray, ignoring case and using only the
     * first match. A matched deleted row sets SerialType "2" on the entry; the entry also gets
     * IsDel "1" when it has Id and was type "1". A matched live row copies its remark to the
     * entry. A row with no match becomes a new entry from buildSnJson.
     */
    private void collectSnResult() throws JSONException {
        this.resultSnArray = new JSONArray();
        for(int i = 0; i < snItems.size(); i ++){
            SnItemView siv = (SnItemView)snItems.get(i);
            // A null existingSnArray counts as length 0, so every row becomes a new entry.
            int snListLength = (existingSnArray == null) ? 0 : existingSnArray.length();
            boolean isFound = false;
            for(int j = 0; j < snListLength; j ++){
                JSONObject jsonObject = existingSnArray.getJSONObject(j);
                String snNo = siv.getSnText();
                if(jsonObject.getString("SerialNo").toLowerCase(Locale.getDefault()).equals(snNo.toLowerCase())){
                    isFound = true;
                    if(siv.getIsDel()) {
                        if(jsonObject.has("Id") && jsonObject.getString("SerialType").equals("1")){
                            jsonObject.put("IsDel", "1");
                            jsonObject.put("SerialType", "2");
                        }else{
                            jsonObject.put("SerialType", "2");
                        }
                    }else{
                        jsonObject.put("SerialRemark", siv.getRemarkText());
                    }
                    resultSnArray.put(jsonObject);
                    break;
                }
            }
            if(!isFound){
                JSONObject jo = buildSnJson(siv.getSnText(), siv.getRemarkText());
                resultSnArray.put(jo);
            }
        }
        // When editing a draft, the list is saved on the server first, and the SAVE_SN_LIST reply
        // closes the screen. Otherwise the screen closes now.
        if(getIntent().hasExtra("IsEditInventoryDraft")){
            snBusiness.saveSnList(resultSnArray, productId);
        } else {
            finishWithResult();
        }
    }

    /**
     * Returns result code 1 with action SN_LIST_RESULT. SNList is attached only when
     * collectSnResult has built a list.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.setAction(IntentActions.SN_LIST_RESULT);
        if(resultSnArray != null){
            intent.putExtra("SNList", resultSnArray.toString());
        }
        snItems.clear();
        setResult(1, intent);
        finish();
    }

    final void handleBack() throws JSONException {
        // Used by both the back key and the title bar button; it proceeds whenever snItems exists.
        if(snItems != null && snItems.size() >= 0){
            collectSnResult();
        }
    }

    @Override
    public void handle(Object data, MessageType messageType) {
    	try {
			if(data instanceof ServerResponse){
				ServerResponse sr = (ServerResponse)data;
				if(sr.getResult().getBoolean(ServerResponse.SUCCESS_KEY)){
					if(BorrowInService.CHECK_SN_EXIST.equals(sr.getAction())){
                        JSONObject dataJson = sr.getResult().getJSONObject(ServerResponse.DATA_KEY);
						if(dataJson.getInt("SnExist") == 0){ // 0：没有已使用的序列号  1：已经存在已使用序列号
							// 序列号不存在，添加sn
							this.afterAddSn();
						}else{
							ToastUtil.showToast(this, "序列号已存在", Toast.LENGTH_LONG);
							return;
						}
					}else if("ACT_Product_QuerySnList".equals(sr.getAction())){
						JSONArray snArray = sr.getResult().getJSONArray(ServerResponse.DATA_KEY);
						if(snArray != null && snArray.length() > 0){
                            for(int i = 0; i < snArray.length(); i ++ ){
                                JSONObject jo = snArray.getJSONObject(i);
                                // Loaded entries are typed "3", so addSnViews hides none of them.
                                // If such an entry is deleted later, collectSnResult sets only
                                // SerialType "2" on it, without IsDel.
                                jo.put("SerialType", "3");
                            }
							existingSnArray = snArray;
							addSnViews(existingSnArray);
						}
					}else if(BorrowInService.SAVE_SN_LIST.equals(sr.getAction())){
                        JSONObject dataJson = sr.getResult().getJSONObject(ServerResponse.DATA_KEY);
                        if(dataJson.getInt("SnExist") == 0){
                            finishWithResult();
                        } else {
                            // Shows the numbers the server reported as already existing, so the
                            // user can delete them before going back again.
                            ToastUtil.showToast(this, dataJson.getString("SnExistListMessage") + "序列号已存在,请删除", Toast.LENGTH_LONG);
                            return;
                        }
                    }
				}else{
					sendMessageToActivity(sr.getResult().getString(ServerResponse.MESSAGE_KEY), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    }
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			// The group and the icon both switch the mode.
			case R.id.is_bulk_input_group:
				toggleBulkInput();
				break;
			case R.id.is_bulk_input:
				toggleBulkInput();
				break;
			case R.id.add_sn:
				try {
					addSn();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
		}
		
	}

	/** A serial number row: shows its number and remark. */
	static class SnItemClickListener implements View.OnClickListener {
		final InventorySNManageActivity a;
		final SnItemView item;

		SnItemClickListener(InventorySNManageActivity a, SnItemView item) {
			this.a = a;
			this.item = item;
		}

		/**
		 * Shows the row's number and remark in an alert.
		 */
		public void onClick(View v) {
			a.alert("序列号：" + item.getSnText() + "\n备注：" + item.getRemarkText());
		}
	}

	/** A long press on a serial number row: asks whether to remove it. */
	static class SnItemLongClickListener implements View.OnLongClickListener {
		final InventorySNManageActivity a;
		final SnItemView item;

		SnItemLongClickListener(InventorySNManageActivity a, SnItemView item) {
			this.a = a;
			this.item = item;
		}

		/**
		 * Deletion runs only after the user confirms. Returning true consumes the long press.
		 */
		public boolean onLongClick(View v) {
			a.confirm("确定删除序列号" + item.getSnText() + "?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						a.removeSnView(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			return true;
		}
	}

	/** The back button: hands the serial numbers back to the count. */
	static class BackClickListener implements View.OnClickListener {
		final InventorySNManageActivity a;

		BackClickListener(InventorySNManageActivity a) {
			this.a = a;
		}

		/**
		 * Takes the same path as the back key.
		 */
		public void onClick(View v) {
			try {
				a.handleBack();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
