/*
 * Lets the user pick an item's unit, either one unit from a server-fetched list or a main unit
 * plus up to three vice units with conversion multiples, and returns the choice to the caller as
 * an activity result. Launch extras set the starting mode, prefill the multi-unit form and can
 * turn it into a read-only detail view. The state image toggles between modes, and updateViewState
 * swaps the layouts. Server replies reach handle, which fills the list or reveals vice rows. Each
 * slot is picked in a separate screen whose request code is the slot index plus one, and
 * onActivityResult writes the id and name back into the fields that onSaveClick validates.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.UnitListAdapter;
import com.obbedor.wise.seller.service.AppRecommendService;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitSelectActivity extends BaseActivity implements View.OnClickListener {

	private TitleBarView titleBarView = null;
	private ListView unitListView = null;
	private ImageView stateImage = null;

	private LinearLayout unableLayout = null;
	private ScrollView ableScrollView = null;

	/**
	 * Four slot pickers. hasDuplicateUnit compares their displayed texts, and in detail mode they
	 * are made unclickable with their edit state turned off.
	 */
	private DropDownView mainUnitView = null;
	private DropDownView viceUnit1View = null;
	private DropDownView viceUnit2View = null;
	private DropDownView viceUnit3View = null;

	private LinearLayout addUnitLayout = null;

	/**
	 * Conversion multiples for vice units 1 to 3. On save an empty box is sent as 0, and a
	 * nonempty value above 10000 is rejected.
	 */
	private EditText time1Edit = null;
	private EditText time2Edit = null;
	private EditText time3Edit = null;

	/**
	 * Sends the unit list query; its reply comes back through handle.
	 */
	BorrowInService unitBiz = null;
	/**
	 * Last unit list received from the server. List row positions index straight into it, so it
	 * must stay in step with what the adapter shows.
	 */
	JSONArray unitArray = null;
	private UnitListAdapter adapter = null;

	/**
	 * Set when the add-unit screen is opened, so that onRestart reloads the list once on return.
	 */
	boolean needRefresh = false;

	/**
	 * Current mode: true shows the main and vice unit form, false shows the single-unit list. The
	 * state image toggles it.
	 */
	private boolean multiUnit = false;
	/**
	 * Single-mode choice. It is prefilled from the MainUnitId and MainUnitName extras and
	 * overwritten by a list tap.
	 */
	String singleUnitId = "";
	String singleUnitName = "";
	/**
	 * Static, so it is shared across instances. It is set from the MainUnitId extra on start,
	 * copied from singleUnitId when leaving multi mode, and cleared to empty when entering it.
	 */
	public static String mainUnitId = "";

	/**
	 * Multi-mode selections. Each id and name pair is written by onActivityResult, cleared
	 * together by the clear buttons for slots 2 and 3, and sent back by returnResult.
	 */
	private String multiMainUnitId = "";
	private String viceUnit1Id = "";
	private String viceUnit2Id = "";
	private String viceUnit3Id = "";

	private String mainUnitName = "";
	private String viceUnitName1 = "";
	private String viceUnitName2 = "";
	private String viceUnitName3 = "";

	/**
	 * Whether the second and third vice rows have been revealed; the add row reveals them in that
	 * order.
	 */
	private boolean time2Shown = false;
	private boolean time3Shown = false;

	/**
	 * Decimal flag of the chosen main unit in multi mode. It is taken from the selection result,
	 * with a default of 1.
	 */
	int isDecimal = 1;

	private boolean showDetail = false; //是否是查看详情
	private int configValue = 1; //3 支持两个副单位 4支持3个副单位
	/**
	 * Permission module code checked for the add right before the add-unit title button is
	 * installed or toggled.
	 */
	private String moduleCode = "140104";
	/**
	 * Guards the system config query so that it runs only on the first switch into multi mode.
	 */
	private boolean loaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_unit_main);

		// Views must be bound before initView, which reads and configures them.
		bindViews();
		initView();
	}

	/**
	 * Looks up each view once. Clicks on the pickers, clear buttons, state image and add row all
	 * go to onClick here; list taps go to itemClickListener.
	 */
	private void bindViews(){
		titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		unitListView = (ListView) findViewById(R.id.unit_listview);
		stateImage = (ImageView) findViewById(R.id.multi_state_img);

		unableLayout = (LinearLayout) findViewById(R.id.multi_unit_unable_LL);
		ableScrollView = (ScrollView) findViewById(R.id.multi_unit_able_LL);

		addUnitLayout = (LinearLayout) findViewById(R.id.add_unit_ll);

		mainUnitView = (DropDownView) findViewById(R.id.main_unit);
		viceUnit1View = (DropDownView) findViewById(R.id.vice_unit1);
		viceUnit2View = (DropDownView) findViewById(R.id.vice_unit2);
		viceUnit3View = (DropDownView) findViewById(R.id.vice_unit3);

		time1Edit = (EditText) findViewById(R.id.time1);
		time2Edit = (EditText) findViewById(R.id.time2);
		time3Edit = (EditText) findViewById(R.id.time3);

		findViewById(R.id.clear_vice_unit3).setOnClickListener(this);
		findViewById(R.id.clear_vice_unit2).setOnClickListener(this);

		mainUnitView.setOnClickListener(this);
		viceUnit1View.setOnClickListener(this);
		viceUnit2View.setOnClickListener(this);
		viceUnit3View.setOnClickListener(this);

		stateImage.setOnClickListener(this);
		unitListView.setOnItemClickListener(itemClickListener);
		addUnitLayout.setOnClickListener(this);
	}
	
	/**
	 * Applies the title bar buttons and the launch extras. updateViewState runs before the
	 * prefill, so the right layout is visible and, in single mode, the list request has already
	 * been sent.
	 */
	private void initView(){
		titleBarView.setTitle("单位");
		// User type 2 hides the stop_line view.
		if(2==PermissionUtil.getUserType()){
			findViewById(R.id.stop_line).setVisibility(View.GONE);
		}
		// The add-unit button is installed only with add permission; updateViewState later shows
		// or hides it under the same check.
		if(PermissionUtil.hasPermission(moduleCode,
				PermissionUtil.ADD))
			titleBarView.setRightFirstButton(R.drawable.title_add_btn,
				new AddUnitClickListener(), "新增单位");
		titleBarView.setRightSecondButton(R.drawable.title_finish_btn,
			new SaveUnitClickListener(), "保存");
	
		titleBarView.setBtnLeftOnClickListener(new BackClickListener());
	
		// The same MainUnitId extra also seeds multiMainUnitId or singleUnitId below, depending on
		// the mode.
		mainUnitId = getIntent().getStringExtra("MainUnitId");
		
		unitBiz = new BorrowInService(UnitSelectActivity.this);
		multiUnit = getIntent().getBooleanExtra("IsMultiUnit", false);
		// Without this extra, showDetail keeps its default of false.
		if(getIntent().hasExtra("IsShowDetail"))
		{
			showDetail = getIntent().getBooleanExtra("IsShowDetail", false);
		}
		
		updateViewState();

		if (multiUnit) {
			multiMainUnitId = getIntent().getStringExtra("MainUnitId");
			viceUnit1Id = getIntent().getStringExtra("ViceUnit1Id");
			viceUnit2Id = getIntent().getStringExtra("ViceUnit2Id");
			viceUnit3Id = getIntent().getStringExtra("ViceUnit3Id");

			mainUnitName = getIntent().getStringExtra("MainUnitName");
			viceUnitName1 = getIntent().getStringExtra("ViceUnitName1");
			viceUnitName2 = getIntent().getStringExtra("ViceUnitName2");
			viceUnitName3 = getIntent().getStringExtra("ViceUnitName3");

			// Detail mode fills the pickers as read-only and hides the add row, so nothing in the
			// form can be changed.
			if(showDetail)
			{
				addUnitLayout.setVisibility(View.GONE);
				mainUnitView.setValue(mainUnitName, false);
				viceUnit1View.setValue(viceUnitName1, false);
				viceUnit2View.setValue(viceUnitName2, false);
				viceUnit3View.setValue(viceUnitName3, false);

				mainUnitView.setEditState(false, false);
				viceUnit1View.setEditState(false, false);
				viceUnit2View.setEditState(false, false);
				viceUnit3View.setEditState(false, false);

				mainUnitView.setClickable(false);
				viceUnit1View.setClickable(false);
				viceUnit2View.setClickable(false);
				viceUnit3View.setClickable(false);
			}
			else {
				mainUnitView.setValue(mainUnitName, true);
				viceUnit1View.setValue(viceUnitName1, true);
				viceUnit2View.setValue(viceUnitName2, true);
				viceUnit3View.setValue(viceUnitName3, true);
			}

			// A multiple of 0, which is also the default for a missing extra, means the slot has
			// none: its box stays empty and, for slots 2 and 3, its row stays hidden. For example,
			// Time2 = 6 and Time3 = 0 fills box 2 with 6, reveals row 2 and leaves row 3 hidden.
			int time1 = getIntent().getIntExtra("Time1", 0);
			int time2 = getIntent().getIntExtra("Time2", 0);
			int time3 = getIntent().getIntExtra("Time3", 0);
			if (time1 != 0) {
				time1Edit.setText("" + time1);
				if(showDetail)
				{
					time1Edit.setEnabled(false);
					time1Edit.setGravity(Gravity.RIGHT | Gravity.CLIP_VERTICAL);
					time1Edit.setTextColor(getResources().getColor(R.color.detail_content));
				}
			}
			
			if (time2 != 0) {
				time2Edit.setText("" + time2);
				time2Shown = true;
				((LinearLayout) findViewById(R.id.vice_unit_ll2))
						.setVisibility(View.VISIBLE);
				if(showDetail)
				{
					time2Edit.setEnabled(false);
					time2Edit.setGravity(Gravity.RIGHT | Gravity.CLIP_VERTICAL);
					time2Edit.setTextColor(getResources().getColor(R.color.detail_content));
				}
			}
			
			if (time3 != 0) {
				time3Edit.setText("" + time3);
				time3Shown = true;
				((LinearLayout) findViewById(R.id.vice_unit_ll3))
						.setVisibility(View.VISIBLE);
				// With all three vice rows visible there is nothing more to add, so the add row is
				// hidden.
				addUnitLayout.setVisibility(View.GONE);
				if(showDetail)
				{
					time3Edit.setEnabled(false);
					time3Edit.setGravity(Gravity.RIGHT | Gravity.CLIP_VERTICAL);
					time3Edit.setTextColor(getResources().getColor(R.color.detail_content));
				}
			}

		} else {
			// In single mode only the main unit id and name are kept; the vice extras are not
			// read.
			singleUnitId = getIntent().getStringExtra("MainUnitId");
			singleUnitName = getIntent().getStringExtra("MainUnitName");
		}
	}
	
	/**
	 * Returns the tapped row as the single-unit result.
	 */
	AdapterView.OnItemClickListener itemClickListener = new UnitItemClickListener();

	private class UnitItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// The row position indexes unitArray directly.
				JSONObject detailJson = unitArray.getJSONObject(position);

				singleUnitId = detailJson.getString("UnitId");
				singleUnitName = detailJson.getString("Name");

				// Multiples are 0 in single mode, and the decimal flag comes from the row's
				// IsDecimal field. A row missing UnitId, Name or IsDecimal throws; the exception
				// is logged and nothing is returned.
				returnResult(0, 0, 0, detailJson.getInt("IsDecimal"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Opens the shared add-base-data screen for units and marks the list for reload on return.
	 */
	private class AddUnitClickListener implements
			android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction(IntentActions.BASE_DATA_ADD);
			intent.putExtra("ClassType", IntentActions.CLASS_TYPE_UNIT);

			needRefresh = true;
			startActivity(intent);
		}
	}

	private class BackClickListener implements
			android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			handleBack();
		}
	}

	private class SaveUnitClickListener implements
			android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			onSaveClick();
		}
	}

	/**
	 * Buttons for the leave-without-saving dialog: confirm finishes the screen, cancel only closes
	 * the dialog.
	 */
	private class ConfirmLeaveListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	}

	private class CancelLeaveListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Packs the current selection into a UNIT_SELECT intent, sets it as result code 1 and
	 * finishes. Multi mode sends every slot's id and name plus the three multiples, and takes the
	 * decimal flag from the field rather than the isDecimal parameter. Single mode sends only the
	 * main unit and the parameter's flag.
	 */
	final void returnResult(int time1, int time2, int time3, int isDecimal) {
		Intent it = new Intent();
		it.setAction(IntentActions.UNIT_SELECT);
		if (multiUnit) {
			it.putExtra("IsMultiUnit", true);
			it.putExtra("IsDecimal", this.isDecimal);

			it.putExtra("MainUnitId", multiMainUnitId);
			it.putExtra("Vice1UnitId", viceUnit1Id);
			it.putExtra("Vice2UnitId", viceUnit2Id);
			it.putExtra("Vice3UnitId", viceUnit3Id);

			it.putExtra("MainUnitName", mainUnitName);
			it.putExtra("ViceUnitName1", viceUnitName1);
			it.putExtra("ViceUnitName2", viceUnitName2);
			it.putExtra("ViceUnitName3", viceUnitName3);

			it.putExtra("Time1", time1);
			it.putExtra("Time2", time2);
			it.putExtra("Time3", time3);

		} else {
			it.putExtra("IsMultiUnit", false);
			it.putExtra("MainUnitId", singleUnitId);
			it.putExtra("MainUnitName", singleUnitName);
			it.putExtra("IsDecimal", isDecimal);
			setResult(1, it);
			finish();
		}
		setResult(1, it);
		finish();
	}
	
	/**
	 * Replaces the list with the Data array of a successful reply. A failed reply leaves the
	 * current list and adapter as they are.
	 */
	private void loadUnitList(ServerResponse resp) {
		try {
			if (resp.getData().getBoolean(ServerResponse.KEY_SUCCESS)) {
				unitArray = resp.getData().getJSONArray(ServerResponse.KEY_DATA);
				adapter = new UnitListAdapter(UnitSelectActivity.this, unitArray);
				unitListView.setAdapter(adapter);
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The list is filled later by loadUnitList, when handle receives the ACTION_UNIT_LIST reply.
	 */
	private void requestUnitList() {
		unitBiz.queryUnitList();
	}

	/**
	 * Routes the hardware back key through handleBack, so it gets the same leave check as the
	 * title bar back button; the event is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			handleBack();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Asks before leaving only in single mode, when no list unit is chosen but a multi-mode main
	 * unit is set. For example, a user who picked a main unit and then switched to single mode
	 * without tapping a row sees the dialog. Every other case finishes at once without setting a
	 * result here.
	 */
	final void handleBack() {
		if (!multiUnit && StringUtils.isEmpty(singleUnitId)
				&& StringUtils.isNotEmpty(multiMainUnitId)) {
			confirm("您未选择单位，编辑过的信息将不被保存，确定离开?", "确定",
					"取消", new ConfirmLeaveListener(), new CancelLeaveListener());
		} else
			finish();
	}

	/**
	 * Shows the form or the list for the current mode and sets the title buttons to match. It is
	 * called on start and after each mode toggle.
	 */
	private void updateViewState() {

		if (multiUnit) {
			ableScrollView.setVisibility(View.VISIBLE);
			unableLayout.setVisibility(View.GONE);
			
			// Detail mode hides the stop line, the title buttons, the clear buttons and the tips,
			// and shows the multiple labels instead.
			if(showDetail)
			{
				findViewById(R.id.stop_line).setVisibility(View.GONE);
				if(PermissionUtil.hasPermission(moduleCode,PermissionUtil.ADD))
					titleBarView.setBtnRightFirst(false);
				
				titleBarView.setBtnRightSecond(false);
				
				findViewById(R.id.clear_vice_unit3).setVisibility(View.GONE);
				findViewById(R.id.clear_vice_unit2).setVisibility(View.GONE);
				findViewById(R.id.tips1).setVisibility(View.GONE);
				findViewById(R.id.tips2).setVisibility(View.GONE);
				
				findViewById(R.id.time1_label).setVisibility(View.VISIBLE);
				findViewById(R.id.time2_label).setVisibility(View.VISIBLE);
				findViewById(R.id.time3_label).setVisibility(View.VISIBLE);
			}
			else
			{
				// In editable multi mode only save is shown; the add button is shown only in
				// single mode.
				stateImage.setImageResource(R.drawable.able);
				if(PermissionUtil.hasPermission(moduleCode,
						PermissionUtil.ADD))
					titleBarView.setBtnRightFirst(false);
				
				titleBarView.setBtnRightSecond(true);
				
				findViewById(R.id.clear_vice_unit3).setVisibility(View.VISIBLE);
				findViewById(R.id.clear_vice_unit2).setVisibility(View.VISIBLE);
			}

		} else {
			unableLayout.setVisibility(View.VISIBLE);
			ableScrollView.setVisibility(View.GONE);
			
			stateImage.setImageResource(R.drawable.unable);
			if(PermissionUtil.hasPermission(moduleCode,
					PermissionUtil.ADD))
			titleBarView.setBtnRightFirst(true);
			
			titleBarView.setBtnRightSecond(false);

			// Each switch into single mode fetches the unit list again.
			requestUnitList();
		}
	}

	/**
	 * Validates the form, then reads the three multiples and returns them. Any failed check shows
	 * an alert and returns without a result.
	 */
	final void onSaveClick() {
		if (!validateInputs() || hasDuplicateUnit())
			return;

		int time1 = 0;
		int time2 = 0;
		int time3 = 0;

		// An empty box leaves its multiple at 0. A value above 10000 is rejected: 20000 alerts and
		// stops, while 12 passes and becomes 12.
		if (StringUtils.isNotEmpty(time1Edit.getText().toString())) {
			if (StringUtils.toDouble(time1Edit.getText().toString()) > 10000
					) {
				alert("请输入正确的副单位1换算倍数，如2，并且不能大于10000");
				return;
			}
			time1 = StringUtils.toInt(time1Edit.getText().toString());
		}

		if (StringUtils.isNotEmpty(time2Edit.getText().toString())) {
			if (StringUtils.toDouble(time2Edit.getText().toString()) > 10000
					) {
				alert("请输入正确的副单位2换算倍数，如2，并且不能大于10000");
				return;
			}
			time2 = StringUtils.toInt(time2Edit.getText().toString());
		}

		if (StringUtils.isNotEmpty(time3Edit.getText().toString())) {
			if (StringUtils.toDouble(time3Edit.getText().toString()) > 10000
					) {
				alert("请输入正确的副单位3换算倍数，如2，并且不能大于10000");
				return;
			}
			time3 = StringUtils.toInt(time3Edit.getText().toString());
		}
		returnResult(time1, time2, time3, 0);
	}

	/**
	 * Requires a main unit and vice unit 1, then, for each chosen vice unit, a multiple that
	 * StringUtils accepts as a positive integer. Checks stop at the first failure, so at most one
	 * alert shows. For example, main and vice 1 set with box 1 = 3, plus vice 2 set with box 2
	 * empty, gives the vice 2 prompt and false.
	 */
	private boolean validateInputs() {
		boolean validate = false;

		if (StringUtils.isEmpty(multiMainUnitId)) {
			alert("请选择基本单位");
		} else if(StringUtils.isEmpty(viceUnit1Id)){
			alert("请选择副单位1");
		}else {

			if (StringUtils.isNotEmpty(viceUnit1Id)) {// 副单位有填
				String t1 = time1Edit.getText().toString();
				if (StringUtils.isEmpty(t1)) {
					alert("请输入副单位1与基本单位换算倍数");
					return validate;
				}else if (!StringUtils.isPositiveInteger(t1)) {
					alert("副单位1与基本单位换算倍数必须为正整数");
					return validate;
				}
			}

			// Vice units 2 and 3 are optional; their multiples are checked only when the unit is
			// chosen.
			if (StringUtils.isNotEmpty(viceUnit2Id)) {
				String t2 = time2Edit.getText().toString();
				if (StringUtils.isEmpty(t2)) {
					alert("请输入副单位2与基本单位换算倍数");
					return validate;
				}else if (!StringUtils.isPositiveInteger(t2)) {
					alert("副单位2与基本单位换算倍数必须为正整数");
					return validate;
				}
			}

			if (StringUtils.isNotEmpty(viceUnit3Id)) {
				String t3 = time3Edit.getText().toString();
				if (StringUtils.isEmpty(t3)) {
					alert("请输入副单位3与基本单位换算倍数");
					return validate;
				}else if (!StringUtils.isPositiveInteger(t3)) {
					alert("副单位3与基本单位换算倍数必须为正整数");
					return validate;
				}
			}
			validate = true;
		}

		return validate;
	}

	/**
	 * Compares the displayed texts of the four pickers pairwise, skipping empty ones, and alerts
	 * on the first match. For example, main "Box" and vice 2 "Box" returns true even when vice 1
	 * differs.
	 */
	private boolean hasDuplicateUnit() {
		boolean exists = false;

		List<DropDownView> checkViews = new ArrayList<DropDownView>();
		checkViews.add(mainUnitView);
		checkViews.add(viceUnit1View);
		checkViews.add(viceUnit2View);
		checkViews.add(viceUnit3View);

		for (int i = 0; i < checkViews.size(); i++) {
			String id = checkViews.get(i).getText();
			if (StringUtils.isNotEmpty(id)) {
				for (int j = 0; j < checkViews.size(); j++) {
					if (j != i) {
						String id2 = checkViews.get(j).getText();
						if (id.equals(id2)) {
							exists = true;
							alert("有重复的单位");
							return exists;
						}
					}
				}
			}
		}
		return exists;
	}
	
	/**
	 * Callback for service replies. A failed reply of any action shows its message in a dialog. A
	 * successful unit list fills the list, and a successful SystemConfig.SysConfig reply reads
	 * Data.ConfigValue to reveal vice rows.
	 */
	@Override
	public void handle(Object biz, MessageType type) {
		try {
			if (biz instanceof ServerResponse) {
				ServerResponse resp = (ServerResponse) biz;
				if (resp.getData().getBoolean(ServerResponse.KEY_SUCCESS)) {
					if (BorrowInService.ACTION_UNIT_LIST.equals(resp.getAction())) {
						loadUnitList(resp);
					}else if("SystemConfig.SysConfig".equals(resp.getAction()))
					{
						configValue = resp.getData().getJSONObject("Data").getInt("ConfigValue");
						// Value 3 reveals row 2 and marks it shown, so the add row can still
						// reveal row 3. Value 4 reveals rows 2 and 3 and hides the add row. Other
						// values change nothing.
						if(configValue==3){
							time2Shown = true;
                            ((LinearLayout) findViewById(R.id.vice_unit_ll2))
                                    .setVisibility(View.VISIBLE);
                        }else if(configValue==4){
							((LinearLayout) findViewById(R.id.vice_unit_ll2))
									.setVisibility(View.VISIBLE);
							((LinearLayout) findViewById(R.id.vice_unit_ll3))
									.setVisibility(View.VISIBLE);
							addUnitLayout.setVisibility(View.GONE);
						}
					}
				} else {
					sendMessageToActivity(resp.getData().getString(
							ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only result code 1 is handled, and request codes 1 to 4 match the slots launched by
	 * startSelectUnit. A canceled selection screen returns a different code, so the previous
	 * choice is kept.
	 */
	@Override
	protected void onActivityResult(int rn, int rc, Intent it) {
		if (rc == 1) {
			switch (rn) {
			case 1:
				multiMainUnitId = it.getStringExtra("SelectedId");
				mainUnitName = it.getStringExtra("Name");
				mainUnitView.setValue(mainUnitName, true);
				// Only the main unit carries a decimal flag; a missing extra counts as 1.
				isDecimal = it.getIntExtra("IsDecimal", 1);
				break;
			case 2:
				viceUnit1Id = it.getStringExtra("SelectedId");
				viceUnitName1 = it.getStringExtra("Name");
				viceUnit1View.setValue(viceUnitName1, true);
				break;
			case 3:
				viceUnit2Id = it.getStringExtra("SelectedId");
				viceUnitName2 = it.getStringExtra("Name");
				viceUnit2View.setValue(viceUnitName2, true);
				break;
			case 4:
				viceUnit3Id = it.getStringExtra("SelectedId");
				viceUnitName3 = it.getStringExtra("Name");
				viceUnit3View.setValue(viceUnitName3, true);
				break;
			default:
				break;
			}
		}
		super.onActivityResult(rn, rc, it);
	}
	
	/**
	 * Lists the ids already chosen in the other three slots, each as an object with a UnitId
	 * field, so the selection screen can exclude them. Empty slots are skipped, and an unknown
	 * index gives an empty array. For example, index 1 with main A, vice 2 C and vice 3 empty
	 * gives [{UnitId:A},{UnitId:C}].
	 */
	private JSONArray buildFilteredUnitIds(int newUnitIndex) {
	    JSONArray array = new JSONArray();
	    switch (newUnitIndex) {
	        case 0:
                try {
                    if (StringUtils.isNotEmpty(viceUnit1Id)) {
                        JSONObject unitObj = new JSONObject();
                        unitObj.put("UnitId", viceUnit1Id);
                        array.put(unitObj);
                    }
                    if (StringUtils.isNotEmpty(viceUnit2Id)) {
                        JSONObject unitObj = new JSONObject();
                        unitObj.put("UnitId", viceUnit2Id);
                        array.put(unitObj);
                    }
                    if (StringUtils.isNotEmpty(viceUnit3Id)) {
                        JSONObject unitObj = new JSONObject();
                        unitObj.put("UnitId", viceUnit3Id);
                        array.put(unitObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    if (StringUtils.isNotEmpty(multiMainUnitId)) {
                        JSONObject unitObj = new JSONObject();
                        unitObj.put("UnitId", multiMainUnitId);
                        array.put(unitObj);
                    }
                    if (StringUtils.isNotEmpty(viceUnit2Id)) {
                        JSONObject unitObj = new JSONObject();
                        unitObj.put("UnitId", viceUnit2Id);
                        array.put(unitObj);
                    }
                    if (StringUtils.isNotEmpty(viceUnit3Id)) {
                        JSONObject unitObj = new JSONObject();
                        unitObj.put("UnitId", viceUnit3Id);
                        array.put(unitObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    if (StringUtils.isNotEmpty(multiMainUnitId)) {
                        JSONObject unitObj = new JSONObject();
                        unitObj.put("UnitId", multiMainUnitId);
                        array.put(unitObj);
                    }
                    if (StringUtils.isNotEmpty(viceUnit1Id)) {
                        JSONObject unitObj = new JSONObject();
                        unitObj.put("UnitId", viceUnit1Id);
                        array.put(unitObj);
                    }
                    if (StringUtils.isNotEmpty(viceUnit3Id)) {
                        JSONObject unitObj = new JSONObject();
                        unitObj.put("UnitId", viceUnit3Id);
                        array.put(unitObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    if (StringUtils.isNotEmpty(multiMainUnitId)) {
                        JSONObject unitObj = new JSONObject();
                        unitObj.put("UnitId", multiMainUnitId);
                        array.put(unitObj);
                    }
                    if (StringUtils.isNotEmpty(viceUnit1Id)) {
                        JSONObject unitObj = new JSONObject();
                        unitObj.put("UnitId", viceUnit1Id);
                        array.put(unitObj);
                    }
                    if (StringUtils.isNotEmpty(viceUnit2Id)) {
                        JSONObject unitObj = new JSONObject();
                        unitObj.put("UnitId", viceUnit2Id);
                        array.put(unitObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
	    
	    return array;
	}
	
	/**
	 * Opens the unit selection screen for slot 0 (main) to slot 3 (vice 3), passing the slot's
	 * current id and name and the ids to filter out. The request code is the slot index plus one,
	 * which tells onActivityResult which slot to fill.
	 */
	private void startSelectUnit(int newUnitIndex) {
		Intent intent = new Intent();
		intent.setAction(IntentActions.BASE_DATA_SELECT);
		intent.putExtra("ClassType", IntentActions.CLASS_TYPE_UNIT);
		
		JSONArray jsonArray = buildFilteredUnitIds(newUnitIndex);
		switch (newUnitIndex) {
		case 0:
			intent.putExtra("SelectedId", multiMainUnitId);
			intent.putExtra("Name", mainUnitName);
			intent.putExtra("NeedTofilteredUnitIds", jsonArray.toString());
			startActivityForResult(intent, 1);
			break;
		case 1:
			intent.putExtra("SelectedId", viceUnit1Id);
			intent.putExtra("Name", viceUnitName1);
			intent.putExtra("NeedTofilteredUnitIds", jsonArray.toString());
			startActivityForResult(intent, 2);
			break;
		case 2:
			intent.putExtra("SelectedId", viceUnit2Id);
			intent.putExtra("Name", viceUnitName2);
			intent.putExtra("NeedTofilteredUnitIds", jsonArray.toString());
			startActivityForResult(intent, 3);
			break;
		case 3:
			intent.putExtra("SelectedId", viceUnit3Id);
			intent.putExtra("Name", viceUnitName3);
			intent.putExtra("NeedTofilteredUnitIds", jsonArray.toString());
			startActivityForResult(intent, 4);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Toggles the mode. Leaving multi mode keeps the form fields but publishes the single
		// choice. Entering it is refused with an alert when isOpenSn is set and the SNManage extra
		// is 1.
		case R.id.multi_state_img:
			if (multiUnit) {
				mainUnitId = singleUnitId;
				multiUnit = false;
			} else {
                int isSnEnabled = getIntent().getIntExtra("SNManage", 0);
                if (isOpenSn && isSnEnabled == 1) {
                    alert("商品开启序列号，不能设置为多单位");
                } else {
                    // The system config is fetched once per screen; its reply in handle decides
                    // how many vice rows open.
                    if (!loaded) {
						loaded = true;
						AppRecommendService appBiz = new AppRecommendService(UnitSelectActivity.this);
						try {
							appBiz.querySysConfig(AppSession.getInstance().getUserId());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
                    mainUnitId = "";

                    multiUnit = true;
                }
			}
			updateViewState();
			break;
		case R.id.main_unit:
			startSelectUnit(0);
			break;
		// Slots are picked in order: vice 1 needs a main unit, vice 2 needs vice 1, and vice 3
		// needs vice 2. Otherwise a toast says what to pick first.
		case R.id.vice_unit1:
			if (StringUtils.isNotEmpty(multiMainUnitId))
				startSelectUnit(1);
			else
				ToastUtil.showToast(UnitSelectActivity.this, "请先选择基本单位", Toast.LENGTH_LONG);
			break;
		case R.id.vice_unit2:
			if (StringUtils.isNotEmpty(viceUnit1Id))
				startSelectUnit(2);
			else
				ToastUtil.showToast(UnitSelectActivity.this, "请先选择副单位1", Toast.LENGTH_LONG);
			break;
		// Clears slot 2's id, name, text and multiple, so validation no longer asks for its
		// multiple; slot 3 is left as it is.
		case R.id.clear_vice_unit2:
			if(StringUtils.isNotEmpty(viceUnit2Id)){
			    viceUnit2Id = "";
                viceUnitName2 = "";
                viceUnit2View.setText("");
                time2Edit.setText("");
            }
			break;
		case R.id.vice_unit3:
			if (StringUtils.isNotEmpty(viceUnit2Id))
				startSelectUnit(3);
			else
				ToastUtil.showToast(UnitSelectActivity.this, "请先选择副单位2", Toast.LENGTH_LONG);
			break;
		case R.id.clear_vice_unit3:
			if(StringUtils.isNotEmpty(viceUnit3Id)){
                viceUnit3Id = "";
                viceUnitName3 = "";
                viceUnit3View.setText("");
                time3Edit.setText("");
            }
			break;
		// Each tap reveals the next hidden vice row; once row 3 appears, the add row hides itself.
		case R.id.add_unit_ll:
			if(!time2Shown){
                time2Shown = true;
                ((LinearLayout) findViewById(R.id.vice_unit_ll2))
                        .setVisibility(View.VISIBLE);
            }else if (!time3Shown) {
				time3Shown = true;
				((LinearLayout) findViewById(R.id.vice_unit_ll3))
						.setVisibility(View.VISIBLE);
				addUnitLayout.setVisibility(View.GONE);
			}

			break;
		default:
			break;
		}
	}
	
	/**
	 * Reloads the list once after returning from the add-unit screen, and only if a list was
	 * loaded before.
	 */
	@Override
	protected void onRestart() {
		if (adapter != null && needRefresh) {
			needRefresh = false;
			requestUnitList();
		}
		super.onRestart();
	}
}
