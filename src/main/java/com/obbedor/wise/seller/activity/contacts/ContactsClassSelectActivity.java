/*
 * Lets the user browse a tree of customer or supplier categories page by page and pick one,
 * returning its ClassId and ClassName to the caller through setResult. The ActionType extra picks
 * the service: 111 and 3 go through customerClassService, 222 and 4 through supplierClassService,
 * and only 3 and 4 add a title-bar add button and per-row rename and delete actions. loadNextPage
 * asks for the children of currentClassId, and handle draws the returned rows into rootLayout.
 * classGuideList holds the path of opened categories, drawn by refreshGuide; guide clicks and the
 * back key trim it and reload from page one. Save and delete responses also reload the first page.
 */
package com.obbedor.wise.seller.activity.contacts;

import android.content.DialogInterface;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.ClientPayableService;
import com.obbedor.wise.seller.service.SupplierService;
import com.obbedor.wise.seller.views.ProductClassListGuideView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsClassSelectActivity extends BaseActivity implements View.OnClickListener{

    private String TAG = "ContactsClassSelectActivity";
    BorrowInService contactsClassService = null;
    ClientPayableService customerClassService = null;
    SupplierService supplierClassService = null;
    LinearLayout guideLayout = null;
    LinearLayout rootLayout = null;
    ImageView noDataImage = null;
    /**
     * Id of the category whose children are listed; empty at the root entry, and sent as the
     * parent id when a class is saved.
     */
    String currentClassId = "";
    private Dialog classAddDialog = null;
    /**
     * Id passed in by the caller; a row whose ClassId equals it gets the checked icon.
     */
    String selctedClassId = "";
    ArrayList selectableList = new ArrayList();
    /**
     * Breadcrumb of opened categories as JSONObjects with ClassId and ClassName; refreshGuide
     * seeds index 0 with a root entry whose ClassId is empty, so the list is never empty while
     * shown.
     */
    List classGuideList = new ArrayList();
    /**
     * Id of the class being edited in the dialog: cleared by showAddDialog, set by showEditDialog,
     * and passed as the first argument of saveClass.
     */
    private String classId = "";
    private  TextView classTitleView;
    private Button btnNo, btnYes;
    private EditText textName;
    
    private void initView() {
    	
        Intent intent = this.getIntent();
    	// Falls back to 111 when the caller sets no ActionType; the title stays at its field
    	// default when the value matches none of the four cases below.
    	actionType = intent.getIntExtra("ActionType",111);
        selctedClassId = intent.getStringExtra("ClassId");

        customerClassService = new ClientPayableService(this);
        supplierClassService = new SupplierService(this);
        contactsClassService = new BorrowInService(this);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        if (actionType == 111) 
        	 title = "客户分类";
        else if(actionType == 222) 
        	title = "供应商分类";
        else if (actionType == 3) 
        	title = "新增客户选择分类";
        else if (actionType == 4) 
        	title = "新增供应商选择分类";
        titleBar.setTitle(title);
        if (3 == actionType
            || 4 == actionType) {
        	titleBar.setRightFirstButton(R.drawable.title_add_btn, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAddDialog();
				}
			}, "新增分类");
        }

        guideLayout = (LinearLayout) findViewById(R.id.llGuide);
        rootLayout = (LinearLayout) findViewById(R.id.llRoot);
        noDataImage = (ImageView) findViewById(R.id.llNoData);
        // The list is cleared before refreshGuide seeds the root guide entry, so refreshGuide
        // starts from exactly that one entry.
        loadNextPage();
        classGuideList.clear();
        refreshGuide();
        
        this.findViewById(R.id.load_more).setOnClickListener(this);
    }
    
	final void showAddDialog() {
		// The dialog is built lazily once and reused; it must exist before the next lines, because
		// createClassAddDialog is what assigns classTitleView and textName.
		if(classAddDialog == null){
			classAddDialog = createClassAddDialog();
		}
		
		classTitleView.setText("新增分类");
		textName.setText("");
		// An empty classId marks the save as a new class rather than a rename.
		classId = "";
		showClassDialog();
	}

	private void showEditDialog(String editClassId, String name) {
		if(classAddDialog == null){
			classAddDialog = createClassAddDialog();
		}

		classTitleView.setText("编辑分类");
		classId = editClassId;
		textName.setText(name);
		showClassDialog();
	}

	private void showClassDialog() {
		classAddDialog.show();
		// Focus goes to the name field each time so the user can type straight away.
		textName.requestFocus();
	}

	private void confirmDeleteClass(final String deleteClassId) {
		// The delete request is only sent for ActionType 3 or 4; the refresh happens later in
		// handle when the delete response arrives.
		confirm("确定要删除该分类？", new ConfirmListener() {
			@Override
			public void doCancel(){
			}
			@Override
			public void doConfirm() {
				try {
					String sessionId = AppSession.getInstance().getSessionId();
					String userId = AppSession.getInstance().getUserId();
					String localMac = AppSession.getInstance().getLocalMac();
					String orgId = AppSession.getInstance().getOrgId();

					if(3 == actionType)
						customerClassService.deleteClass(deleteClassId, userId, sessionId, orgId, localMac);
					else if(4 == actionType)
						supplierClassService.deleteClass(deleteClassId, userId, sessionId, orgId, localMac);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Validates the trimmed name as a required field through FieldValidator and alerts its message
	 * on failure, leaving the dialog open. On success it sends the class id, the current parent id
	 * and the name with apostrophes removed to the service chosen by ActionType; the dialog is
	 * closed in handle once the save response succeeds.
	 */
	final void saveClass(){
		try {
			String className = this.textName.getText().toString().trim();

			// 为校验添加检验数据
			JSONArray arr = new JSONArray();
			JSONObject dataClassName = new JSONObject();
			dataClassName.put(FieldValidator.FIELD_NAME, "分类名称").put(
					FieldValidator.FIELD_REQUIRED, true).put(FieldValidator.FIELD_VALUE,
					className);

			arr.put(dataClassName);
			JSONObject faileResult = FieldValidator.validate(arr);
			if (!faileResult.getBoolean(FieldValidator.RESULT_VALID)) {
				alert(faileResult.getString(FieldValidator.RESULT_MESSAGE));
				return;
			}
			String userId = AppSession.getInstance().getUserId();
			String sessionId = AppSession.getInstance().getSessionId();
			String localMac = AppSession.getInstance().getLocalMac();
			String orgId = AppSession.getInstance().getOrgId();

            if (3 == actionType)
				customerClassService.saveClass(classId, currentClassId,
                        className.trim().replace("'", ""), userId, sessionId, orgId, localMac);
            else if (4 == actionType)
                supplierClassService.saveClass(classId, currentClassId,
						className.trim().replace("'", ""), userId, sessionId, orgId, localMac);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inflates class_save into an untitled dialog and stores its title, buttons and name field in
	 * fields shared with the show and save methods; Yes calls saveClass and No only dismisses.
	 */
	public Dialog createClassAddDialog(){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.class_save,null);

		 final Dialog dialog = new Dialog(this);
		 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 dialog.setContentView(layout);
		 
		classTitleView = (TextView)layout.findViewById(R.id.class_title);
		btnNo = (Button)layout.findViewById(R.id.btn_no);
		btnYes = (Button)layout.findViewById(R.id.btn_yes);
		textName = (EditText)layout.findViewById(R.id.className);
		
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveClass();
			}
		});
		 
		return dialog;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.contacts_class_select_list);
        initView();
    }

    /**
     * Redraws the breadcrumb from classGuideList, showing at most the last five entries. With
     * seven entries startLen is 2, so index 2 gets style 0, index 6 style 2 and indexes 3 to 5
     * style 1; a single entry gets style 0 because the first branch wins.
     */
    void refreshGuide() {
        try {
            if (classGuideList.size() == 0) {
                JSONObject currentClassGuideItem = new JSONObject();
                currentClassGuideItem.put("ClassId", "");
                currentClassGuideItem.put("ClassName", "全部");
                classGuideList.add(currentClassGuideItem);
            }

            guideLayout.removeAllViews();
            int startLen = 0;
            if (classGuideList.size() > 5)
            {
                startLen = classGuideList.size() - 5;
            }
            for (int i=startLen;i<classGuideList.size();i++)
            {
                JSONObject currentClassGuideItem = (JSONObject) classGuideList
                    .get(i);
                String className =  currentClassGuideItem.getString("ClassName");
                String classId = currentClassGuideItem.getString("ClassId");
                ProductClassListGuideView lv;
                if (i == startLen) {
                    lv =  ProductClassListGuideView
                        .create(ContactsClassSelectActivity.this,className,classId, 0);
                } else if (i == classGuideList.size() - 1)
                    lv =  ProductClassListGuideView
                        .create(ContactsClassSelectActivity.this,className,classId, 2);
                else
                    lv =  ProductClassListGuideView
                        .create(ContactsClassSelectActivity.this,className,classId, 1);
                // The absolute list index is captured, not the position on screen, so trimming
                // stays correct when startLen is above zero.
                final int curClassGuidelevel = i;
                final String guideClassId = classId;
                lv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // drop the guide entries after the clicked one
                        while (classGuideList.size() > curClassGuidelevel + 1) {
                            classGuideList.remove(classGuideList.size() - 1);
                        }
                        refreshGuide();
                        // The trimmed guide is redrawn first, then the clicked entry's children
                        // are loaded from page one.
                        currentClassId = guideClassId;
                        currentPageIndex = 0;
                        loadNextPage();
                    }
                });
                guideLayout.addView(lv);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The load_more button is shown only while the last page came back full.
     */
    private void updateLoadMoreButton() {
        if(this.hasMore){
        	findViewById(R.id.load_more).setVisibility(View.VISIBLE);
        }else{
        	findViewById(R.id.load_more).setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onClick(View v) {
    	if(v.getId() == R.id.load_more){
    		this.loadNextPage();
    	}
    }

    /**
     * True hides the class list and shows the no-data image and last_line; false reverses all
     * three.
     */
    public void showEmptyState(boolean isShow) {
        if (isShow) {
            this.findViewById(R.id.class_list).setVisibility(View.GONE);
        	if (3 == actionType
                    || 4 == actionType ) 
        		this.noDataImage.setImageResource(R.drawable.no_data_img);
        	else 
        	    this.noDataImage.setImageResource(R.drawable.no_data_img);
        	
        	noDataImage.setVisibility(View.VISIBLE);
        	this.findViewById(R.id.last_line).setVisibility(View.VISIBLE); 
        } else {
        	this.findViewById(R.id.class_list).setVisibility(View.VISIBLE);
        	noDataImage.setVisibility(View.GONE);
        	this.findViewById(R.id.last_line).setVisibility(View.GONE);
        }
    }
    
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
		// Back first closes an open row action bar, then steps up one level in the guide, and only
		// at the root falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{ 
		    if (quickMode)
		    {
		        if (quickView != null)
		        {
		            quickView.findViewById(R.id.quick_btn).setVisibility(View.GONE);
		        }
		        quickMode = false;
		        return true;
		    }
		    else
		    {
	            // Popping the last guide entry makes the new last entry the parent to reload; if
	            // its ClassId can't be read, pId stays empty and the root level is loaded.
	            if (classGuideList.size() > 1) {
	                classGuideList.remove(classGuideList.size() - 1);
	                String pId = "";
	                try {
	                    pId = ((JSONObject) classGuideList
	                            .get(classGuideList.size() - 1))
	                            .getString("ClassId");
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	
	                refreshGuide();
	                currentClassId = pId;
	                currentPageIndex = 0;
	                loadNextPage();
	                return true;
	            } else {
	            	return super.onKeyDown(keyCode, event);
	            }
		    }
        } 
        else 
        {
            return super.onKeyDown(keyCode, event);
        } 
	    
	} 
	    
    /**
     * Set from each query response: true when the page held 50 rows, the page size used by
     * loadNextPage.
     */
    public boolean hasMore = false;
    public int currentPageIndex = 0;
    /**
     * Guards against sending a second query while one is outstanding; handle clears it when a
     * query response arrives.
     */
    public boolean isLoading = false;
    
    /**
     * The row whose quick_btn bar is currently shown, so opening another row's bar can hide the
     * previous one.
     */
    View quickView = null;
    boolean quickMode = false;
    /**
     * Increments the page before sending, so callers that reset currentPageIndex to 0 get page 1,
     * and page 1 first clears the rows already drawn. Rows of later pages are appended by handle.
     */
    public void loadNextPage() {
        if (isLoading) return;
        isLoading = true;
        currentPageIndex += 1;

        try {
            if(currentPageIndex == 1)
                this.rootLayout.removeAllViews();

            if(111 == actionType
            		|| 3 == actionType)
            	customerClassService.queryClassList(currentClassId, currentPageIndex, 50);
            else if(222 == actionType
            		|| 4 == actionType)
            	supplierClassService.queryClassList(currentClassId, currentPageIndex, 50);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
	public void handle(Object data, MessageType messageType) {
        try {
            if(data instanceof ServerResponse)
            {
	            ServerResponse response = (ServerResponse)data;

                boolean success = response.getData().getBoolean(
                        ServerResponse.KEY_SUCCESS);

	            if (success) {
                    if (ClientPayableService.ACT_QUERY_CLASS.equals(response.getAction())
                            || SupplierService.ACT_QUERY_CLASS.equals(response.getAction())) {
                    	JSONArray dataArr = response.getData()
                                .getJSONArray("Data");

                        if(dataArr != null && dataArr.length() > 0){
                        	showEmptyState(false);
                    	
	                        // A short page ends paging; a full page of 50 keeps the button, and if
	                        // the next page is empty the else branch below hides it without
	                        // showing the empty state.
	                        if(dataArr.length() < 50){
	                        	this.hasMore = false;
	                        }
	                        else
	                        	this.hasMore = true;
                        
	                        updateLoadMoreButton();
	
	                        // The extra all-categories row is added only in pure selection mode,
	                        // on the first page, at the root level; choosing it returns an empty
	                        // ClassId.
	                        if (3 != actionType
                                  && 4 != actionType
	                              && currentPageIndex == 1
	                              && classGuideList.size() == 1) {
	                        	View contentListItem = contentListBaseItem("全部",false);
	    	                    contentListItem.findViewById(R.id.select_icon).setOnClickListener(new View.OnClickListener() {
		    						@Override
		    						public void onClick(View v) {

                                        try {
                                            Intent resultIntent = new Intent();

                                            resultIntent.putExtra("ClassId", "");
                                            resultIntent.putExtra("ClassName", "全部");

                                            ContactsClassSelectActivity.this
                                                    .setResult(RESULT_OK, resultIntent);
                                            ContactsClassSelectActivity.this.finish();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

		    						}
		    					});
                                ImageView selectIcon = (ImageView)contentListItem.findViewById(R.id.select_icon);

                                // With no preselected class, the all-categories row is marked as
                                // selected.
                                if (StringUtils.isEmpty(selctedClassId)) {
                                    selectIcon.setImageResource(R.drawable.checked_s);
                                }

	                        	this.rootLayout.addView(contentListItem);
	                        }
	                        for (int i = 0; i < dataArr.length(); i++) {
		                        JSONObject dataItem = dataArr.getJSONObject(i);
		                        final String className = dataItem.getString("ClassName");
		                        final String curClassId = dataItem.getString("ClassId");
                                // Read as a string and compared with "0" below to decide whether
                                // the row offers rename and delete.
                                final String isSys = dataItem.getString("IsSys");
                                boolean hasChild = false;
		                        if(dataItem.getInt("ChildCount") > 0){
		                        	hasChild = true;
		                        }
		                        
		                        final View contentListItem = contentListBaseItem(className,hasChild);
		                        
		                        final boolean curChild = hasChild;
		                        final JSONObject curDataItem = dataItem; 
	                        
		                        contentListItem.setOnClickListener(new View.OnClickListener() {
		                            @Override
		                            public void onClick(View v) {
		                            	// A row with children drills down: it is pushed onto the
		                            	// guide and its children loaded from page one; a leaf row
		                            	// returns its id and name and closes.
		                            	if(curChild){
			                                try {
			                                    classGuideList.add(curDataItem);

                                                currentClassId = curClassId;
			                                    currentPageIndex = 0;
			                                    refreshGuide();
			                                    loadNextPage();
				
			                                } catch (Exception e) {
			                                    e.printStackTrace();
			                                }
		                            	}
		                            	else{
		                            	    try {
		                                        Intent resultIntent = new Intent();

		                                        resultIntent.putExtra("ClassId", curClassId);
		                                        resultIntent.putExtra("ClassName", className);

		                                        setResult(RESULT_OK, resultIntent);
		                                        finish();
		                                    } catch (Exception e) {
		                                        e.printStackTrace();
		                                    }
		                            	}
		                            }
		                            
		                        });
                                if (3 == actionType
                                        || 4 == actionType ) {
                                	contentListItem.setOnLongClickListener(new View.OnLongClickListener() {
										@Override
										public boolean onLongClick(View arg0) {
											// only user-defined classes can be renamed or deleted
											if("0".equals(isSys)){
		                                        if (quickView != null)
		                                        {
		                                            quickView.findViewById(R.id.quick_btn).setVisibility(View.GONE);
		                                        }
		                                        quickView = contentListItem;
		                                        contentListItem.findViewById(R.id.quick_btn).setVisibility(View.VISIBLE);
		                                        quickMode = true;
											}
		                                    // The long click is consumed even for system classes,
		                                    // so no further click handling runs after it.
		                                    return true;
										}
									});
                                	
                                	contentListItem.findViewById(R.id.rename).setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											showEditDialog(curClassId, className);
										}
									});
                                	contentListItem.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											confirmDeleteClass(curClassId);
										}
									});
                                }

                                final ImageView v_status = (ImageView)contentListItem.findViewById(R.id.select_icon);
                                // The select icon returns this class even when it has children,
                                // unlike a click on the row itself.
                                contentListItem.findViewById(R.id.select_icon).setOnClickListener(new View.OnClickListener() {
		    						@Override
		    						public void onClick(View v) {
                                        try {
                                            Intent resultIntent = new Intent();

                                            resultIntent.putExtra("ClassId", curClassId);
                                            resultIntent.putExtra("ClassName", className);

                                            setResult(RESULT_OK, resultIntent);
                                            finish();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

		    						}
		    					});
		                        // The last row of each page hides its bottom divider, and the
		                        // first row of a later page shows a top divider, so pages join
		                        // with one line.
		                        if (i == dataArr.length()-1)
		                            contentListItem.findViewById(R.id.bottom_line).setVisibility(View.GONE);
		                        
		                        if (currentPageIndex != 1 && i == 0)
		                        	contentListItem.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
                        
		                        if (curClassId.equals(selctedClassId)) {

		                            v_status.setImageResource(R.drawable.checked_s);
		                        }
	
	                        	this.rootLayout.addView(contentListItem);
	                        }
                        }
                        else{
                        	this.hasMore = false;
	                        updateLoadMoreButton();
	                        
	                        if(currentPageIndex == 1)
	                        	showEmptyState(true);
                        }
                        
                        // Cleared only after the rows are drawn, so a load_more tap during drawing
                        // is ignored.
                        isLoading = false;
                    } else if (ClientPayableService.ACT_SAVE_CLASS.equals(response.getAction())
                    		|| SupplierService.ACT_SAVE_CLASS.equals(response.getAction())) {
                    	Toast.makeText(baseContext, response.getData()
                                .getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG).show();
                    	// After a successful save the dialog closes, any row action bar state is
                    	// dropped and the current level is reloaded from page one.
                    	classAddDialog.dismiss();
                        quickMode = false;
                        currentPageIndex = 0;
                        loadNextPage();
                    } else if (ClientPayableService.ACT_DELETE_CLASS.equals(response.getAction())
                            || SupplierService.ACT_DELETE_CLASS.equals(response.getAction())) {
                    	Toast.makeText(baseContext, response.getData()
                                .getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG).show();
                        quickMode = false;
                        currentPageIndex = 0;
                        loadNextPage();
                    }
                } else {
	                	// 错误信息提示
                	if (ClientPayableService.ACT_QUERY_CLASS.equals(response.getAction())
                    		|| SupplierService.ACT_QUERY_CLASS.equals(response.getAction())) {
                    	isLoading = false;
                	}
                	
		            String msgObj = response.getData().getString(ServerResponse.KEY_MESSAGE);
	                sendMessageToActivity(msgObj,MessageType.SHOW_DIALOG);
	            }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read by initView from the intent and checked throughout to pick the service and enable
     * editing.
     */
    int actionType = 111;
    private String title = "选择分类";

    /**
     * Inflates one list row with the given name, hiding the child arrow when the class has no
     * children.
     */
    private View contentListBaseItem(String name,boolean hasChild) {
        LayoutInflater inflater = getLayoutInflater();
        View listViewItem = inflater.inflate(R.layout.contacts_class_select_list_item, null);
        TextView txtName = (TextView) listViewItem.findViewById(R.id.txtName);
        txtName.setText(name);
        
        if (!hasChild){
        	listViewItem.findViewById(R.id.has_child_icon).setVisibility(View.GONE);
        }
        return listViewItem;
    }
    

	/**
	 * The OK button of a confirm dialog runs doConfirm, any other button doCancel.
	 */
	abstract static class ConfirmListener implements DialogInterface.OnClickListener {
		public abstract void doConfirm();

		public abstract void doCancel();

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_NEGATIVE)
				doCancel();
			else
				doConfirm();
		}
	}
}
