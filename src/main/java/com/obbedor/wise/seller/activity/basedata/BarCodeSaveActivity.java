/*
 * Lets the user view or edit the bar codes of a product's main unit and up to three vice units,
 * each shown as one BarCodeItemView row kept in barCodeViews. The caller passes the unit names,
 * the units as a JSON array string (entry 0 for the main unit, entry n for vice unit n), an
 * optional product id and, for read-only viewing, ShowDetail. A code can be typed or filled from a
 * scan started by a row's image, whose request code names the row that takes the result. Saving
 * checks format and duplicates and sends any non-empty codes to the server. When the reply says no
 * code already exists, each row's code is written back into the unit array, which goes back to the
 * caller with result code 1.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.view.View;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.views.BarCodeItemView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类说明：条形码管理
 */
public class BarCodeSaveActivity extends BaseActivity{
	BorrowInService dataService = null;
	private TitleBarView titleBar = null;
	private LinearLayout barCodeContainer = null;
	/**
	 * Set when the ShowDetail extra is present at all, whatever its value; it makes every row
	 * read-only and leaves out the save button.
	 */
	boolean showDetail = false;
	/**
	 * Rows in the order they are added: the main unit first, then each vice unit whose name extra
	 * is present. isDuplicateBarCode, save, handle, returnResult and the scan request codes all
	 * address rows by this index.
	 */
	private List barCodeViews = new LinkedList();
	/**
	 * Stays null when the extra is absent, empty or fails to parse; otherwise it is updated in
	 * place with the final codes and handed back to the caller.
	 */
	private JSONArray unitJsonArray = null;
	
	/**
	 * 判断输入的条码是否已经存在
	 * @param cIndex 当前条码的index
	 * @param barCode 当前输入的条码
	 * @return 是否与其他单位的条码重复
	 */
	private boolean isDuplicateBarCode(int cIndex,String barCode){
		// Scans every row except cIndex, without stopping early; an empty or null code never
		// counts. Example: rows "A", "B", "A" with cIndex 0 and "A" match at row 2, so the result
		// is true.
		boolean isDuplicate = false;
		if(barCodeViews != null && StringUtils.isStringNotEmpty(barCode))
		{
			for(int i = 0;i < barCodeViews.size();i++)
			{
				if(cIndex != i)
				{
					if(barCode.equals(((BarCodeItemView)barCodeViews.get(i)).getBarCode()))
					{
						isDuplicate = true;
					}
				}
			}
		}
		return isDuplicate;
	}
	
