/*
 * Builds a form row that pairs a label with an auto-complete field and a picker button, and can
 * swap the field for a read-only text. Rows handed to setDataArray hold an id at index 0 and a
 * name at index 1. The names fill the drop-down, and SpinnerTextWatcher turns any typed name back
 * into its id. setSelectedItem sets id and name together. A tap on the button starts the
 * client-select action for a result, request code 10 or 11 by viewType, carrying the current id,
 * name, branch and flags. When showTip is set and no warehouse id is held, the tap shows tip as a
 * toast instead.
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

import com.obbedor.app.core.adapter.ArrayDropdownAdapter;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.wise.seller.R;

public class FormCanEditSpinner extends RelativeLayout implements View.OnClickListener {
    TextView labelView = null;
    ImageView mustInputIcon = null;
    /**
     * Rows of at least two strings, id at index 0 and shown name at index 1; null until
     * setDataArray is called.
     */
    String[][] dataArray = null;
    AutoCompleteTextView valueView = null;

    private RelativeLayout selectLayout = null;
    private RelativeLayout txtLayout = null;
    private TextView runTextView = null;

    LinearLayout btnLayout = null;
    /**
     * Id of the current pick, or "" when the typed text names no row; sent as the "Id" extra when
     * the picker opens.
     */
    private String selectedId = "";
    private String selectedText = "";
    /**
     * Chooses what a button tap opens: "2" sends ActionType true and request code 10, "3" sends
     * ActionType false and request code 11, any other value makes the tap do nothing.
     */
    private String viewType = "0";
    private String branchId = "";

    /**
     * When true, both picker intents also carry IsSelectContact set to true.
     */
    private boolean isSelectContact = false;
      /**
       * Only read together with showTip: an empty id then blocks the picker and shows tip.
       */
      private String warehouseId = "";
      private boolean showTip = false;
    private String tip = "";
    /**
     * Passed to the picker as ShowAdd; comes from the showAdd attribute, default true.
     */
    private boolean showAdd = true;

    ArrayDropdownAdapter adapter = null;
    /**
     * The name column of dataArray in the same order; it backs the drop-down adapter.
     */
    String[] items = new String[0];

    private Context context;
    /**
     * Set only by the attribute constructor by casting the context, so that context must be an
     * Activity or the cast throws; the picker is started from it.
     */
    private Activity activity;
    LinearLayout lineLayout;

    public FormCanEditSpinner(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * 自定义构造函数
     *
     * @param context
     * @param attrs
     */
    public FormCanEditSpinner(Context context, AttributeSet attrs) {
        // Inflates the layout into this view, then reads custom attributes by name through
        // AttrReader: mustinput, maxLength, showAdd, showline, label, hint and viewType.
        super(context, attrs);
        this.context = context;
        activity = (Activity) context;
        LayoutInflater mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.form_can_edit_spinner, this, true);

        labelView = view.findViewById(R.id.txtLabel);
        mustInputIcon = (ImageView) view.findViewById(R.id.mustInput); // 是否必输项

        valueView = (AutoCompleteTextView) view.findViewById(R.id.txtValue);
        selectLayout = (RelativeLayout) view.findViewById(R.id.select);
        txtLayout = (RelativeLayout) view.findViewById(R.id.txt);
        runTextView = (TextView) view.findViewById(R.id.runtxtValue);

        context.obtainStyledAttributes(attrs, R.styleable.Form).recycle();

        if (!AttrReader.getBoolean(attrs, "mustinput", false))
            mustInputIcon.setVisibility(View.GONE);
        else
            mustInputIcon.setVisibility(View.VISIBLE);

        //字符最大长度
        int maxLength = AttrReader.getInt(attrs, "maxLength", 20);
        // With no maxLength attribute the cap is 20, so the filter refuses a 21st typed character.
        valueView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        lineLayout = (LinearLayout) view.findViewById(R.id.line);
        showAdd = AttrReader.getBoolean(attrs, "showAdd", true);

        if (AttrReader.getBoolean(attrs, "showline", true))
            lineLayout.setVisibility(View.VISIBLE);

        else
            lineLayout.setVisibility(View.GONE);

        String label = AttrReader.getString(attrs, "label");

        if (StringUtils.isNotEmpty(label)) {
            labelView.setText(label);
        } else {
            // With no label the whole label block is hidden, not only its text.
            view.findViewById(R.id.llLabel).setVisibility(View.GONE);
        }

        String hint = AttrReader.getString(attrs, "hint");

        if (StringUtils.isNotEmpty(hint))
            valueView.setHint(hint);


        btnLayout = (LinearLayout) view.findViewById(R.id.btn);
        btnLayout.setOnClickListener(this);

        // Added before any text is set, so every later setText, including the one in
        // setSelectedItem, runs through this watcher.
        valueView.addTextChangedListener(new SpinnerTextWatcher(this));

        // Read last; setViewType can replace it at any time before a tap.
        viewType = AttrReader.getString(attrs, "viewType");
    }

    /**
     * selectedText is stored before the text is set, so the watcher sees equal text and returns
     * early. The given id is kept even when the name is not in dataArray.
     */
    public void setSelectedItem(String id, String text) {
        this.selectedId = id;
        this.selectedText = text;
        valueView.setText(text);
    }

    public void setLineVisible(boolean isShow) {
        if (isShow) {
            lineLayout.setVisibility(View.VISIBLE);
        } else {
            lineLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Edit mode shows the select row and hides the plain-text row. Read-only does the reverse and
     * copies the field's current text into runTextView once; later text changes are not copied
     * until this is called again. In edit mode with hasMustIcon false the icon keeps its earlier
     * visibility.
     */
    public void setEditMode(boolean isEdit, boolean hasMustIcon) {

        if (isEdit) {
            if (hasMustIcon)
                mustInputIcon.setVisibility(View.VISIBLE);

            labelView.setTextColor(getResources().getColor(R.color.form_label));
            valueView.setVisibility(View.VISIBLE);
            runTextView.setVisibility(View.GONE);
            findViewById(R.id.select).setVisibility(View.VISIBLE);
            findViewById(R.id.txt).setVisibility(View.GONE);
        } else {
            // INVISIBLE keeps the icon's space, so the label does not move when the mode changes.
            mustInputIcon.setVisibility(View.INVISIBLE);
            labelView.setTextColor(getResources().getColor(R.color.detail_label));
            findViewById(R.id.select).setVisibility(View.GONE);
            findViewById(R.id.txt).setVisibility(View.VISIBLE);
            runTextView.setText(valueView.getText().toString());
        }
    }

    /** True while the contact is fixed by the bill (read-only mode): a tap then opens no picker. */
    public boolean contactIsEdit() {
        return findViewById(R.id.select).getVisibility() != View.VISIBLE;
    }

    @Override
    public void clearFocus() {
        valueView.clearFocus();
    }

    public String getSelectedId() {
        return selectedId;
    }

    public String getSelectedText() {
        return "";
    }

    /**
     * Trimmed typed text, which can be free text; getSelectedId tells whether it names a row.
     */
    public String getText() {
        return valueView.getText().toString().trim();
    }

    public AutoCompleteTextView getValueView() {
        return valueView;
    }

    /**
     * Only the button layout is registered with this listener, so only R.id.btn is handled.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.btn:
                //未选择仓库时给出提示
                if(showTip&& StringUtils.isEmpty(warehouseId))
                {
                    // The toast uses BaseActivity.baseContext rather than this view's context.
                    ToastUtil.showToast(BaseActivity.baseContext,tip,Toast.LENGTH_LONG);
                }
                else {
                    if ("2".equals(viewType)) {
                        intent = new Intent();
                        intent.putExtra("Id", selectedId);
                        intent.putExtra("Name", selectedText);
                        intent.putExtra("ActionType", true);
                        intent.putExtra("ShowAdd", showAdd);
                        intent.putExtra("ShowRelate", true);
                        intent.putExtra("Title", "选择客户");
                        intent.putExtra("BranchId", branchId);

                        if (isSelectContact)
                            intent.putExtra("IsSelectContact", true);

                        intent.setAction(IntentActions.CLIENT_SELECT);

                        // Distinct request codes, 10 here and 11 below, let the host's
                        // onActivityResult tell the two kinds of pick apart.
                        activity.startActivityForResult(intent, 10);
                    } else if ("3".equals(viewType)) {
                        intent = new Intent();
                        intent.putExtra("Id", selectedId);
                        intent.putExtra("Name", selectedText);
                        intent.putExtra("Title", "选择供应商");
                        intent.putExtra("ShowAdd", showAdd);
                        intent.putExtra("ShowRelate", true);
                        intent.putExtra("BranchId", branchId);
                        if (isSelectContact)
                            intent.putExtra("IsSelectContact", true);

                        intent.putExtra("ActionType", false);
                        intent.setAction(IntentActions.CLIENT_SELECT);

                        activity.startActivityForResult(intent, 11);
                    }
                }
                break;

        }
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public void setBtnEnabled(boolean enabled) {
        btnLayout.setEnabled(enabled);
    }

    public void setBtnVisibility(int visibility) {
        btnLayout.setVisibility(visibility);
    }

    public void setCanEdit(boolean isEdit) {
        valueView.setEnabled(isEdit);
    }

    /**
     * Replaces the rows and builds a new adapter; data must not be null. Example: {{"7","Shop A"}}
     * gives items {"Shop A"}. The current text is not checked again, so selectedId keeps its value
     * until the text next changes.
     */
    public void setDataArray(String[][] data) {
        dataArray = data;
        items = new String[data.length];
        int length = data.length;
        for (int i = 0; i < length; i++) {
            items[i] = data[i][1];
        }
        adapter = new ArrayDropdownAdapter(items, context.getApplicationContext(), activity);

        valueView.setAdapter(adapter);
    }

    /**
     * Applies the flag to the field and button only. Disabling hides the must-input icon, and
     * enabling does not show it again.
     */
    @Override
    public void setEnabled(boolean enabled) {

        valueView.setEnabled(enabled);
        btnLayout.setEnabled(enabled);

        if (!enabled)
            mustInputIcon.setVisibility(View.GONE);

    }

    public void setIsSelectContact(boolean isSelectContact) {
        this.isSelectContact = isSelectContact;
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    public void setLabelColor(int color) {
        labelView.setTextColor(color);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener itemClickListener) {
    }

    /**
     * Switches to the read-only row without touching the field, so getText and getSelectedId still
     * return the edit values. null or the literal "null" is shown as empty; empty text on a
     * disabled run view shows the "无" hint.
     */
    public void setRunText(String text) {
        mustInputIcon.setVisibility(GONE);
        selectLayout.setVisibility(GONE);
        txtLayout.setVisibility(VISIBLE);
        runTextView.setTextColor(getResources().getColor(R.color.text_color_two));

        if (text == null || "null".equals(text.toString()))
            text = "";

        if (!runTextView.isEnabled() && text.equals(""))
            runTextView.setHint("无");

        runTextView.setText(text);
    }

    /**
     * Shows the name of the first row whose id equals value, and a miss leaves the text as it is;
     * value must not be null. The new text then passes through SpinnerTextWatcher, which sets
     * selectedId from the first row carrying that name.
     */
    public void setSelectValue(String value) {
        if (dataArray == null || dataArray.length <= 0)
            return;

        for (int i = 0; i < dataArray.length; i++) {
            if (value.equals(dataArray[i][0])) {
                valueView.setText(dataArray[i][1]);
                break;
            }
        }
    }

    public void setShowTip(boolean showTip) {
        this.showTip = showTip;
    }

    /**
     * Switches back to the editable row and always shows the must-input icon, whatever the
     * mustinput attribute said. A name from dataArray selects its id through the watcher, and any
     * other text clears the id.
     */
    public void setText(String text) {
        selectLayout.setVisibility(VISIBLE);
        txtLayout.setVisibility(GONE);
        mustInputIcon.setVisibility(VISIBLE);
        valueView.setText(text);
    }

    public void setTextHint(String hint) {
        valueView.setHint(hint);
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    /**
     * Typing a name of the list selects its row's id; any other typed text no longer names the
     * picked item, so the id is dropped.
     */
    static class SpinnerTextWatcher implements TextWatcher {
        FormCanEditSpinner view;

        SpinnerTextWatcher(FormCanEditSpinner view) {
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
            // Trimmed first, so " Shop A " still matches the row named "Shop A".
            String text = s.toString().trim();
            // Text equal to the current pick is left alone, which keeps an id given by
            // setSelectedItem even when its name is not in dataArray.
            if (text.equals(view.selectedText))
            	return;
            if (view.dataArray != null) {
                for (int i = 0; i < view.dataArray.length; i++) {
                    // The first row with this name wins; with duplicate names, later rows' ids
                    // cannot be reached by typing.
                    if (text.equals(view.dataArray[i][1])) {
                        view.selectedId = view.dataArray[i][0];
                        view.selectedText = text;
                        return;
                    }
                }
            }
            // No match clears both, so getSelectedId returns "" for free text.
            view.selectedId = "";
            view.selectedText = "";
        }
    }

    /**
     * Same as setSelectedItem and setEditMode under other names.
     */
    public void setValue(String id, String text) { setSelectedItem(id, text); }
    public void setEditable(boolean isEdit, boolean hasMustIcon) { setEditMode(isEdit, hasMustIcon); }
}
