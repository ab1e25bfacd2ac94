/*
 * A form row that shows a label and a value and, from custom XML attributes read in its
 * constructor, takes one of three behaviours chosen by widgetType. With "2" it is an on/off switch
 * whose state lives in _stateValue. With "1" a click on the row opens a date picker. Any other
 * value gives a plain display that callers fill through setSelectedValue or setText. valueView
 * holds the editable value and runTextView a read-only copy, and setEditableState and setDisable
 * swap between them; date dialogs write their result back into valueView through the listener
 * classes, and getText and getSelectValue read it.
 */
package com.obbedor.app.core.views;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.wise.seller.R;

import java.util.Calendar;

public class DropDownView extends RelativeLayout implements View.OnClickListener{
    TextView labelView = null;
	TextView valueView = null;
	ImageView mustInputView = null;
    TextView runTextView = null;
	private AttributeSet attributes;
	private Context context;
    private LinearLayout arrowLayout = null;
    private DatePickerDialog datePickerDialog = null;
    private int pickerMode = 1;//2：月份  其他：年月日

    private ImageView stateImageView = null;
    /**
     * Switch state for widgetType "2": "0" shows the off image and any other string the on image;
     * onClick toggles it between "0" and "1", and getSelectValue returns it in place of
     * _selectedId.
     */
    private String _stateValue = "0";
    private String _selectedId = "";
    private String _selectedText = "";
    private String _widgetType = "";
    LinearLayout lineLayout = null;

    /**
     * Earliest selectable date in epoch milliseconds, set by setMinDate; -1 means no lower bound,
     * and only showDatePicker applies it.
     */
    private long minDate = -1;
    
    private boolean verifyWarehousePerm = false;

    /**
     * Cleared by setEditableState(false, ...); a row click opens a date dialog only while this is
     * true, and setDisable does not change it.
     */
    private boolean _enabled = true;

    /**
     * Chooses which pair of words a read-only switch row shows in setEditableState.
     */
    private boolean _forAccount = false;
    /**
     * Mode read by setChildDisplay: "month" and "year" enable only some picker fields, and any
     * other value enables all three; set by setShowType or setFlag.
     */
    String showType;

    /**
     * Inflates no layout and reads no attributes, so every child view field stays null.
     */
    public DropDownView(Context context) {
		super(context);
		
		this.context = context;
	}
	
