/*
 * A form row with a label, an auto-complete text field and a picker button, used to pick a
 * customer or a supplier either by typing a name from a JSON list or through a selection screen.
 * setDataArray hands the rows (keyed ClientId and ClientName) to the adapter, and
 * SpinnerTextWatcher keeps selectedId and selectedText in step with what is typed. The button
 * starts the selection activity with request code 10 or 11 according to viewType, so the hosting
 * Activity must handle that result and pass the choice back through setSelected or setClient.
 * Editable and read-only states swap the select panel for a plain text panel.
 */
package com.obbedor.app.core.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.adapter.JsonArrayAdapter;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.wise.seller.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormCanEditSaleSpinner extends RelativeLayout  implements View.OnClickListener{
	TextView labelView = null;
	ImageView mustInputView = null;
	JSONArray dataArray = null;
	AutoCompleteTextView valueView = null;
	private RelativeLayout selectLayout = null;
	private RelativeLayout textLayout = null;
	private TextView runTextView = null;
    LinearLayout buttonLayout = null;
	private Context context;
	private Activity activity  = null;
	private String selectedId = "";
	private String selectedText = "";
	private LinearLayout lineLayout = null;
	private String viewType = "0";// 2 为客户搜索框 3 供应商搜索框
	private String branchId = "";
	
	private String warehouseId = "";
	/**
	 * When set, the button refuses to open a picker while warehouseId is empty and shows tip
	 * instead.
	 */
	private boolean showTip = false;
	private String tip = "";
	private boolean selectContact = false;
	private boolean showAdd = true;
	JsonArrayAdapter adapter=null;

	/**
	 * Inflates no layout and sets no activity, so the child view fields and activity stay null.
	 */
	public FormCanEditSaleSpinner(Context context) {
		super(context);
		
		this.context = context;
	}
	
	public FormCanEditSaleSpinner(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		this.context = context;
		// The context must be an Activity, because the picker is launched through it with
		// startActivityForResult; any other context makes this cast throw ClassCastException.
		this.activity = (Activity) context;
		LayoutInflater.from(context).inflate(R.layout.form_can_edit_spinner, this, true);
		labelView = (TextView)findViewById(R.id.txtLabel);
		mustInputView = (ImageView)findViewById(R.id.mustInput);
		valueView = (AutoCompleteTextView)findViewById(R.id.txtValue);
		selectLayout = (RelativeLayout)findViewById(R.id.select);
		textLayout = (RelativeLayout)findViewById(R.id.txt);
        runTextView = (TextView)findViewById(R.id.runtxtValue);
		context.obtainStyledAttributes(attrs, R.styleable.Form).recycle();
				
		boolean mustInput = AttrReader.getBoolean(attrs,"mustinput", false);
		if(!mustInput)
			mustInputView.setVisibility(View.GONE);
		else
			mustInputView.setVisibility(View.VISIBLE);
		
		// Typed text is capped at the maxLength attribute, or 20 characters when it is absent.
		int maxLent = AttrReader.getInt(attrs,"maxLength",20);
		valueView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLent) });
		lineLayout =  (LinearLayout)findViewById(R.id.line);
		showAdd =  AttrReader.getBoolean(attrs,"showAdd", true);
		
		boolean showLine = AttrReader.getBoolean(attrs,"showline", true);
		if(showLine == true)
			lineLayout.setVisibility(View.VISIBLE);
		else
			lineLayout.setVisibility(View.GONE);
		
		String label = AttrReader.getString(attrs,"label");
		if (StringUtils.isNotEmpty(label))
			labelView.setText(label);
		else
			findViewById(R.id.llLabel).setVisibility(View.GONE);
		
		String hit = AttrReader.getString(attrs,"hint");
		if (StringUtils.isNotEmpty(hit))
			valueView.setHint(hit);		
				
		buttonLayout =(LinearLayout)findViewById(R.id.btn);		
		buttonLayout.setOnClickListener(this);	
		
		valueView.addTextChangedListener(new SpinnerTextWatcher(this));
		// viewType is null when the attribute is missing, and that matches neither picker case in
		// onClick.
		viewType = AttrReader.getString(attrs, "viewType");
	}
	
	/**
	 * The id and text are stored before setText, so the watcher sees text equal to selectedText
	 * and keeps the id instead of clearing it.
	 */
	public void setSelected(String selectedId,String selectedText){
		this.selectedId = selectedId;
		this.selectedText = selectedText;
		valueView.setText(selectedText);
	}
	
	public void setLineVisible(boolean isVisible) {
		if(isVisible == true)
    		lineLayout.setVisibility(View.VISIBLE);
    	else
    		lineLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Read-only mode copies the current typed text into runTextView. In editable mode isMust false
	 * leaves the marker as it was.
	 */
	public void setEditState(boolean isEnable,boolean isMust){
		if(isEnable){
			if(isMust)
				mustInputView.setVisibility(View.VISIBLE);
			valueView.setVisibility(View.VISIBLE);
			runTextView.setVisibility(View.GONE);
			selectLayout.setVisibility(View.VISIBLE);
			textLayout.setVisibility(View.GONE);
		}else{
			mustInputView.setVisibility(View.INVISIBLE);
			findViewById(R.id.select).setVisibility(View.GONE);
			findViewById(R.id.txt).setVisibility(View.VISIBLE);
			runTextView.setText(valueView.getText().toString());
		}
	}

    @Override
    public void clearFocus(){
        this.valueView.clearFocus();
    }
	
	/**
	 * Empty whenever the typed text matches no client name in dataArray.
	 */
	public String getSelectedId() {
		return selectedId;
	}
	
	public String getSelectedText(){
		if(dataArray!=null && dataArray.length()>0){
		}
		
		return "";
	}
	
	public String getText(){
    	return this.valueView.getText().toString().trim();
    }
	
	public AutoCompleteTextView getValueView() {
		return valueView;
	}
	
	@Override
  	public void onClick(View view) {
    	switch (view.getId()) {
    	 case R.id.btn:
    		 if(showTip && StringUtils.isEmpty(warehouseId)){
    			 ToastUtil.showToast(BaseActivity.baseContext, tip,Toast.LENGTH_LONG);
    			 return ;
    		 }
    		 if("2".equals(viewType)){
    			 Intent intent = new Intent();
    			 intent.putExtra("Id", selectedId);
    			 intent.putExtra("Name", selectedText);
    			 //选择客户
    			 intent.putExtra("ActionType", true);
    			 intent.putExtra("ShowAdd", showAdd);
    			 intent.putExtra("ShowRelate", true);
    			 intent.putExtra("Title", "选择客户");
    			 intent.putExtra("BranchId", branchId);
    			 if(selectContact)
    				 intent.putExtra("IsSelectContact", true);
    				    			  
    			 intent.setAction(IntentActions.SELECT_CUSTOMER_OR_SUPPLIER);
                 activity.startActivityForResult(intent, 10);
    		 }
    		 else if("3".equals(viewType)){
    			 Intent intent = new Intent();
    			 intent.putExtra("Id", selectedId);
    			 intent.putExtra("Name", selectedText);
    			 //选择供应商
    			 intent.putExtra("Title", "选择供应商");
    			 intent.putExtra("ShowAdd", showAdd);
    			 intent.putExtra("ShowRelate", true);    			   			 
    			 intent.putExtra("BranchId", branchId);
    			 if(selectContact)
    				 intent.putExtra("IsSelectContact", true);
    			 intent.putExtra("ActionType", false);
    			 intent.setAction(IntentActions.SELECT_CUSTOMER_OR_SUPPLIER);
                 activity.startActivityForResult(intent, 11);
    		 }
    		
             break;
    	}
    }
	
	public void setBranchId(String branchId){
		this.branchId = branchId;
	}
	
	public void setBtnEnabled(boolean enabled) {
		buttonLayout.setEnabled(enabled);
	}
	
	public void setCanEdit(boolean enabled){
		valueView.setEnabled(enabled);
	}
	
	/**
	 * The watcher reads this array too, so from now on typed names are matched against the new
	 * rows.
	 */
	public void setDataArray(JSONArray jsonArray) {
		dataArray = jsonArray;
		adapter = new JsonArrayAdapter(jsonArray,
				context.getApplicationContext(),activity);
		valueView.setAdapter(adapter);
    }
	
	/**
	 * Covers only the text field and the button, without calling super, so this layout's own
	 * enabled flag stays unchanged. Disabling hides the required marker, and enabling does not
	 * bring it back.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		valueView.setEnabled(enabled);
		buttonLayout.setEnabled(enabled);
		if(enabled == false)
			mustInputView.setVisibility(View.GONE);
	}

	public void setIsSelectContact(boolean isSelectContact){
		this.selectContact = isSelectContact;
	}
	
	public void setLabel(String label) {
		labelView.setText(label);
	}

	public void setLabelColor(int color) {
		labelView.setTextColor(color);
	}
	
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener){
		valueView.setOnItemSelectedListener(listener);
	}

	/**
	 * Read-only display in the text panel. The placeholder hint is set only when runTextView is
	 * disabled and the value is empty; null or "null" counts as empty.
	 */
	public void setRunText(String value)
	{
		mustInputView.setVisibility(View.GONE);
		selectLayout.setVisibility(View.GONE);
		textLayout.setVisibility(View.VISIBLE);
		runTextView.setTextColor(getResources().getColor(R.color.text_color_two));
		if(value==null || "null".equals(value.toString()))
			value = "";
		if(!runTextView.isEnabled() && value.equals("")){
            runTextView.setHint("无");
        }
		runTextView.setText(value);
	}
	
	/**
	 * Looks value up as a ClientId and shows that row's ClientName. Setting the text triggers the
	 * watcher, which stores the matching id. Does nothing when no row matches, and throws
	 * JSONException if a row checked before the match lacks either key.
	 */
	public void setSelectValue(String value) throws JSONException{
		if(dataArray!=null && dataArray.length()>0){
			for (int i = 0; i < dataArray.length(); i++) {
		    	JSONObject jsonObject = dataArray.getJSONObject(i);
		    	String dataName = jsonObject.getString("ClientName");
		        
		        if(value.equals(jsonObject.getString("ClientId"))){
		        	valueView.setText(dataName);
		        	return ;
		        }
			}
		}
	}
	
	public void setShowTip(boolean isShowTip){
		this.showTip = isShowTip;
	}
	
	/**
	 * Switches to the edit panel and always shows the marker; the watcher then works out
	 * selectedId again from the new text.
	 */
	public void setText(String value) {
		this.selectLayout.setVisibility(View.VISIBLE);
		this.textLayout.setVisibility(View.GONE);
		mustInputView.setVisibility(View.VISIBLE);
		this.valueView.setText(value);
	}
     
	public void setTextHint(String hit){
		valueView.setHint(hit);
	}
	
	public void setTip(String tip){
		this.tip = tip;
	}
	
	public void setViewType(String viewTpe){
		this.viewType = viewTpe;
	}
	
	public void setWarehouseId(String warehouseId){
		this.warehouseId = warehouseId;
	}

	/**
	 * Typing a client name of the list selects its ClientId; any other typed text no longer names
	 * the picked client, so the id is dropped.
	 */
	static class SpinnerTextWatcher implements TextWatcher {
		FormCanEditSaleSpinner view;

		SpinnerTextWatcher(FormCanEditSaleSpinner view) {
			this.view = view;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Trimmed text equal to the current selection keeps the id, which is what lets
			// setSelected set the text without losing it.
			String text = s.toString().trim();
			if (text.equals(view.selectedText))
				return;
			if (view.dataArray != null) {
				// The first row with an exactly matching name wins, so duplicate names resolve to
				// the earliest ClientId.
				for (int i = 0; i < view.dataArray.length(); i++) {
					JSONObject row = view.dataArray.optJSONObject(i);
					if (row != null && text.equals(row.optString("ClientName"))) {
						view.selectedId = row.optString("ClientId");
						view.selectedText = text;
						return;
					}
				}
			}
			view.selectedId = "";
			view.selectedText = "";
		}
	}

	/** setSelected under the name the sale screen uses: the client picked. */
	public void setClient(String clientId, String clientName) {
		setSelected(clientId, clientName);
	}

	/** Shows or hides the picker button beside the client name. */
	public void setBtnVisible(boolean visible) {
		buttonLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** setEditState under the name the sale screen uses. */
	public void setInputEditable(boolean isEnable, boolean isMust) {
		setEditState(isEnable, isMust);
	}
}
