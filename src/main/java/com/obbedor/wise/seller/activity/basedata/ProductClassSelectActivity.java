/*
 * Lets the user walk a tree of product classes one level at a time, tick classes, and return the
 * ticked ids. Each level is requested with classService.queryProductClass(currentClassId), and the
 * answer comes back through handle, which rebuilds the rows. breadcrumbs holds the path from the
 * root to the shown level; it is drawn by showGuideViews, cut back when a crumb is tapped and
 * popped by the back key. selectedClassIds is kept across levels, and on leaving the root with a
 * selection it is returned as the comma-joined extra "ClassIds".
 */
package com.obbedor.wise.seller.activity.basedata;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.ProductClassService;
import com.obbedor.wise.seller.views.ProductClassListGuideView;
import com.obbedor.wise.seller.views.ProductClassSelectView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品类别界面))
 *
 */
public class ProductClassSelectActivity extends BaseActivity{
	
	private String logTag = "ProductClassActivity";
	
	ProductClassService classService = null;
	
	LinearLayout guideLayout = null;
	
	LinearLayout classListLayout = null;
	
	LinearLayout emptyLayout = null;
	
	/**
	 * An empty id stands for the root level, the same id the "全部" crumb carries.
	 */
	String currentClassId = ""//当前展开的分类id
		,pendingClassId = ""//待处理的分类id
	;
	