	private void initViews(){
		if(this.getIntent().hasExtra("ShowDetail"))
			showDetail = true;
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		barCodeContainer = (LinearLayout) findViewById(R.id.bar_code_list);
		if(this.getIntent().hasExtra("UnitJSONArray"))
		{
			String unitJSONArray = this.getIntent().getStringExtra("UnitJSONArray");
			if(StringUtils.isStringNotEmpty(unitJSONArray))
			{
				// On a parse error unitJsonArray stays null, so the rows are still built but start
				// with empty codes.
				try {
					unitJsonArray = new JSONArray(unitJSONArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Needs barCodeContainer and showDetail, so it runs last here.
		addUnitBarCodeViews();
	}

	private void initTitleBar(){
		titleBar.setTitle("条形码");
		if(!showDetail)
		{
			titleBar.setFirstRightButton(R.drawable.title_finish_btn, new SaveClickListener(this), "保存");
		}
		dataService = new BorrowInService(this);
	}
	
	private void addUnitBarCodeViews()
	{
		// The main unit row is always added, even with no unit data; it is only filled when the
		// array has an entry 0.
		BarCodeItemView barCodeView = new BarCodeItemView(this);
		String unitName = this.getIntent().getStringExtra("MainUnitName");
		if(unitJsonArray != null && unitJsonArray.length() > 0)
		{
			try {
				String barCode = "";
				// An entry without a BarCode key shows as an empty code.
				if(unitJsonArray.getJSONObject(0).has("BarCode"))
				{
					barCode = unitJsonArray.getJSONObject(0).getString("BarCode");
				}
				// Detail mode shows the display form of the code, prefixes a label to the unit
				// name, hides the scan image and disables input.
				if(showDetail)
				{
					barCodeView.setBarCode(StringUtils.toDisplayString(barCode));
					barCodeView.setUnitName("基本单位："+unitName);
					barCodeView.setBarCodeImageVisiable(false);
					barCodeView.setFormEnable(false);
					
				}
				else
				{
					barCodeView.setUnitName(unitName);
					barCodeView.setBarCode(barCode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		barCodeContainer.addView(barCodeView);
		barCodeViews.add(barCodeView);
		// Request code 0, so a scan result lands in row 0.
		barCodeView.getBarCodeImage().setOnClickListener(new BarCodeImageClickListener(this));
		
		// 副单位1
		if(getIntent().hasExtra("ViceUnitName1"))
		{
			BarCodeItemView viceUnit1View = new BarCodeItemView(this);
			String viceUnit1Name = this.getIntent().getStringExtra("ViceUnitName1");
			// Without an entry 1 this row starts empty.
			if(unitJsonArray != null && unitJsonArray.length() > 1)
			{
				try {
					String barCode = "";
					if(unitJsonArray.getJSONObject(1).has("BarCode"))
					{
						barCode = unitJsonArray.getJSONObject(1).getString("BarCode");
					}
					if(showDetail)
					{
						viceUnit1View.setBarCode(StringUtils.toDisplayString(barCode));
						viceUnit1View.setUnitName("副单位1："+viceUnit1Name);
						viceUnit1View.setBarCodeImageVisiable(false);
						viceUnit1View.setFormEnable(false);
					}
					else
					{
						viceUnit1View.setBarCode(barCode);
						viceUnit1View.setUnitName(viceUnit1Name);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			barCodeContainer.addView(viceUnit1View);
			barCodeViews.add(viceUnit1View);
			viceUnit1View.getBarCodeImage().setOnClickListener(new ViceUnit1ImageClickListener(this));
		}
		
		// 副单位2
		if(getIntent().hasExtra("ViceUnitName2"))
		{
			BarCodeItemView viceUnit2View = new BarCodeItemView(this);
			String viceUnit2Name = this.getIntent().getStringExtra("ViceUnitName2");
			if(unitJsonArray != null && unitJsonArray.length() > 2)
			{
				try {
					String barCode = "";
					if(unitJsonArray.getJSONObject(2).has("BarCode"))
					{
						barCode = unitJsonArray.getJSONObject(2).getString("BarCode");
					}
					if(showDetail)
					{
						viceUnit2View.setBarCode(StringUtils.toDisplayString(barCode));
						viceUnit2View.setUnitName("副单位2："+viceUnit2Name);
						viceUnit2View.setBarCodeImageVisiable(false);
						viceUnit2View.setFormEnable(false);
					}
					else
					{
						viceUnit2View.setUnitName(viceUnit2Name);
						viceUnit2View.setBarCode(barCode);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			barCodeContainer.addView(viceUnit2View);
			barCodeViews.add(viceUnit2View);
			viceUnit2View.getBarCodeImage().setOnClickListener(new ViceUnit2ImageClickListener(this));
		}
		
		// 副单位3
		if(getIntent().hasExtra("ViceUnitName3"))
		{
			BarCodeItemView viceUnit3View = new BarCodeItemView(this);
			String viceUnit3Name = this.getIntent().getStringExtra("ViceUnitName3");
			if(unitJsonArray != null && unitJsonArray.length() > 3)
			{
				try {
					String barCode = "";
					if(unitJsonArray.getJSONObject(3).has("BarCode"))
					{
						barCode = unitJsonArray.getJSONObject(3).getString("BarCode");
					}
					if(showDetail)
					{
						viceUnit3View.setBarCode(StringUtils.toDisplayString(barCode));
						viceUnit3View.setBarCodeImageVisiable(false);
						viceUnit3View.setFormEnable(false);
						viceUnit3View.setUnitName("副单位3："+viceUnit3Name);
					}
					else
					{
						viceUnit3View.setUnitName(viceUnit3Name);
						viceUnit3View.setBarCode(barCode);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			barCodeContainer.addView(viceUnit3View);
			barCodeViews.add(viceUnit3View);
			viceUnit3View.getBarCodeImage().setOnClickListener(new ViceUnit3ImageClickListener(this));
		}
	}
	
	public void save()
	{
		// Three passes run in order: format, duplicates, then building the request; a failure in
		// either check stops the save and keeps the screen open.
		boolean barCodeFormatIsFalse = false;
		for(int i = 0;i < barCodeViews.size();i++){
			String barCode = ((BarCodeItemView)barCodeViews.get(i)).getBarCode();
			// Empty codes skip the format check, so a unit may be left without a code.
			if(StringUtils.isStringNotEmpty(barCode) && !StringUtils.isValidBarCode(barCode)){ //条码输入验证 
				barCodeFormatIsFalse = true;
				break;
			}
		}
		
		if(barCodeFormatIsFalse){
			alert("请输入正确的条形码，如：字母,数字,下划线,横线,小数点");
			return;
		}
		
		boolean isDuplicate = false;
		if(barCodeViews != null)
		{
			for(int i = 0;i < barCodeViews.size();i++)
			{
				String barCode = ((BarCodeItemView)barCodeViews.get(i)).getBarCode();
				if(StringUtils.isStringNotEmpty(barCode))
				{
					// Stops at the first row whose code repeats elsewhere. With "A", "B", "A", row
					// 0 already finds the match at row 2.
					isDuplicate = this.isDuplicateBarCode(i,barCode);
					if(isDuplicate)
					{
						ToastUtil.showToast(this, "有重复的条形码", Toast.LENGTH_LONG);
						break;
					}
				}
			}
		}
		if(!isDuplicate)
		{
			if(barCodeViews != null)
			{
				// Only non-empty codes go in, so positions here can differ from row positions.
				// Example: main unit empty and vice unit 1 "X" gives [{"BarCode":"X"}].
				JSONArray jsArray = new JSONArray();
				for(int i = 0;i < barCodeViews.size();i++)
				{
					String barCode = ((BarCodeItemView)barCodeViews.get(i)).getBarCode();
					if(StringUtils.isStringNotEmpty(barCode))
					{
						JSONObject js = new JSONObject();
						try {
							js.put("BarCode", barCode);
							jsArray.put(js);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				}
				try {
					// With nothing to send, the screen returns at once without a server call.
					if(jsArray != null && jsArray.length() != 0)
					{
						String productId = "";
						if(getIntent().hasExtra("ProductId"))
							productId = getIntent().getStringExtra("ProductId");
						// The reply arrives later in handle, which finishes the screen; until then
						// it stays open.
						dataService.saveBarCodes(jsArray,productId);
					}
					else
					{
						returnResult();
					}
						
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
			{
				returnResult();
			}
		}
	}
	
	public void returnResult()
	{
		// With no unit data the screen finishes without setting a result.
		if(unitJsonArray != null)
		{
			Intent intent = new Intent();
			intent.setAction(IntentActions.ACTION_BAR_CODE_SAVE);
			for(int i = 0;i < unitJsonArray.length();i++)
			{
				try {
					// Every unit, including one whose row is empty, gets its row's current code,
					// matched by index.
					unitJsonArray.getJSONObject(i).put("BarCode", ((BarCodeItemView)barCodeViews.get(i)).getBarCode());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			intent.putExtra("UnitJSONArray",unitJsonArray.toString());
			// The caller receives result code 1 and the updated array as the UnitJSONArray extra.
			setResult(1, intent);
		}
		finish();
	}
	
	@Override
	public void handle(Object event, MessageType handler) {
		try {
		if (event instanceof ServerResponse) {
			ServerResponse response = (ServerResponse) event;
			if (response.getData().getBoolean(ServerResponse.KEY_SUCCESS)) {
				String action = response.getAction();
				if(BorrowInService.ACTION_SAVE_BAR_CODE.equals(action)){
					JSONObject resultJson = response.getData().getJSONObject(ServerResponse.KEY_DATA);
					// UnitExist 1 means the server already has one of the codes; the screen stays
					// open so the user can change it.
					if(resultJson.getInt("UnitExist")==1){
						alert("条形码已存在");
					}else{
						// Writes each row's code into the unit entry of the same index before
						// returning.
						for(int i = 0;unitJsonArray != null && i < barCodeViews.size();i++)
						{
							String barCode = ((BarCodeItemView)barCodeViews.get(i)).getBarCode();
							try {
								unitJsonArray.getJSONObject(i).put("BarCode", barCode);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						returnResult();
					}
					
				}
				
			} else {
				// A failed reply shows the server's message in a dialog.
				sendMessageToActivity(response.getData().getString(
						ServerResponse.KEY_MESSAGE),MessageType.SHOW_DIALOG);
			}
		}
		} catch (JSONException e) {
			// A JSON error anywhere in the reply is printed and ignored, leaving the screen as it
			// was.
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// A scan that returns no intent is ignored.
		if(intent != null)
		{
			if(requestCode == 0)
			{
				String barCode = intent.getStringExtra("SCAN_RESULT");
				// The scanned code is compared with every row except row 0, the one it would fill;
				// a null result never counts as a duplicate.
				boolean isDuplicate = this.isDuplicateBarCode(0,barCode);
				if(isDuplicate)
				{
					ToastUtil.showToast(this, "条形码已存在", Toast.LENGTH_LONG);
				}
				else
				{
					BarCodeItemView mainUnitView = (BarCodeItemView)barCodeViews.get(0);
					mainUnitView.setBarCode(barCode);
				}
			}
			if(requestCode == 1)
			{
				String barCode = intent.getStringExtra("SCAN_RESULT");
				boolean isDuplicate = this.isDuplicateBarCode(1,barCode);
				if(isDuplicate)
				{
					ToastUtil.showToast(this, "条形码已存在", Toast.LENGTH_LONG);
				}
				else
				{
					BarCodeItemView viceUnit1View = (BarCodeItemView)barCodeViews.get(1);
					viceUnit1View.setBarCode(barCode);
				}
			}
			else if(requestCode == 2)
			{				
				String barCode = intent.getStringExtra("SCAN_RESULT");
				boolean isDuplicate = this.isDuplicateBarCode(2,barCode);
				if(isDuplicate)
				{
					ToastUtil.showToast(this, "条形码已存在", Toast.LENGTH_LONG);
				}
				else
				{
					BarCodeItemView viceUnit2View = (BarCodeItemView)barCodeViews.get(2);
					viceUnit2View.setBarCode(barCode);
				}
			}
			else if(requestCode == 3)
			{				
				String barCode = intent.getStringExtra("SCAN_RESULT");
				boolean isDuplicate = this.isDuplicateBarCode(3,barCode);
				if(isDuplicate)
				{
					ToastUtil.showToast(this, "条形码已存在", Toast.LENGTH_LONG);
				}
				else
				{
					BarCodeItemView viceUnit3View = (BarCodeItemView)barCodeViews.get(3);
					viceUnit3View.setBarCode(barCode);
				}
			}
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up its views, and initViews must set
		// showDetail before initTitleBar decides on the save button.
		this.setContentView(R.layout.bar_code_manage_save);
		
		initViews();
		initTitleBar();
	}
	

	/**
	 * The title bar's save button.
	 */
	static class SaveClickListener implements View.OnClickListener {
		BarCodeSaveActivity activity;

		SaveClickListener(BarCodeSaveActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.save();
		}
	}

	/**
	 * The scan image of a unit's row: scans its bar code; onActivityResult puts it in the row of
	 * the request code (0 the main unit, 1 to 3 the vice units).
	 */
	static class BarCodeImageClickListener implements View.OnClickListener {
		BarCodeSaveActivity activity;
		/**
		 * Passed to startActivityForResult and echoed back to onActivityResult to pick the row.
		 */
		int requestCode;

		BarCodeImageClickListener(BarCodeSaveActivity activity) {
			this(activity, 0);
		}

		BarCodeImageClickListener(BarCodeSaveActivity activity, int requestCode) {
			this.activity = activity;
			this.requestCode = requestCode;
		}

		@Override
		public void onClick(View v) {
			activity.startActivityForResult(new Intent(IntentActions.BARCODE_SCAN), requestCode);
		}
	}

	static class ViceUnit1ImageClickListener extends BarCodeImageClickListener {
		ViceUnit1ImageClickListener(BarCodeSaveActivity activity) {
			super(activity, 1);
		}
	}

	static class ViceUnit2ImageClickListener extends BarCodeImageClickListener {
		ViceUnit2ImageClickListener(BarCodeSaveActivity activity) {
			super(activity, 2);
		}
	}

	static class ViceUnit3ImageClickListener extends BarCodeImageClickListener {
		ViceUnit3ImageClickListener(BarCodeSaveActivity activity) {
			super(activity, 3);
		}
	}
}
