/*
 * A single list screen picks one item of one of several kinds: branches, units, properties,
 * industries or account types. The kind comes from the "ClassType" extra, which onCreate copies
 * into a static field before the base list activity builds its views. requestData sends the query
 * for that kind, and handle reshapes some replies before onDataLoaded fills dataList with the
 * fields that prepareViews listed. A tap writes the row's id and name into the static fields, and
 * returnResult sends them back as result code 1 and then clears them. For properties, a long press
 * opens edit and delete buttons on a row, and a shared dialog adds or renames a property value.
 */
package com.obbedor.wise.seller.activity.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BranchListAdapter;
import com.obbedor.wise.seller.adapter.SelectListAdapter;
import com.obbedor.wise.seller.adapter.UnitKeys;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.IndustryQuery;
import com.obbedor.wise.seller.service.ProjectService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonSelectActivity extends BaseListActivity {

	/**
	 * These are static, so they outlive one instance. classType must be set before any method here
	 * runs, since each branch calls equals on it, and returnResult resets all three to empty
	 * strings after finishing.
	 */
	public static String selectedId = "" , classType = "" , selectedName = "";
	/**
	 * When true, the next onRestart reloads the list once and clears the flag; returnResult also
	 * clears it.
	 */
	public static boolean needRefresh = false;
	
	/**
	 * Created in initSelectData and used for the branch, unit and property queries and for saving
	 * and deleting properties.
	 */
	BorrowInService service = null;  
	private TitleBarView titleBar = null;
	/**
	 * Set together with propertyText by a long press on a property row. submitProperty sends this
	 * id in edit mode only, and the delete confirmation always uses it.
	 */
	String propertyId = "";
	private String propertyText = "";
	private Button cancelButton;
	private Button confirmButton;
	private TextView dialogTitle;
	/**
	 * Copied from the tapped unit row by StringUtils.toInt and returned as the "IsDecimal" extra
	 * only when a unit is selected.
	 */
	private int isDecimal = 0;
	/**
	 * Built on first use by showPropertyDialog and then reused, which is why the title, hint and
	 * text are reset each time it is shown.
	 */
	private Dialog dialog = null;
	private EditText classNameInput = null;
	/**
	 * The row whose edit and delete buttons are showing. A new long press or the back key hides
	 * them on this row and shows its check icon again.
	 */
	private View quickBtnView = null;
	private boolean isQuickBtnShown = false;
	boolean isAddProperty = false;	//是否是添加属性，默认为false
	
	/**
	 * Back closes the screen without setting a result. A second right button appears for units and
	 * account types, each starting an add screen by intent action. For properties it appears only
	 * when a "ColumnName" extra is present, the column that save and delete need, and it opens the
	 * dialog in add mode.
	 */
	private void initTitleBar(){
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		
		titleBar.getBackLinearLayout().setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				finish();
			}
		});
		
		if(classType.equals(IntentActions.SELECT_UNIT)){
			titleBar.setRightSecondButton(R.drawable.title_add_btn, new OnClickListener(){
				public void onClick(View arg0) {
					Intent it = new Intent();
					it.setAction(IntentActions.ADD_UNIT);
					startActivity(it);
				}
			}, "新增单位");
		}else if(classType.equals(IntentActions.SELECT_ACCOUNT_TYPE)){
			titleBar.setRightSecondButton(R.drawable.title_add_btn, new OnClickListener(){
				public void onClick(View arg0) {
					Intent it = new Intent();
					it.setAction(IntentActions.ADD_ACCOUNT_TYPE);
					startActivity(it);
				}
			}, "新增单位");
		}else if(classType.equals(IntentActions.SELECT_PROPERTY)){
			if(getIntent().hasExtra("ColumnName")){
				titleBar.setRightSecondButton(R.drawable.title_add_btn, new OnClickListener(){
					public void onClick(View arg0) {
						isAddProperty = true;// 标记为新增属性
						showPropertyDialog();
					}
				}, "新增属性值");
			}
		}
	}
	
	/**
	 * Reads isAddProperty, so callers must set it first. Add mode clears the input and sets a
	 * hint; edit mode fills the input with the long-pressed row's propertyText.
	 */
	final void showPropertyDialog(){
		
		if(dialog == null)
			dialog = createPropertyDialog();
		
		classNameInput.setEnabled(true);
		
		if(isAddProperty){
			dialogTitle.setText("添加属性");
			classNameInput.setHint("请输入属性值");
			classNameInput.setText("");
		} else {
			dialogTitle.setText("编辑属性");
			classNameInput.setText(propertyText);
		}
		
		dialog.show();
	}
	
	/**
	 * Runs after initTitleBar because initTitle writes to titleBar. The "Name" extra is read only
	 * when present, so otherwise selectedName keeps whatever the static field already held.
	 */
	private void initSelectData(){
		service = new BorrowInService(this);
		selectedId = getIntent().getStringExtra("SelectedId");
		if(getIntent().hasExtra("Name")) selectedName = getIntent().getStringExtra("Name");
		initTitle();
		reloadData();
	}

	private void initTitle(){
		// The branch, target branch and clearance kinds share one title, one query and one set of
		// row fields.
		if(classType.equals(IntentActions.SELECT_BRANCH) || classType.equals(IntentActions.SELECT_TARGET_BRANCH) || 
    			classType.equals("com.obbedor.wise.seller.action.ClearanceAddActivity")){
			titleBar.setTitle("选择" + "门店");
		}else if(classType.equals(IntentActions.SELECT_UNIT)){
			titleBar.setTitle("选择" + "单位");
		}else if(classType.equals(IntentActions.SELECT_PROPERTY)) {
			titleBar.setTitle("选择" + "属性");
		}else if(classType.equals(IntentActions.SELECT_INDUSTRY)){
			titleBar.setTitle("选择" + "行业");
		}else if(classType.equals(IntentActions.SELECT_ACCOUNT_TYPE)){
			titleBar.setTitle("选择" + "账目类型");
		}
	}
	
	/**
	 * For each kind, "SelectedId" and "Name" go into an intent whose action is the kind itself,
	 * units also add "IsDecimal", and result code 1 is set. An unknown kind sets no result. A
	 * property with an empty id also returns an empty name. The static fields are cleared after
	 * finish so the next opening starts empty.
	 */
	final void returnResult(){
		Intent intent = new Intent();
		if(classType.equals(IntentActions.SELECT_BRANCH)){
			intent.setAction(IntentActions.SELECT_BRANCH);
			intent.putExtra("SelectedId", selectedId);
			intent.putExtra("Name", selectedName);
			setResult(1, intent);
		}else if(classType.equals(IntentActions.SELECT_TARGET_BRANCH)){
			intent.setAction(IntentActions.SELECT_TARGET_BRANCH);
			intent.putExtra("SelectedId", selectedId);
			intent.putExtra("Name", selectedName);
			setResult(1, intent);
		}else if(classType.equals("com.obbedor.wise.seller.action.ClearanceAddActivity")){
			intent.setAction("com.obbedor.wise.seller.action.ClearanceAddActivity");
			intent.putExtra("SelectedId", selectedId);
			intent.putExtra("Name", selectedName);
			setResult(1, intent);
		}else if(classType.equals(IntentActions.SELECT_UNIT)){
			intent.setAction(IntentActions.SELECT_UNIT);
			intent.putExtra("SelectedId", selectedId);
			intent.putExtra("Name", selectedName);
			intent.putExtra("IsDecimal", isDecimal);
			setResult(1, intent);
		}else if(classType.equals(IntentActions.SELECT_PROPERTY)) {
			intent.setAction(IntentActions.SELECT_PROPERTY);
			if(StringUtils.isEmpty(selectedId)) selectedName = "";
			intent.putExtra("Name", selectedName);
			intent.putExtra("SelectedId", selectedId);
			setResult(1, intent);
		}else if(classType.equals(IntentActions.SELECT_INDUSTRY)){
			intent.setAction(IntentActions.SELECT_INDUSTRY);
			intent.putExtra("Name", selectedName);
			intent.putExtra("SelectedId", selectedId);
			setResult(1, intent);
		}else if(classType.equals(IntentActions.SELECT_ACCOUNT_TYPE)){
			intent.setAction(IntentActions.SELECT_ACCOUNT_TYPE);
			intent.putExtra("Name", selectedName);
			intent.putExtra("SelectedId", selectedId);
			setResult(1, intent);
		}
		finish();
		selectedId = "";
		classType = "";
		selectedName = "";
		needRefresh = false;
	}
	
	/**
	 * Removes from the reply's data array every unit whose "UnitId" appears in the JSON array
	 * given as the "NeedTofilteredUnitIds" extra. For example, units A, B and C with the extra
	 * [{"UnitId":"B"}] leave A and C. If the extra is absent, empty or fails to parse, the reply
	 * is returned unchanged. The same ServerResponse is changed in place and returned.
	 */
	public ServerResponse filterUnits(ServerResponse sr){
		JSONArray needtosubtraction = null;
		if(this.getIntent().hasExtra("NeedTofilteredUnitIds")){
			String tofilteredunits = this.getIntent().getStringExtra("NeedTofilteredUnitIds");
			if(StringUtils.isNotEmpty(tofilteredunits)){
				try {
					needtosubtraction = new JSONArray(tofilteredunits);
				} catch (JSONException e) {
					e.printStackTrace();
				}	 
			}
		} 
		JSONObject srbax = sr.getData();
		JSONArray temp = new JSONArray();
		
		try {
			// A missing data array, or a row without "UnitId", throws here. The error is only
			// logged, and the data array is not replaced, so all units stay.
			JSONArray allunits = srbax.getJSONArray(ServerResponse.KEY_DATA);
			if(allunits != null && needtosubtraction != null){
				for (int i = 0; i < allunits.length(); i++) {
					String unitId = allunits.getJSONObject(i).getString("UnitId");
					//判断现在在存不在
					boolean isExist = false;
					for (int j = 0; j < needtosubtraction.length(); j++) { 
						String nottosettled = needtosubtraction.getJSONObject(j).getString("UnitId");
						if(unitId.equals(nottosettled)){
							isExist = true;
							break;
						}
					} 
					if(!isExist){
						//不存在，就添加
						temp.put(allunits.getJSONObject(i));
					}
				}
				srbax.put(ServerResponse.KEY_DATA, temp);
			}
		} catch (JSONException e) { 
			e.printStackTrace();
		}
		
		return sr;
	}
	
	/**
	 * Shows either the pull-down list or the no-data view, never both at once.
	 */
	@Override
	public void showEmptyState(boolean empty){
		if(empty){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.select_list;
	}
 
	/**
	 * The request fits classType, and replies arrive later in handle. Units are requested with
	 * Integer.MAX_VALUE as the page size, while properties and account types use
	 * AppConstants.PAGE_SIZE. Account types pass "1" when the "IsIn" extra is true or absent, and
	 * "2" otherwise. Errors while building a request are only logged, and the base requestData
	 * still runs afterwards.
	 */
	@Override
	public void requestData() { 
    	try {
			if(classType.equals(IntentActions.SELECT_BRANCH) || classType.equals(IntentActions.SELECT_TARGET_BRANCH) || 
	    			classType.equals("com.obbedor.wise.seller.action.ClearanceAddActivity")){
				service.queryBranches();
			}else if(classType.equals(IntentActions.SELECT_UNIT)){
			 	service.queryUnits("", AppSession.getInstance().getUserId(),
						AppSession.getInstance().getUserName(), pageNo,
						Integer.MAX_VALUE, "0");
			}else if(classType.equals(IntentActions.SELECT_PROPERTY)) {
				String columnName = getIntent().getStringExtra("ColumnName");
				service.queryProperties(columnName, pageNo,AppConstants.PAGE_SIZE);
			}else if(classType.equals(IntentActions.SELECT_INDUSTRY)){//行业类型
				IndustryQuery s = new IndustryQuery(this);
				try {
					s.queryIndustries();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(classType.equals(IntentActions.SELECT_ACCOUNT_TYPE)){//账目类型
				boolean isIn = getIntent().getBooleanExtra("IsIn", true);
				ProjectService s = new ProjectService(this);
				if(isIn)
					s.queryProjects("1", pageNo,AppConstants.PAGE_SIZE);
				else
					s.queryProjects("2", pageNo,AppConstants.PAGE_SIZE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	super.requestData();
	}
	
	@Override
	public ArrayAdapter createAdapter() {
		return new SelectListAdapter(this, dataList);
	}

	/**
	 * Lists the row fields for each kind. onItemClick and onItemLongClick later read these same
	 * keys from the dataList rows, so the keys must stay in step across all three methods.
	 */
	@Override
	public void prepareViews() {
		if(classType.equals(IntentActions.SELECT_BRANCH) || classType.equals(IntentActions.SELECT_TARGET_BRANCH) || 
    			classType.equals("com.obbedor.wise.seller.action.ClearanceAddActivity")){
			fieldNames.add(BranchListAdapter.BRANCH_ID);
			fieldNames.add(BranchListAdapter.BRANCH_NAME);	
			fieldNames.add(BranchListAdapter.BRANCH_TYPE);	
		}else if(classType.equals(IntentActions.SELECT_UNIT)){
			fieldNames.add(UnitKeys.UNIT_ID);
			fieldNames.add(UnitKeys.UNIT_NAME);
			fieldNames.add(UnitKeys.IS_DECIMAL);
			fieldNames.add(UnitKeys.UNIT_STATUS);	
		}else if(classType.equals(IntentActions.SELECT_PROPERTY)) {
			//属性值ID
			fieldNames.add("PropertyId");
			//属性名称
			fieldNames.add("PropertyText");
		}else if(classType.equals(IntentActions.SELECT_INDUSTRY)){
			fieldNames.add("Code");
			fieldNames.add("Name");
		}else if(classType.equals(IntentActions.SELECT_ACCOUNT_TYPE)){
			fieldNames.add("ProjectId");
			fieldNames.add("ProjectName");
		}
	}
	
	/**
	 * A failed reply shows its message in a dialog. On success, a property save or delete shows
	 * the server message and reloads the list. The industry reply nests its list under "Industrys"
	 * inside the data object, so that array replaces the data before loading. Unit replies are
	 * filtered first, and all other replies load as they come.
	 */
	@Override
	public void handle(Object b, MessageType messageType) {
		try {
			if (b instanceof ServerResponse) {
				ServerResponse sr = (ServerResponse) b;
				if (sr.getData().getBoolean(ServerResponse.KEY_SUCCESS)) {
					if (BorrowInService.ACTION_SAVE_PROPERTY.equals(sr.getAction())) {
						ToastUtil.show(this, sr.getData().getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG);
						reloadData();
					}else if(BorrowInService.ACTION_DELETE_PROPERTY.equals(sr.getAction())){
						ToastUtil.show(this, sr.getData().getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG);
						reloadData();
						
					}else if(IndustryQuery.ACTION_QUERY_INDUSTRIES.equals(sr.getAction())){//行业类型
						JSONObject sonResult = sr.getData();
						JSONObject allResult = sonResult.getJSONObject(ServerResponse.KEY_DATA);
						JSONArray detailList = allResult.getJSONArray("Industrys");
						sonResult.put(ServerResponse.KEY_DATA, detailList);
						onDataLoaded(sr, "");
						// The industry list arrives in one reply, so paging stops and the
						// pull-down is told loading has finished.
						hasMore = false;
						pullDownView.notifyLoadComplete();
					}else if(BorrowInService.ACTION_QUERY_UNITS.equals(sr.getAction())){
						//过滤已选择的单位
						onDataLoaded(filterUnits(sr), "");
					}else{
						onDataLoaded(sr, "");
					}
				}else{
					this.sendMessageToActivity(sr.getData().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG); 
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * classType is read before super.onCreate so that it is set before any override that branches
	 * on it can run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		classType = getIntent().getStringExtra("ClassType");
 		super.onCreate(savedInstanceState);
 		initTitleBar();
 		initSelectData();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(position < dataList.size()) {
			LogUtil.debug("onItemClick","onItemClick");
			if(classType.equals(IntentActions.SELECT_BRANCH) || classType.equals(IntentActions.SELECT_TARGET_BRANCH) || 
	    			classType.equals("com.obbedor.wise.seller.action.ClearanceAddActivity")){
				selectedId = dataList.get(position).get(BranchListAdapter.BRANCH_ID).toString();
				selectedName = dataList.get(position).get(BranchListAdapter.BRANCH_NAME).toString();				
			}else if(classType.equals(IntentActions.SELECT_UNIT)){
				selectedId = dataList.get(position).get(UnitKeys.UNIT_ID).toString();
				selectedName = dataList.get(position).get(UnitKeys.UNIT_NAME).toString(); 
				isDecimal = StringUtils.toInt(dataList.get(position).get(UnitKeys.IS_DECIMAL).toString());
			}else if(classType.equals(IntentActions.SELECT_PROPERTY)) {
				selectedName = dataList.get(position).get("PropertyText").toString();
				selectedId = dataList.get(position).get("PropertyId").toString();
			}else if(classType.equals(IntentActions.SELECT_INDUSTRY)){
				selectedName = dataList.get(position).get("Name").toString();
				selectedId = dataList.get(position).get("Code").toString();
			}else if(classType.equals(IntentActions.SELECT_ACCOUNT_TYPE)){
				selectedName = dataList.get(position).get("ProjectName").toString();
				selectedId = dataList.get(position).get("ProjectId").toString();
			}
			returnResult();
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		if(classType.equals(IntentActions.SELECT_PROPERTY) && position != 0){
			View click_icon = view.findViewById(R.id.select_check_icon_ll);
			click_icon.setVisibility(View.GONE);
			propertyText = dataList.get(position).get("PropertyText").toString();
			propertyId = dataList.get(position).get("PropertyId").toString();
			
			if(quickBtnView != null){
				quickBtnView.findViewById(R.id.quick_btn).setVisibility(View.GONE); 
				quickBtnView.findViewById(R.id.select_check_icon_ll).setVisibility(View.VISIBLE); 
			}
			quickBtnView = view;
			isQuickBtnShown = true;
			
			((LinearLayout) view.findViewById(R.id.quick_btn)).setVisibility(View.VISIBLE); 
			((LinearLayout) view.findViewById(R.id.select_check_icon_ll)).setVisibility(View.GONE); 
			
			LinearLayout btn_rename = (LinearLayout) view.findViewById(R.id.rename); //编辑
			LinearLayout btn_delete = (LinearLayout) view.findViewById(R.id.delete);  // 删除
			
			btn_rename.setOnClickListener(new OnClickListener() {  
				@Override
				public void onClick(View v) { 
					isAddProperty = false;// 标记为编辑属性
					showPropertyDialog();
			 } });
			btn_delete.setOnClickListener(new DeleteClickListener(this));
		 
		}
		return true;
	}
	
	/**
	 * Once the user confirms, this deletes the property whose id the last long press recorded, in
	 * the column named by the "ColumnName" extra. The reply reaches handle, which reloads the
	 * list.
	 */
	public void confirmDeleteProperty() {
 
		confirm("确定删除属性吗？", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try { 
					
					dialog.dismiss();
					String columnName = getIntent().getStringExtra("ColumnName");
			 
					String opratorId = "";
					String propertyId = CommonSelectActivity.this.propertyId;
					service.deleteProperty(propertyId, columnName, opratorId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Also sets dialogTitle, classNameInput and the button fields, which showPropertyDialog and
	 * submitProperty use, so it must run before either of them. Cancel only dismisses the dialog;
	 * confirm calls submitProperty.
	 */
	public Dialog createPropertyDialog() {
    	View view = this.getLayoutInflater().inflate(R.layout.class_save, null);
    	final Dialog dialog = new Dialog(this);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(view);
    	
    	dialogTitle = (TextView)view.findViewById(R.id.class_title);
    	cancelButton = (Button) view.findViewById(R.id.btn_no);
    	confirmButton = (Button) view.findViewById(R.id.btn_yes);
    	classNameInput = (EditText) view.findViewById(R.id.className);
    	classNameInput.setHint("请输入属性");
    	cancelButton.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
    	confirmButton.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				submitProperty();
			}
		});
    	return dialog;
    }
	
	/**
	 * The input is checked as a required field. If it fails, the validator's message is shown in
	 * an alert and the dialog stays open. Otherwise the dialog closes and the value is saved, with
	 * an empty id in add mode and the long-pressed row's id in edit mode. Any exception is only
	 * logged.
	 */
	public void submitProperty() {
		try {
			String className = classNameInput.getText().toString();
			JSONArray checkItems = new JSONArray();

			checkItems.put(new JSONObject()
					.put(FieldValidator.KEY_NAME, "属性值")
					.put(FieldValidator.KEY_REQUIRED, true)
					.put(FieldValidator.KEY_VALUE, className));

			JSONObject checkRet = FieldValidator
					.validate(checkItems);

			if (!checkRet.getBoolean(FieldValidator.KEY_VALID)) {
				alert(checkRet
						.getString(FieldValidator.KEY_MESSAGE));
			} else {
				dialog.dismiss();
				String userId = AppSession.getInstance().getUserId();
				String userName = AppSession.getInstance().getUserName();
				String operatorId =AppSession.getInstance().getOperatorId();
				String columnName = getIntent().getStringExtra("ColumnName");
			 
				String propertyId = isAddProperty?"":this.propertyId;
				 
				service.saveProperty(propertyId, columnName, className, userId, userName, operatorId); 
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Back first hides a row's open edit and delete buttons. A later back press returns the
	 * current selection through returnResult instead of leaving without a result. Other keys go to
	 * the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isQuickBtnShown) {
				if (quickBtnView != null) {
					quickBtnView.findViewById(R.id.quick_btn)
							.setVisibility(View.GONE);
					quickBtnView.findViewById(
							R.id.select_check_icon_ll).setVisibility(
							View.VISIBLE);

				}
				isQuickBtnShown = false;
			}else if(keyCode == KeyEvent.KEYCODE_BACK){
				returnResult();
			}else {
				flag = super.onKeyDown(keyCode, event);
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	/**
	 * Opens the delete confirmation for the property recorded by the latest long press.
	 */
	class DeleteClickListener implements OnClickListener { 
		public DeleteClickListener(Context context) {
		}

		@Override
		public void onClick(View v) { 
			confirmDeleteProperty(); 
		}
 	}
	
	/**
	 * When needRefresh was set, the flag is cleared and the list reloads before super.onRestart
	 * runs.
	 */
	@Override
	public void onRestart(){
		if(needRefresh){
			needRefresh = false;
			reloadData();
		}
		super.onRestart();
	}
	

	/**
	 * Lists the items again from the first page (after a property is saved or deleted, or the
	 * search changes).
	 */
	private void reloadData() {
		reload();
	}
}