	public DropDownView(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		this.context = context;
		this.attributes = attrs;
		
		// Attaching form_dropdown's children directly to this view is what lets the findViewById
		// calls below find them.
		LayoutInflater.from(context).inflate(R.layout.form_dropdown, this, true);

		labelView = (TextView)findViewById(R.id.txtLabel);
		valueView = (TextView)findViewById(R.id.txtValue);
		mustInputView = (ImageView)findViewById(R.id.mustInput);
        runTextView = (TextView)findViewById(R.id.runtxtValue);
        stateImageView = (ImageView)findViewById(R.id.state_img);
        arrowLayout = (LinearLayout)findViewById(R.id.arrow_ll);
		// The typed array is recycled at once; attribute values are read through AttrReader below
		// instead.
		context.obtainStyledAttributes(attrs, R.styleable.Form).recycle();
				
		boolean mustInput = AttrReader.getBoolean(attrs,"mustinput", false);
		// INVISIBLE rather than GONE keeps the marker's space in the row.
		if(!mustInput)
			mustInputView.setVisibility(View.INVISIBLE);
		else
			mustInputView.setVisibility(View.VISIBLE);
        lineLayout =  (LinearLayout)findViewById(R.id.line);
        boolean showLine = AttrReader.getBoolean(attrs, "showline", true);

        if(showLine == false){
            lineLayout.setVisibility(View.GONE);
        }else{
            lineLayout.setVisibility(View.VISIBLE);
        }
        _widgetType = AttrReader.getString(attrs, "widgetType");
        // A missing widgetType falls back to "0", the plain display row.
        if(StringUtils.isEmpty(_widgetType))
            _widgetType = "0";
        verifyWarehousePerm = AttrReader.getBoolean(attrs,"VerifyWarehousePerm", false);
        String label = AttrReader.getString(attrs, "label");
		labelView.setText(label);
		valueView.setHint("请选择" + label);
        // The switch image is wired to this view's onClick for every row type;
        // setStateClickListener can replace that handler later.
        stateImageView.setOnClickListener(this);
        // Switch row: the arrow is hidden, the initial state comes from the integer attribute
        // value (default 0, which is off), and the state panel replaces the text panel.
        if("2".equals(_widgetType)){
            arrowLayout.setVisibility(GONE);
            _stateValue = AttrReader.getInt(attrs, "value", 0) + "";
            if("0".equals(_stateValue)){
                stateImageView.setImageResource(R.drawable.unable);
            }else
                stateImageView.setImageResource(R.drawable.able);
            findViewById(R.id.ll_state).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_txt).setVisibility(View.GONE);
        }
        // Only date rows make the whole row clickable; onClick still checks widgetType and
        // _enabled before opening a dialog.
        if("1".equals(_widgetType))
            findViewById(R.id.ll_main).setOnClickListener(this);
	}
    /**
     * Depth-first search of the view tree, recursing into nested groups, for the first DatePicker;
     * returns null when group is null or holds none.
     */
    private DatePicker findDatePicker(ViewGroup group) {
        if(group != null) {
            for(int i = 0, j = group.getChildCount(); i < j; ++i) {
                View child = group.getChildAt(i);
                if(child instanceof DatePicker) {
                    return (DatePicker)child;
                } else if(child instanceof ViewGroup) {
                    DatePicker result = findDatePicker((ViewGroup)child);
                    if(result != null)
                        return result;
                }
            }
        }
        return null;
    }
    /**
     * Walks two levels into the picker's internal layout and enables its first three children by
     * position; this needs the picker's inner hierarchy to have at least that shape, and
     * setChildDisplay decides which position means which field.
     */
    private void setPickerEnabled(DatePicker datePicker,boolean year,boolean month,boolean day){
        ((ViewGroup)(((ViewGroup) datePicker.getChildAt(0)).getChildAt(0))).getChildAt(0).setEnabled(year);//year
        ((ViewGroup)(((ViewGroup) datePicker.getChildAt(0)).getChildAt(0))).getChildAt(1).setEnabled(month);//month
        ((ViewGroup)(((ViewGroup) datePicker.getChildAt(0)).getChildAt(0))).getChildAt(2).setEnabled(day);//day
    }
    @SuppressWarnings("ResourceType")
    private void setShowType(DatePicker datePicker){
        if(2==pickerMode) {
            showType = "month";
            ((ViewGroup) (((ViewGroup) datePicker.getChildAt(0)).getChildAt(0))).getChildAt(2).setVisibility(View.GONE);//day

        }
    }
    @SuppressWarnings("ResourceType")
	@SuppressLint("NewApi")
	public void showDatePicker(){
        // The current value is read as year, month and day separated by "-", with month and day
        // optional. For example, a month part of 07 and a day part of 15 open the dialog at month
        // index 6 and day 15, and a year-only value opens on January 1.
        String value = valueView.getText().toString();
        if(value!=null && !"".equals(value.toString())){
        	String[] valueArr = value.toString().split("-");
            int year = 1;
            int month = 0;
            int day = 1;
            year = Integer.parseInt(valueArr[0]);
            if(valueArr.length>=2){
                // DatePickerDialog months are zero-based, so the stored month is shifted down by
                // one.
                month = Integer.parseInt(valueArr[1]) -1;
            }
            if(valueArr.length>=3){
                day = Integer.parseInt(valueArr[2]);
            }
            // The dialog is kept in the field because setChildDisplay reads it from there.
            datePickerDialog = new DatePickerDialog(getContext(), dateSetListener,year ,month ,day);
        }else{
            //获取实际日期
            Calendar c = Calendar.getInstance();
            datePickerDialog = new DatePickerDialog(getContext(), dateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        }
        DatePickerDialog datePickerDialog = this.datePickerDialog;
		datePickerDialog.show();
        //隐藏键盘
        datePickerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    // The picker is looked up in the shown dialog's decor view. DatePicker.setMinDate needs
	    // API 11, so older platforms get no lower bound.
	    DatePicker datePicker = findDatePicker((ViewGroup)datePickerDialog.getWindow().getDecorView());
        if(ToastUtil.getSdkVersion() >= 11 ){
            if(this.minDate != -1){
                datePicker.setMinDate(this.minDate);
            }
        }
        // setShowType may first set showType to "month"; otherwise setChildDisplay uses the value
        // from setFlag or from an earlier call.
        setShowType(datePicker);
	    setChildDisplay(showType);
	}

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerListener(this);

    private class DatePickerListener implements DatePickerDialog.OnDateSetListener {
        private DropDownView view;
        public DatePickerListener(DropDownView dropDownView) {
            view = dropDownView;

        }

        @SuppressWarnings("ResourceType")
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month,
                              int day) {
                // Months go back to one-based and are zero-padded to two digits, as days are. For
                // example, month index 2 and day 5 become "03" and "05".
                month = month + 1;

                String m = month + "";
                String d = day + "";
                if (month < 10) {
                    m = "0" + month;
                }
                if (day < 10) {
                    d = "0" + day;
                }
                // Outside month mode this writes year-MM-dd into valueView only; runTextView is
                // not updated here.
                valueView.setText(year + "-" + (pickerMode != 2?(m + "-"):(""))+(pickerMode != 2?(d):(""))+(pickerMode == 2?(" 01:01:01"):("")));
            }
    }

    /**
     * Replaces the switch image's click handler, so the toggle in onClick no longer runs for it.
     * The caller's listener runs first, and the arrow is then shown if the value text is not
     * empty.
     */
    public void setStateClickListener(OnClickListener ok) {

        View okView = findViewById(R.id.state_img);
        okView.setOnClickListener(new StateClickListener(this,ok));
    }
    private class StateClickListener implements View.OnClickListener {
        OnClickListener okLisener;
        private DropDownView view;
        public StateClickListener(DropDownView dropDownView,OnClickListener ok) {
            view = dropDownView;
            okLisener = ok;
        }
        public void onClick(View v) {
            okLisener.onClick(v);
            if(!StringUtils.isEmpty(view.getText())){
                view.setArrawVisible(true);
            }
        }
    }
    /**
     * The text goes through setText, which clears both stored fields when the text is empty or
     * null. So setSelectedValue with an empty text ends with an empty id.
     */
    public void setSelectedValue(String selectedId,String selectedText){
    	this._selectedId = selectedId;
    	this._selectedText = selectedText;
    	setText(selectedText);
    }

    /** setSelectedValue, setEditableState and setTextValue under the names the sale screen uses. */
    public void setValueAndText(String selectedId, String selectedText) {
        setSelectedValue(selectedId, selectedText);
    }

    public void setViewState(boolean editable, boolean isMustInput) {
        setEditableState(editable, isMustInput);
    }

    public void setDisplayText(String value, boolean showArrow) {
        setTextValue(value, showArrow);
    }
    /**
     * Switches to the editable view and fills it with value, and fills the read-only view with a
     * formatForDisplay copy; null or the literal "null" becomes empty. Unlike setText, it leaves
     * the stored id, the stored text and the switch state untouched.
     */
    public void setTextValue(String value,boolean showArrow) {
    	
    	if(showArrow){
    		arrowLayout.setVisibility(VISIBLE);
    	}
    	else{
    		arrowLayout.setVisibility(GONE);
    	}
        valueView.setVisibility(VISIBLE);
        runTextView.setVisibility(GONE);
        if(value==null || "null".equals(value.toString()))
        	value = "";
		valueView.setText(value);
        runTextView.setText( StringUtils.formatForDisplay(value.toString()));
	}
    /**
     * In editable mode isMustInput false leaves the marker as it was. Read-only mode shows
     * runTextView, and for switch rows it replaces the image with a word chosen by _stateValue and
     * _forAccount.
     */
    public void setEditableState(boolean editable,boolean isMustInput){
        _enabled = editable;
        if(editable){
            if(isMustInput)
                mustInputView.setVisibility(View.VISIBLE);
            valueView.setVisibility(VISIBLE);
            runTextView.setVisibility(GONE);
        }else{
            mustInputView.setVisibility(View.INVISIBLE);
            valueView.setVisibility(GONE);
            runTextView.setVisibility(VISIBLE);
            if("2".equals(_widgetType)){
                findViewById(R.id.ll_txt).setVisibility(View.VISIBLE);
                stateImageView.setVisibility(GONE);
                if("0".equals(_stateValue)){
                    runTextView.setText(_forAccount?"否":"未启用");
                }else
                    runTextView.setText(_forAccount?"是":"已启用");
            }
        }
    }

    /*****************日期****************/
    private boolean isShowHMS = false;
    /**
     * Date path for API 11 and above. The value is read as year-month-day with an optional time
     * after a space; a missing month falls back to January and a missing day to 1. Time parts are
     * passed to the dialog only when isShowHMS is set.
     */
    public void showDateTimePicker() {
        String value = valueView.getText().toString();

        CustomDatePickerDialog datePickerDialog;
        if (value == null || "".equals(value)) {
            Calendar c = Calendar.getInstance();
            datePickerDialog = new CustomDatePickerDialog(context, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            if(isShowHMS){
                datePickerDialog.setTime(c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
            }
        } else{
            String[] valueArr = value.split("-");
            int year = 1;
            int month = 0;
            int day = 1;
            year = Integer.parseInt(valueArr[0]);
            if(valueArr.length>=2)
                month = Integer.parseInt(valueArr[1]) -1;
            String ymd = "1";
            if(valueArr.length>=3)
                ymd = valueArr[2];
            // The day part may carry the time after a space: "15 08:30" gives day 15, hour 8 and
            // minute 30, and the current second fills the missing seconds.
            String [] valueArr2 = ymd.split(" ");
            day = Integer.parseInt(valueArr2[0]);
            Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int second = c.get(Calendar.SECOND);
            if(valueArr2.length>=2){
                String hms = valueArr2[1];
                String[] valueArr3 = hms.split(":");
                if(valueArr3.length>=1)
                    hour = Integer.parseInt(valueArr3[0]);
                if(valueArr3.length>=2)
                    minute = Integer.parseInt(valueArr3[1]);
                if(valueArr3.length>=3)
                    second = Integer.parseInt(valueArr3[2]);
            }
            datePickerDialog = new CustomDatePickerDialog(context, year,month,day);
            if(isShowHMS){
                datePickerDialog.setTime(hour,minute,second);
            }
        }
        // The picked text arrives through CustomDateListener, which writes it into valueView as it
        // is.
        datePickerDialog.setOnBackListener(new CustomDateListener(this));
        datePickerDialog.show();
    }

    private class CustomDateListener implements CustomDatePickerDialog.OnBackListener{
        DropDownView dropDownView;
        public CustomDateListener(DropDownView dropDownView){
            this.dropDownView = dropDownView;
        }

        @Override
        public void onBackListener(String day) {
            this.dropDownView.valueView.setText(day);
        }
    }
    /**
     * Affects only the initial time shown by showDateTimePicker, so it must be set before that
     * call.
     */
    public void setShowHMS(boolean _isShowHMS){
        isShowHMS = _isShowHMS;
    }

    /****************日期************/

    public String getSelectValue(){
        // Switch rows report their state string instead of the picked id.
        if("2".equals(_widgetType))
            return _stateValue;
        return _selectedId;
    }
    public String getText(){
    	return this.valueView.getText().toString();
    }
    
    public boolean getVerifyWarehousePerm(){
    	return verifyWarehousePerm;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.state_img://点击开关
                if("0".equals(_stateValue)){
                    _stateValue = "1";
                    stateImageView.setImageResource(R.drawable.able);
                }else{
                    _stateValue = "0";
                    stateImageView.setImageResource(R.drawable.unable);
                }
                // The state is mirrored into valueView so getText returns it too.
                valueView.setText(_stateValue);
                break;
            case R.id.ll_main://选择日期
                if("1".equals(_widgetType) && this._enabled){//选择时间
                    // API 11 and above use the custom dialog and older platforms the system
                    // DatePickerDialog.
                    if(ToastUtil.getSdkVersion() >= 11 ){
                        showDateTimePicker();
                    }else
                        showDatePicker();
                }
                break;
        }
    }
    public void setArrawVisible(boolean isVisibility){
    	if(isVisibility == true)
    		arrowLayout.setVisibility(View.VISIBLE);
    	else
    		arrowLayout.setVisibility(View.GONE);
    }

    /**
     * Enables picker fields by position, choosing the positions from the device date format. For
     * example, "month" enables positions 2 and 3 with "dd-mm-yyyy" and positions 1 and 2 with a
     * format not listed. Nothing happens when no DatePicker is found. This reads the
     * datePickerDialog field, so a dialog must already have been shown.
     */
    public void setChildDisplay(String showType){
        DatePicker datePicker = findDatePicker((ViewGroup)datePickerDialog.getWindow().getDecorView());
        // The format is lowercased so that the comparisons below match it in either case.
        String dateFormat = ToastUtil.getDateFormat(BaseActivity.baseContext).toLowerCase();
        if(datePicker != null){
            // 显示年月日 选择月份 的显示
            if("year".equals(showType)){
                if("mm-dd-yyyy".equals(dateFormat) || "dd-mm-yyyy".equals(dateFormat)){
                    setPickerEnabled(datePicker,false,false,true);
                }else{
                    setPickerEnabled(datePicker,true,false,false);
                }
            }else if("month".equals(showType)){
                if("mm-dd-yyyy".equals(dateFormat))
                    setPickerEnabled(datePicker,true,false,true);
                else if("dd-mm-yyyy".equals(dateFormat))
                    setPickerEnabled(datePicker,false,true,true);
                else
                    setPickerEnabled(datePicker,true,true,false);
            }else{
                setPickerEnabled(datePicker,true,true,true);
            }

        }
    }

    /**
     * Read-only layout: shows the text panel with runTextView, hides the switch panel and
     * recolours the label, and the arrow follows hasArrow. Switch rows show a word chosen by
     * _stateValue. Unlike setEditableState, it leaves _enabled as it is.
     */
    public void setDisable(boolean hasArrow){
        if(hasArrow)
            arrowLayout.setVisibility(View.VISIBLE);
        else
            arrowLayout.setVisibility(View.GONE);
        mustInputView.setVisibility(View.INVISIBLE);
        labelView.setTextColor(getResources().getColor(R.color.detail_label));
        valueView.setVisibility(GONE);
        runTextView.setVisibility(VISIBLE);
        findViewById(R.id.ll_txt).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_state).setVisibility(GONE);
        if("2".equals(_widgetType)){
            stateImageView.setVisibility(View.GONE);
            if("0".equals(_stateValue)){
                runTextView.setText("停用");
            }else
                runTextView.setText("启用");
        }

    }

    public void setFirstLineVisiable(boolean v){
        if(v)
            lineLayout.setVisibility(VISIBLE);
        else
            lineLayout.setVisibility(GONE);
    }
    /**
     * Sets the mode that setChildDisplay reads; showDatePicker's setShowType may override it with
     * "month".
     */
    public void setFlag(String flag){
        showType = flag;
    }
    public void setForAccount(boolean b){
        _forAccount = b;
    }
    public void setHint(String hint){
        valueView.setHint(hint);
    }
    /**
     * Clears the value and the hint, unlike setOnlyLabel, which keeps the value and rebuilds the
     * hint from the new label.
     */
    public void setLabel(String label){
        labelView.setText(label);
        valueView.setText("");
        valueView.setHint("");
    }
    /**
     * Parses the text through DateUtil, applies offsetDate with offset 0 and stores the epoch
     * milliseconds; empty input keeps the earlier limit.
     */
    public void setMinDate(String minDate){
        if(StringUtils.isNotEmpty(minDate)){
            this.minDate = DateUtil.offsetDate(DateUtil.parseDate(minDate), 0).getTime();
        }

    }
    public void setOnlyLabel(String lable){
        this.labelView.setText(lable);
        valueView.setHint("请选择" + lable);
    }

    /**
     * 设置值
     */
    public void setText(String value) {
		// Null and the literal "null" become empty, and an empty value also clears the stored id
		// and text. For switch rows the value becomes the state, where "0" is off and anything
		// else is on.
		if(value==null || "null".equals(value.toString()))
			value = "";
		valueView.setText(value);
        runTextView.setText(value);
        if(StringUtils.isEmpty(value)){
            _selectedId = "";
            _selectedText = "";
        }
        if("2".equals(_widgetType)){
            _stateValue = value;
            if("0".equals(value)){
                stateImageView.setImageResource(R.drawable.unable);
            }else
                stateImageView.setImageResource(R.drawable.able);
        }

	}
    /**
     * Works like setTextValue but leaves the arrow alone and centres runTextView.
     */
    public void setTextShowArrow(String value){
        valueView.setVisibility(VISIBLE);
        runTextView.setVisibility(GONE);
        if(value==null || "null".equals(value.toString()))
            value = "";
        valueView.setText(value);
        runTextView.setText(StringUtils.formatForDisplay(value.toString()));
        // The cast holds only while runTextView's parent is a LinearLayout; setMargins takes
        // pixels.
        LinearLayout.LayoutParams relp=(LinearLayout.LayoutParams) runTextView.getLayoutParams();
        relp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
        relp.setMargins(0,0,12,0);
        runTextView.setLayoutParams(relp);
    }

    /** The form screens' names for setEditableState. */
    public void setEditable(boolean editable, boolean isMustInput) {
        setEditableState(editable, isMustInput);
    }

    public void setEditState(boolean editable, boolean isMustInput) {
        setEditableState(editable, isMustInput);
    }

    /** The form screens' names for setTextValue: the text, with or without the arrow. */
    public void setText(String value, boolean showArrow) {
        setTextValue(value, showArrow);
    }

    public void setValue(String value, boolean showArrow) {
        setTextValue(value, showArrow);
    }

    public void setSelectedText(String value, boolean showArrow) {
        setTextValue(value, showArrow);
    }

    /** The form screens' name for setSelectedValue: the picked id and its text. */
    public void setValue(String selectedId, String selectedText) {
        setSelectedValue(selectedId, selectedText);
    }
    /**
     * One more alias of setSelectedValue.
     */
    public void setSelectValue(String selectedId,String selectedText){ setSelectedValue(selectedId, selectedText); }
}