	/**
	 * Holds String ids with no duplicates, because every add is guarded by contains; it survives
	 * moving between levels, so ticks made on one level stay when another is opened.
	 */
	ArrayList selectedClassIds = new ArrayList();//已选择的类别ID
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_class_select);
        classService = new ProductClassService(this);
        TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
        titleBar.setTitle("选择商品分类");
        titleBar.setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        guideLayout = (LinearLayout)findViewById(R.id.product_class_list_guide);
        classListLayout = (LinearLayout)findViewById(R.id.product_class_list);
        emptyLayout = (LinearLayout)findViewById(R.id.product_class_empty);
        try {
			// Rows are cleared before the request so nothing from a former level shows while it
			// runs.
			classListLayout.removeAllViews();
			classService.queryProductClass(currentClassId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// An empty list makes showGuideViews seed the root crumb.
		breadcrumbs.clear();//清空向导包屑信息
		//构建向导面包屑
		showGuideViews();
		
		findViewById(R.id.product_class_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// An empty class id makes the dialog a new class under the level now shown.
				ProductClassSaveDialog dialog = new ProductClassSaveDialog(ProductClassSelectActivity.this, ProductClassSelectActivity.this.currentClassId, "", "");
				dialog.show();
			}
		});
		
		findViewById(R.id.product_class_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the class settings screen on the current level; nothing here reloads when
				// it returns.
				Intent intent = new Intent(ProductClassSelectActivity.this,ProductClassActivity.class);
				intent.putExtra("ClassId", currentClassId);
				intent.putExtra("ClassType", IntentActions.CLASS_TYPE_SETTING);
				startActivity(intent);//建立类别activity
			}
		});
    }
	
	/**
	 * Element 0 is the root crumb and the last element is the level now shown; each is a
	 * JSONObject with ClassId and ClassName.
	 */
	List breadcrumbs = new ArrayList();//向导包屑信息
	final void showGuideViews(){//构建向导包屑
		try {
			if(breadcrumbs.size() == 0){
				JSONObject jObj = new JSONObject();
				jObj.put("ClassId", "");
				jObj.put("ClassName", "全部");
				breadcrumbs.add(jObj);
			}
			guideLayout.removeAllViews();
			int startIndex = 0;
			// Only the last five crumbs are drawn: with 7 crumbs startIndex is 2, so indices 2 to
			// 6 appear.
			if(breadcrumbs.size() > 5) startIndex = breadcrumbs.size() - 5;
			for(int i=startIndex; i < breadcrumbs.size(); i++){
				JSONObject breadObj = (JSONObject)breadcrumbs.get(i);
				String className = breadObj.getString("ClassName");
				final String classId = breadObj.getString("ClassId");
				ProductClassListGuideView pcgv = null;
				// Style 0 marks the first crumb drawn, 2 the last and 1 the rest; a lone crumb is
				// both first and last, and gets 0 because this test comes first.
				if(i == startIndex)
					//添加第一个
					pcgv = ProductClassListGuideView.createGuideView(ProductClassSelectActivity.this, className, classId, 0);
				else if(i == breadcrumbs.size()-1)
					pcgv = ProductClassListGuideView.createGuideView(ProductClassSelectActivity.this, className, classId, 2);
				else
					pcgv = ProductClassListGuideView.createGuideView(ProductClassSelectActivity.this, className, classId, 1);
				// index is the position in the whole list, not among the drawn crumbs, so
				// truncation stays right when the first crumbs are hidden.
				final int index = i;
				// The click copies subList into a new list, since subList is only a view of the
				// old list; then with 4 crumbs a tap on index 1 keeps 2 of them.
				pcgv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//截取到被点击的包屑
						breadcrumbs = new ArrayList(breadcrumbs.subList(0, index + 1));
						showGuideViews();

						// showGuideViews does not read currentClassId, so setting it after the
						// redraw changes nothing there.
						currentClassId = classId;
						try {
							classListLayout.removeAllViews();
							//查询该类别下子类
							pendingClassId = currentClassId;
							classService.queryProductClass(currentClassId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				guideLayout.addView(pcgv);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the rows first, so the old level is not shown while the query runs.
	 */
	public final void reloadClassList(){
		// A JSONException while building the request is only printed, leaving the list empty.
		try {
			classListLayout.removeAllViews();
			classService.queryProductClass(currentClassId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 请求返回处理
	 * 
	 */
	@Override
	public final void handle(Object caller, MessageType showType) {
		try { 
			// Only ServerResponse results are handled; any other caller is ignored.
			if(caller instanceof ServerResponse){
				ServerResponse data = (ServerResponse)caller;
				if(data.getData().getBoolean(ServerResponse.IS_SUCCESS_KEY)){
					if(ProductClassService.ACT_QUERY_PRODUCT_CLASS.equals(data.getActionName())){
						//查询类别返回
						classListLayout.removeAllViews();
						// Each element carries ClassName, ClassId and ChildCount, all read as
						// strings.
						org.json.JSONArray jData = data.getData().getJSONArray("Data");
						if(jData != null && jData.length() > 0){
							classListLayout.setVisibility(View.VISIBLE);
							emptyLayout.setVisibility(View.GONE);
							for (int i = 0; i < jData.length(); i++) {
								final JSONObject jObj = jData.getJSONObject(i);
								
								final ProductClassSelectView pcsv = new ProductClassSelectView(ProductClassSelectActivity.this,null);
								
								String className = jObj.getString("ClassName");
								final String classId = jObj.getString("ClassId");
								final String childCount = jObj.getString("ChildCount");
								
								pcsv.setClassInfo(className, classId);
								// ChildCount is compared as text, so any value other than "0"
								// marks the row as having children.
								if(!"0".equals(childCount)){
									pcsv.setHasChild(true);
								}else{
									pcsv.setHasChild(false);
								}
								
								// A tap on a row with children opens its level and pushes the
								// row's own JSON object as the new crumb; a tap on a row without
								// children flips its tick instead.
								pcsv.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										//点击后查找类别有子类则执行
										if(!"0".equals(childCount)){
											try {
												classListLayout.removeAllViews();
												//查询该类别下子类
												currentClassId = classId;
												pendingClassId = currentClassId;
												classService.queryProductClass(currentClassId);
											} catch (JSONException e) {
												e.printStackTrace();
											}
											//将此面包屑加入到breadcrumbs中
											breadcrumbs.add(jObj);
											showGuideViews();
										}else{//如果没有子类，则选中数据
											if(selectedClassIds.contains(classId)){
												selectedClassIds.remove(classId);
												pcsv.setChecked(false);
											}else{
												selectedClassIds.add(classId);
												pcsv.setChecked(true);
											}
										}
									}
								});
								// Ticks pass down: when the opened class is itself ticked, every
								// row of its level is added to the selection, e.g. ticking class A
								// on its checkbox and then opening A ticks all of A's children.
								if(selectedClassIds.contains(currentClassId) && !selectedClassIds.contains(classId)){
									selectedClassIds.add(classId);
								}
								//已选中的ID
								if(selectedClassIds.contains(classId)){
									pcsv.setChecked(true);
								}else{
									pcsv.setChecked(false);
								}
								
								// The checkbox path can tick any row, including one with children,
								// which the row tap cannot; the contains guard keeps an id from
								// being added twice.
								pcsv.setOnAction(new ProductClassSelectView.OnAction() {
									public void OnClick(boolean checked) {
										if(checked){
											if(!selectedClassIds.contains(classId)){
												selectedClassIds.add(classId);
											}
										}else{
											selectedClassIds.remove(classId);
										}
										pcsv.setChecked(checked);
									}
								});
								classListLayout.addView(pcsv);
							}
						}
					}else if("ACT_ProductClassSetting_SaveProductClass".equals(data.getActionName())
							|| "ACT_ProductClassSetting_RemoveProductClass".equals(data.getActionName())){
						try {
							classListLayout.removeAllViews();
							classService.queryProductClass(currentClassId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}else{
					// On a failed answer the server's message is shown in a dialog and the list is
					// left as it is.
					sendMessageToActivity(data.getData().getString(ServerResponse.MESSAGE_KEY), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
				e.printStackTrace();
		} 
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Deeper than the root: back goes up one level instead of leaving.
			if(breadcrumbs.size() > 1){//移除最后一个面包屑
					breadcrumbs.remove(breadcrumbs.size()-1);
					String preClassId = "";
					try {
						// After the pop, the last crumb is the parent level to reload.
						preClassId = ((JSONObject)breadcrumbs.get(breadcrumbs.size()-1)).getString("ClassId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					showGuideViews();
					currentClassId = preClassId;
					//重新加载分类列表
					try {
						classListLayout.removeAllViews();
						classService.queryProductClass(currentClassId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return true;
			}else{
				//判断选中数
				if(selectedClassIds.size() > 0){
					//提示是否确定选择 
					CommonUtil.createConfirmDialog(ProductClassSelectActivity.this, "是否盘点选中的分类的商品？", null, "确定", "取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String selectedIds = "";
							// Ids are joined by commas in selection order: ["3","7"] gives "3,7".
							for(int i=0; i<selectedClassIds.size(); i++){
								if(i==0)
									selectedIds = (String)selectedClassIds.get(i);
								else
									selectedIds = selectedIds + "," + (String)selectedClassIds.get(i);
							}
							
							Intent intent = new Intent();
							intent.putExtra("ClassIds", selectedIds);
							setResult(RESULT_OK, intent);
							finish();
						}
					}, new DialogInterface.OnClickListener() {
						// Cancelling finishes without setResult, so the caller gets no ClassIds.
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, false).show();
					return true;
				}else{
					// With nothing selected the default back handling applies.
					return super.onKeyDown(keyCode, event);
				}
			}
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The dialog that adds (or renames) a class under the level shown; the list reloads when the
	 * save comes back.
	 */
	static class ProductClassSaveDialog extends Dialog {
		ProductClassSelectActivity activity;
		String parentClassId;
		String classId;
		EditText classNameInput;

		ProductClassSaveDialog(ProductClassSelectActivity activity, String parentClassId, String classId, String className) {
			super(activity);
			this.activity = activity;
			this.parentClassId = parentClassId;
			this.classId = classId;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = activity.getLayoutInflater().inflate(R.layout.class_save, null);
			setContentView(layout);
			((TextView) layout.findViewById(R.id.class_title)).setText(classId.length() == 0 ? "新增分类" : "编辑分类");
			classNameInput = (EditText) layout.findViewById(R.id.className);
			classNameInput.setText(className);
			layout.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			layout.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					save();
				}
			});
		}

		final void save() {
			// The name is trimmed and single quotes are removed: " a'b " becomes "ab".
			String name = classNameInput.getText().toString().trim().replace("'", "");
			// An empty name leaves the dialog open and shows an alert.
			if (name.length() == 0) {
				activity.alert("分类名称不能为空");
				return;
			}
			dismiss();
			AppSession session = AppSession.getInstance();
			try {
				// The dialog is dismissed before the request; the new class is placed under
				// parentClassId using the ids of the current session.
				new BorrowInService(activity).saveProductClass(classId, parentClassId, session.getLastUserRemoteKey(),
						session.getCorpRemoteKey(), name, session.getUserId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
