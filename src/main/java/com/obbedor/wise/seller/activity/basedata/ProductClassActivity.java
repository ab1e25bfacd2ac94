/*
 * Lets the user browse product classes one level at a time, and either pick a class to return to
 * the caller or, on the setting screen, add, rename and delete classes. Each level is fetched from
 * BorrowInService in pages of 50, and handle builds one ProductClassView row per returned class,
 * with listeners that open a level, pick a class or enter quick mode. classList holds the path
 * from the "全部" root down to the open level and is drawn as guide steps above the rows;
 * parentClassId is the ClassId of its last entry. Opening a level, following a guide step,
 * pressing back, and a successful save or delete all set pageNo to 0 and call loadNextPage, so the
 * level is rebuilt from page 1.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.text.TextWatcher;
import android.text.Editable;
import android.content.DialogInterface;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.ToastUtil;
import android.widget.Toast;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.views.ProductClassListGuideView;
import com.obbedor.wise.seller.views.ProductClassView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the load-more footer button.
 */
public class ProductClassActivity extends BaseActivity implements View.OnClickListener{

	private String TAG = "ProductClassActivity";
	
	/**
	 * Sends the class queries, saves and removals; handle tells their responses apart by action
	 * name.
	 */
	BorrowInService dataService = null;
	/**
	 * guideLayout holds the path steps, rootLayout the class rows, and noDataLayout replaces
	 * rootLayout when a level has no classes.
	 */
	LinearLayout guideLayout = null;
	LinearLayout rootLayout = null;
	LinearLayout noDataLayout = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_class_list);
        initView();
    }

	/**
	 * ClassId of the level whose children are listed; empty at the top level.
	 */
	String parentClassId = "";
	/**
	 * The picked class: preset from the ClassId extra, used to highlight the matching row, and
	 * returned by finishWithResult; empty means "全部".
	 */
	String classId = "";
	/**
	 * The class that rename and delete act on, set by a long press; the add button clears it so
	 * the dialog adds instead.
	 */
	String editClassId;
	String editClassName;
	private Button yesButton;
	private Button noButton;
	private TextView titleText;
	EditText classNameInput;
	/**
	 * Built on the first showEditDialog and reused; titleText, the two buttons and classNameInput
	 * stay null until then.
	 */
	private Dialog dialog = null;
	/**
	 * Raw list of JSONObject path entries with ClassId and ClassName; refreshGuideViews seeds it
	 * with the "全部" root whenever it is empty.
	 */
	List classList = new ArrayList();
	String classType = "";
	String className = "";
	/**
	 * The row whose quick buttons are shown, so that the next long press or back can hide them.
	 */
	View quickView = null;
	/**
	 * True while a row shows its quick buttons; blocks opening a level and makes back leave this
	 * mode first.
	 */
	boolean selectMode = false;
	/**
	 * 2 hides the "全部" row, makes back at the top return the current pick, and makes a saved class
	 * the pick.
	 */
	int actionType = 1;
	int selectedPosition = 0;
	
	private void initView()
	{
		dataService = new BorrowInService(this);
		
		if(getIntent().hasExtra("ActionType"))
		{
			actionType = getIntent().getIntExtra("ActionType", 1);
		}
		
		TitleBarView title = findViewById(R.id.titleBar);
		title.setTitle("商品分类");
		title.setBtnLeftOnClickListener(new ProductClassBackListener(this));
		// Without a ClassType extra the screen works as the setting screen.
		classType = getIntent().hasExtra("ClassType") ? getIntent().getStringExtra("ClassType") : IntentActions.CLASS_TYPE_SETTING;
		
		if(classType.equals(IntentActions.CLASS_TYPE_SETTING))
		{
			// Only the setting screen gets the add button.
			title.setRightFirstButton(R.drawable.title_add_btn, new ProductClassAddListener(this), "新增分类");
		}
		
		if(getIntent().hasExtra("ClassId"))
			classId = getIntent().getStringExtra("ClassId");
		
		if(getIntent().hasExtra("ClassName"))
			className = getIntent().getStringExtra("ClassName");
		
		guideLayout = findViewById(R.id.llGuide);
		rootLayout = findViewById(R.id.llRoot);
		noDataLayout = findViewById(R.id.llNoData);

		// pageNo goes from 0 to 1, so this clears the rows and requests the first page of the top
		// level, as parentClassId is still empty.
		loadNextPage();
		
		// Starting the path empty lets refreshGuideViews add the "全部" root.
		classList.clear();
		
		refreshGuideViews();
		
		findViewById(R.id.load_more).setOnClickListener(this);
	}
	
	/**
	 * Redraws the path from classList, drawing at most its last five entries.
	 */
	final void refreshGuideViews()
	{
		try
		{
			//有顶级目录全部
			if(classList.size() == 0)
			{
				JSONObject all = new JSONObject();
				all.put("ClassId", "");
				all.put("ClassName", "全部");
				classList.add(all);
			}
			
			guideLayout.removeAllViews();
			int start = 0;
			// Example: with 7 entries start is 2, so entries 2 to 6 are drawn.
			if(classList.size() > 5)
				start = classList.size()-5;
			for(int i=start;i<classList.size();i++)
			{
				JSONObject obj = (JSONObject) classList.get(i); 
				String className = obj.getString("ClassName");
				String classId = obj.getString("ClassId");
				ProductClassListGuideView guideView;
				// Style 0 marks the first drawn step, 2 the last and 1 those between; a single
				// entry gets 0, because the first test wins.
				if(i == start)
				{
					guideView = ProductClassListGuideView.create(this, className,classId, 0);
				}
				else if(i == classList.size()-1)
				{
					guideView = ProductClassListGuideView.create(this, className,classId, 2);
				}
				else
				{
					guideView = ProductClassListGuideView.create(this, className,classId, 1);
				}
				// The listener gets i, the index into classList, not the position among drawn
				// steps, so trimming stays right when early entries are hidden.
				View.OnClickListener onGuideItemClickLisntener = new ProductClassGuideItemListener(this, i, classId);
						
						guideView.setOnClickListener(onGuideItemClickLisntener);

				guideLayout.addView(guideView);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The load-more button shows only while handle has found that more pages may exist.
	 */
	private void updateLoadMoreVisibility() {
        if(hasMore)
        	findViewById(R.id.load_more).setVisibility(View.VISIBLE);
        else
        	findViewById(R.id.load_more).setVisibility(View.GONE);
    }
	
	public boolean hasMore = false;
	/**
	 * The last page requested; 0 means the next loadNextPage starts again from the top.
	 */
	public int pageNo = 0;
	public boolean loading = false;
	
	/**
	 * Opening the dialog leaves classId, the highlighted row and the value finishWithResult
	 * returns, as it is. An empty editClassId means add.
	 */
	final void showEditDialog()
	{
		// The dialog is built once and reused.
		if(dialog==null)
			dialog = createDialog();
		
		classNameInput.setEnabled(true);
		
		if(StringUtils.isEmpty(editClassId))
		{
			titleText.setText("新增分类");
			// Normalises the id to "", so saveClass sends the add form.
			editClassId = "";
			classNameInput.setText("");
		}
		else
		{
			titleText.setText("编辑分类");
			classNameInput.setText(editClassName);
		}
		
		dialog.show();
	}
	
	final void confirmDelete()
	{
		// The name in the message comes from the long press that set editClassName.
		confirm("确定要删除分类【"+editClassName+"】吗？",new ProductClassDeleteConfirmListener(this));
	}
	
	/**
	 * Result code 1; ClassName is added only for the setting, select and finished-product class types.
	 */
	final void finishWithResult()
	{
		Intent intent = new Intent();
		if(classType.equals(IntentActions.CLASS_TYPE_SETTING) || classType.equals(IntentActions.CLASS_TYPE_SELECT)
				|| classType.equals(IntentActions.CLASS_TYPE_FINISHED_PRODUCT))
		{
			intent.putExtra("ClassName", className);
		}
		intent.putExtra("ClassId", classId);
		setResult(1,intent);
		
		finish();
	}
	
	/**
	 * Does nothing while a page request is outstanding, unless pageNo is 0 (a reload from the
	 * top). loading is cleared only by a query-class
	 * response in handle. To reload from the top, set pageNo to 0 first: the increment makes it 1
	 * and the old rows are removed.
	 */
	public void loadNextPage()
	{
		if(loading && pageNo != 0)
		{
			return;
		}
		loading = true;
		pageNo++;
		
		try
		{
			if(pageNo == 1)
			{
				rootLayout.removeAllViews();
			}
			
			// The page size of 50 matches the test in handle that decides whether more pages
			// exist.
			dataService.queryProductClassList(parentClassId, pageNo, 50);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void showNoData(boolean b)
	{
		// The divider line is hidden together with the rows.
		if(b)
		{
			rootLayout.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.line).setVisibility(View.GONE);
		}
		else
		{
			rootLayout.setVisibility(View.VISIBLE);
			noDataLayout.setVisibility(View.GONE);
			findViewById(R.id.line).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds the edit dialog and fills the titleText, button and classNameInput fields that
	 * showEditDialog and saveClass rely on.
	 */
	public Dialog createDialog() {
		
		//获取布局构造View,添加到Dialog中
		View layout = getLayoutInflater().inflate(R.layout.class_save, null);
		
		//new一个Dialog并构造样式
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		
		titleText = layout.findViewById(R.id.class_title);
		noButton = layout.findViewById(R.id.btn_no);
		yesButton = layout.findViewById(R.id.btn_yes);
		classNameInput = layout.findViewById(R.id.className);
		classNameInput.addTextChangedListener(new ProductClassNameWatcher(this));
		
		noButton.setOnClickListener(new ProductClassCancelListener(this, dialog));
		yesButton.setOnClickListener(new ProductClassSaveListener(this));
		
		return dialog;
		
	}
	
	/**
	 * Sends the dialog's name as a save for editClassId under parentClassId; handle reloads the
	 * level when the save succeeds.
	 */
	public void saveClass()
	{
		try {
			String className = classNameInput.getText().toString();
			
			JSONArray array = new JSONArray();
			JSONObject rule = new JSONObject();
			rule.put(FieldValidator.FIELD_LABEL, "分类名称")
			.put(FieldValidator.REQUIRED,true).put(FieldValidator.VALUE, className);
			array.put(rule);
			
			JSONObject validateResult = FieldValidator.validate(array);
			
			// An invalid name shows the validator's message and leaves the dialog open, so the
			// user can correct it.
			if(!validateResult.getBoolean(FieldValidator.IS_VALID))
			{
				alert(validateResult.getString(FieldValidator.MESSAGE));
				return;
			}
			// The dialog is dismissed only after validation passes.
			dialog.dismiss();
			
			String LastUserRemoteKey = AppSession.getInstance().getLastUserRemoteKey();
			String CorpRemoteKey = AppSession.getInstance().getCorpRemoteKey();
			String UserId = AppSession.getInstance().getUserId();
			
			// The name is trimmed and single quotes removed, so " Tea's " is sent as "Teas". An
			// empty editClassId saves a new class.
			dataService.saveProductClass(editClassId, parentClassId, LastUserRemoteKey, CorpRemoteKey, className.trim().replace("'", ""), UserId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void handle(Object data, MessageType type) {
		try
		{
			if(data instanceof ServerResponse)
			{
				ServerResponse response = (ServerResponse)data;
				if(response.getData().getBoolean(ServerResponse.KEY_SUCCESS))
				{
					if(BorrowInService.ACT_QUERY_PRODUCT_CLASS.equals(response.getAction()))
					{
						JSONArray array = response.getData().getJSONArray("Data");
						// A level left while its answer was outstanding answers first; page 1 clears it.
						if(pageNo == 1)
							rootLayout.removeAllViews();
						if(array != null && array.length() > 0)
						{
							showNoData(false);
							
							// Example: 50 rows set hasMore, so load-more fetches page 2; 49 rows
							// mean this was the last page.
							if(array.length() < 50)
							{
								hasMore = false;
							}
							else
								hasMore = true;
							updateLoadMoreVisibility();
							
							// Adds the "全部" row above the first page of the top level, unless
							// actionType is 2.
							if(StringUtils.isEmpty(parentClassId) && actionType != 2 && pageNo == 1)
							{

								JSONObject kj = new JSONObject();
								kj.put("ClassName", "全部");
								kj.put("ClassId", "");
									
									
									
								ProductClassView proView = new ProductClassView(this, null);
								// The "全部" row is highlighted when no class has been picked.
								if(StringUtils.isEmpty(classId))
									proView.setIsSelected(true);
								LinearLayout itemContent = proView.getSelectLL();
								proView.bind("全部","");
								proView.setArrowVisible(false);
							if(actionType != 2)
								itemContent.setOnClickListener(new ProductClassAllItemListener(this));
								rootLayout.addView(proView);
							}
							
							for(int i=0;i<array.length();i++)
							{
								JSONObject obj = array.getJSONObject(i);
								ProductClassView proView = new ProductClassView(this, null);
								// The last row of each page hides its bottom divider.
								if(i == array.length()-1)
								{
									proView.setLineVisible(false);
								}
								
								LinearLayout itemContent = proView.getSelectLL();
								// The first row of a later page shows a top line, separating it
								// from the rows of the previous page.
								if(pageNo != 1 && i == 0){
									proView.setTopLineVisible(true);
								}
								String className = obj.getString("ClassName");
								String classId = obj.getString("ClassId");
								if(this.classId.equals(classId))
									proView.setIsSelected(true);
								// The row's select area picks the class whether or not it has
								// children.
								itemContent.setOnClickListener(new ProductClassChildSelectListener(this, classId,className));
								
								proView.bind(className, classId);
								// A row with no children has no arrow; on the setting screen a tap
								// still opens it, so that children can be added, while on other
								// screens a tap picks it.
								if(obj.getInt("ChildCount") == 0)
								{
									proView.setArrowVisible(false);
									if(classType.equals(IntentActions.CLASS_TYPE_SETTING))
									{
										proView.setOnClickListener(new ProductClassLeafClickListener(this, obj,classId));
									}
									else
									{
										proView.setOnClickListener(new ProductClassSelectListener(this,classId,className)); 
									}
								}
								else
								{
									proView.setArrowVisible(true);
									// A row with children opens its level.
									proView.setOnClickListener(new ProductClassParentClickListener(this, obj,classId));
								}
								proView.setOnLongClickListener(new ProductClassLongClickListener(this, obj, proView,classId,className));
		
								//编辑同名点击事件
								proView.findViewById(R.id.rename).setOnClickListener(new ProductClassRenameListener(this));

								//删除点击事件
								proView.findViewById(R.id.delete).setOnClickListener(new ProductClassDeleteListener(this, classId));
								rootLayout.addView(proView);
							}
							
						}
						else
						{
							// An empty later page keeps the rows already shown and only hides the
							// load-more button.
							if(pageNo == 1)
								showNoData(true);

							hasMore = false;
							updateLoadMoreVisibility();
						}
					
						// loading is cleared here only after a query response has been processed
						// without a JSONException.
						loading = false;
					}
					// 保存分类回显
					else if("ACT_ProductClassSetting_SaveProductClass".equals(response.getAction())){
						JSONObject saveProClassResult = response.getData().getJSONObject("Data");					
						
						// With actionType 2 the saved class becomes the pick, so going back at the
						// top returns it.
						if(actionType == 2)
						{
							classId = saveProClassResult.getString("ClassId");
							className = saveProClassResult.getString("ClassName");
						}
						// The level is rebuilt from page 1, and quick mode ends because its rows
						// are replaced.
						pageNo = 0;
						loadNextPage();
						selectMode = false;
					}
					else if("ACT_ProductClassSetting_RemoveProductClass".equals(response.getAction())){
						ToastUtil.showToast(this, response.getData().getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG);
						pageNo = 0;
						loadNextPage();
						selectMode = false;
					}		
				}
				else
				{
					// A failed query also clears loading, so load-more can try again.
					if(BorrowInService.ACT_QUERY_PRODUCT_CLASS.equals(response.getAction()))
					{
						loading = false;
					}
					
					sendMessageToActivity(response.getData().getString(ServerResponse.KEY_MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.load_more)
		{
			loadNextPage();
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

    	// Back first leaves quick mode, then climbs one level, and only at the top leaves the
    	// screen.
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		if(selectMode)
    		{
    			if(quickView!=null)
    				quickView.findViewById(R.id.quick_btn).setVisibility(View.GONE);
    			selectMode = false;
    		}
    		else
    		{
                // Example: the path "全部", A, B becomes "全部", A, and A's children are listed again.
                if(classList.size() > 1)
                {
    				classList.remove(classList.size()-1);
    				String pId = "";
    				try {
    					pId = ((JSONObject)classList.get(classList.size()-1)).getString("ClassId");
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}

    				refreshGuideViews();
    				this.parentClassId = pId;

    				pageNo = 0;
    				loadNextPage();

                }
    			else
    			{
    				
    				// With actionType 2, leaving returns the current pick, which is the preset
    				// ClassId when nothing was picked; otherwise the screen closes without setting
    				// a result.
    				if(actionType == 2)
    				{
    					finishWithResult();
    				}
    				else
    				{
	    				finish();
    				}
    			}
    		}
			
			// Back is always consumed here, so the base class never sees it.
			return true;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }

	/**
	 * The title bar's back button works as the back key: leaves quick mode, climbs a level, or
	 * closes.
	 */
	static class ProductClassBackListener implements View.OnClickListener {
		ProductClassActivity activity;

		ProductClassBackListener(ProductClassActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Sends a synthetic back key down through onKeyDown, so the title button follows the
			// same steps as the back key.
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
	}

	/**
	 * Adds a class under the level now shown.
	 */
	static class ProductClassAddListener implements View.OnClickListener {
		ProductClassActivity activity;

		ProductClassAddListener(ProductClassActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Clearing the edit target opens the dialog in add mode, and the new class goes under
			// parentClassId.
			activity.editClassId = "";
			activity.editClassName = "";
			activity.showEditDialog();
		}
	}

	/**
	 * A step of the path above the list: goes back to that level.
	 */
	static class ProductClassGuideItemListener implements View.OnClickListener {
		ProductClassActivity activity;
		int index;
		String classId;

		ProductClassGuideItemListener(ProductClassActivity activity, int index, String classId) {
			this.activity = activity;
			this.index = index;
			this.classId = classId;
		}

		@Override
		public void onClick(View v) {
			// Example: the path "全部", A, B, C with a tap on index 1 is trimmed to "全部", A, and A's
			// children are listed.
			while (activity.classList.size() > index + 1)
				activity.classList.remove(activity.classList.size() - 1);
			activity.refreshGuideViews();
			activity.parentClassId = classId;
			activity.pageNo = 0;
			activity.loadNextPage();
		}
	}

	/**
	 * Deletes the class picked for editing once the user confirms.
	 */
	static class ProductClassDeleteConfirmListener implements DialogInterface.OnClickListener {
		ProductClassActivity activity;

		ProductClassDeleteConfirmListener(ProductClassActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// Removes editClassId for the session's user; handle reloads the level when the
				// removal succeeds.
				activity.dataService.removeProductClass(activity.editClassId, AppSession.getInstance().getUserId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the class name within 20 characters as it is typed.
	 */
	static class ProductClassNameWatcher implements TextWatcher {
		ProductClassActivity activity;

		ProductClassNameWatcher(ProductClassActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Example: 23 typed characters are cut to 20; the deletion fires this callback again,
			// but at 20 characters nothing more is cut.
			if (s.length() > 20)
				s.delete(20, s.length());
		}
	}

	/**
	 * Closes the edit dialog without saving.
	 */
	static class ProductClassCancelListener implements View.OnClickListener {
		ProductClassActivity activity;
		Dialog dialog;

		ProductClassCancelListener(ProductClassActivity activity, Dialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	}

	/**
	 * Saves the class typed in the edit dialog.
	 */
	static class ProductClassSaveListener implements View.OnClickListener {
		ProductClassActivity activity;

		ProductClassSaveListener(ProductClassActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.saveClass();
		}
	}

	/**
	 * The "全部" row: picks no class.
	 */
	static class ProductClassAllItemListener implements View.OnClickListener {
		ProductClassActivity activity;

		ProductClassAllItemListener(ProductClassActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Picking "全部" returns an empty ClassId.
			activity.classId = "";
			activity.className = "全部";
			activity.finishWithResult();
		}
	}

	/**
	 * The check icon of a row: picks that class, whether it has children or not.
	 */
	static class ProductClassChildSelectListener implements View.OnClickListener {
		ProductClassActivity activity;
		String classId;
		String className;

		ProductClassChildSelectListener(ProductClassActivity activity, String classId, String className) {
			this.activity = activity;
			this.classId = classId;
			this.className = className;
		}

		@Override
		public void onClick(View v) {
			activity.classId = classId;
			activity.className = className;
			activity.finishWithResult();
		}
	}

	/**
	 * Opens a level: the class becomes the parent whose children are listed (on the setting
	 * screen a class with no children opens too, so that a child class can be added to it).
	 */
	static class ProductClassParentClickListener implements View.OnClickListener {
		ProductClassActivity activity;
		JSONObject classObj;
		String classId;

		ProductClassParentClickListener(ProductClassActivity activity, JSONObject classObj, String classId) {
			this.activity = activity;
			this.classObj = classObj;
			this.classId = classId;
		}

		@Override
		public void onClick(View v) {
			// While quick mode is on, a tap does not open the level.
			if (activity.selectMode)
				return;
			activity.classList.add(classObj);
			activity.refreshGuideViews();
			activity.parentClassId = classId;
			activity.pageNo = 0;
			activity.loadNextPage();
		}
	}

	/**
	 * Behaves exactly like its parent listener; handle uses it for rows with no children on the
	 * setting screen.
	 */
	static class ProductClassLeafClickListener extends ProductClassParentClickListener {
		ProductClassLeafClickListener(ProductClassActivity activity, JSONObject classObj, String classId) {
			super(activity, classObj, classId);
		}
	}

	/**
	 * A class with no children, on a pick screen: picks it.
	 */
	static class ProductClassSelectListener extends ProductClassChildSelectListener {
		ProductClassSelectListener(ProductClassActivity activity, String classId, String className) {
			super(activity, classId, className);
		}
	}

	/**
	 * On the setting screen a long press shows the row's rename and delete buttons (quick mode).
	 */
	static class ProductClassLongClickListener implements View.OnLongClickListener {
		ProductClassActivity activity;
		JSONObject classObj;
		View classView;
		String classId;
		String className;

		ProductClassLongClickListener(ProductClassActivity activity, JSONObject classObj, View classView, String classId,
				String className) {
			this.activity = activity;
			this.classObj = classObj;
			this.classView = classView;
			this.classId = classId;
			this.className = className;
		}

		@Override
		public boolean onLongClick(View v) {
			// On other screens the long press is not consumed.
			if (!IntentActions.CLASS_TYPE_SETTING.equals(activity.classType))
				return false;
			// Only one row shows its quick buttons at a time.
			if (activity.quickView != null)
				activity.quickView.findViewById(R.id.quick_btn).setVisibility(View.GONE);
			classView.findViewById(R.id.quick_btn).setVisibility(View.VISIBLE);
			activity.quickView = classView;
			activity.selectMode = true;
			activity.editClassId = classId;
			activity.editClassName = className;
			return true;
		}
	}

	/**
	 * The rename button of quick mode: edits the class's name.
	 */
	static class ProductClassRenameListener implements View.OnClickListener {
		ProductClassActivity activity;

		ProductClassRenameListener(ProductClassActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// editClassId and editClassName were set by the long press, so the dialog opens in
			// edit mode for that class.
			activity.showEditDialog();
		}
	}

	/**
	 * The delete button of quick mode: asks before deleting the class.
	 */
	static class ProductClassDeleteListener implements View.OnClickListener {
		ProductClassActivity activity;
		String classId;

		ProductClassDeleteListener(ProductClassActivity activity, String classId) {
			this.activity = activity;
			this.classId = classId;
		}

		@Override
		public void onClick(View v) {
			// Only the id is set here; the name in the confirm message comes from the long press
			// that showed these buttons.
			activity.editClassId = classId;
			activity.confirmDelete();
		}
	}
}
