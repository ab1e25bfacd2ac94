/*
 * Builds a labelled form text field with a read-only TextView (runTextView) that mirrors its text,
 * plus a clear button and a must-input icon. The attribute constructor reads the custom attributes
 * and wires the clear button, touch listener and LengthTextWatcher. It then sets the initial text
 * and edit mode. setText fills both views at once, formatting as money when isMoney is set. While
 * the field is typed into, LengthTextWatcher cuts the text to maxLength and copies it into
 * runTextView. setEditMode only swaps which of the two views is shown.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.input.IntegerKeyListener;
import com.obbedor.wise.seller.R;

public class FormEditCanRunText extends RelativeLayout {
    TextView labelView = null;
    EditText valueView = null;
    ImageView mustInputIcon = null;
    TextView runTextView = null;
    private Context context;
    /**
     * Kept so that setLabel can read labelcolor again on each call after construction.
     */
    private AttributeSet attrs;
    ImageButton clearButton;
    LinearLayout lineLayout;

    /**
     * From the isMoney attribute; setText then writes formatMoneyInput into the field and
     * formatMoney into the run text.
     */
    private boolean isMoney = false;

    /**
     * Passes null attributes to the full constructor, so every attribute takes its default.
     */
    public FormEditCanRunText(Context context) {
        this(context, null);
        this.context = context;
    }

    public FormEditCanRunText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        LayoutInflater mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.form_edittext_canrun, this, true);

        // 当前控件最里层布局所用控件ID与FormEditText一致
        labelView = (TextView) view.findViewById(R.id.txtLabel);
        valueView = (EditText) view.findViewById(R.id.txtValue);
        mustInputIcon = (ImageView) view.findViewById(R.id.mustInput); // 是否必输项
        runTextView = (TextView) view.findViewById(R.id.runtxtValue);

        context.obtainStyledAttributes(attrs, R.styleable.Form).recycle();
        clearButton = (ImageButton) this.findViewById(R.id.btnClear);
        // The listener holds this view and empties it through setText, so both views are cleared.
        clearButton.setOnClickListener(new CanRunClearListener(this));

        Boolean isMustInput = AttrReader.getBoolean(attrs, "mustinput", false);

        if (!isMustInput) {
            // INVISIBLE keeps the icon's space, so the label stays aligned whether or not the
            // field is required.
            mustInputIcon.setVisibility(View.INVISIBLE);
        } else
            mustInputIcon.setVisibility(View.VISIBLE);

        isMoney = AttrReader.getBoolean(attrs, "isMoney", false);

        //设置分割线
        lineLayout = (LinearLayout) view.findViewById(R.id.line);

        if (AttrReader.getBoolean(attrs, "showline", true))
            lineLayout.setVisibility(View.VISIBLE);

        else
            lineLayout.setVisibility(View.GONE);

        if (AttrReader.getBoolean(attrs, "isPassword", false)) {
            // Set before inputtype is read, so an inputtype attribute replaces this password type.
            valueView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // For an enabled field setLabel also sets the hint to "填写" followed by the label; a
        // non-empty hint attribute read below overrides it.
        setLabel(AttrReader.getString(attrs, "label"));

        String inputType = AttrReader.getString(attrs, "inputtype");
        //设置输入框键盘显示的样式
        if (("1").equals(inputType)) {
            valueView.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (("2").equals(inputType)) {
            valueView.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (("3").equals(inputType)) {
            valueView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (("4").equals(inputType)) {
            valueView.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (("5").equals(inputType)) {
            valueView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL |
                    InputType.TYPE_NUMBER_FLAG_SIGNED);
        }

        String hint = AttrReader.getString(attrs, "hint");

        if (StringUtils.isNotEmpty(hint))
            valueView.setHint(hint);

        if (AttrReader.getBoolean(attrs, "isNumericKeypad", false)) {

        /** 只能输入 数字、点、负号 */
            DigitsKeyListener keyListener = new DigitsKeyListener(false, true);
            // Sign false and decimal true: digits and a decimal point are accepted, a minus sign
            // is not.
            valueView.setKeyListener(keyListener);
        }

        if (AttrReader.getBoolean(attrs, "isIntegerKeypad", false)) {
            IntegerKeyListener keyListener = new IntegerKeyListener();
            // Set after the decimal listener, so with both attributes the integer listener is the
            // one kept.
            valueView.setKeyListener(keyListener);
        }

        // Default 200; it is enforced only by LengthTextWatcher and only while the field has
        // focus.
        final int maxLength = AttrReader.getInt(attrs, "maxLength", 200);

        valueView.setOnTouchListener(new ValueTouchListener(this));
        valueView.addTextChangedListener(new LengthTextWatcher(this, maxLength, context));

        // Sets the layout's own enabled flag; the next line copies it to the inner field, which is
        // the flag setBtnClear, setLabel and the watchers check.
        setEnabled(AttrReader.getBoolean(attrs, "enabled", true));
        valueView.setEnabled(isEnabled());

        String maintext = AttrReader.getString(attrs, "text");
        // The watcher is already attached, but the field has no focus yet, so the initial text is
        // neither cut nor toasted.
        setText(maintext);

        int valuecolor = AttrReader.getInt(attrs, "valuecolor", 1);

        // valuecolor 2 or 3 picks a run-text colour; the default 1 keeps the layout's colour.
        if (2 == valuecolor)
            runTextView.setTextColor(getResources().getColor(R.color.text_color_six));

        if (3 == valuecolor)
            runTextView.setTextColor(getResources().getColor(R.color.text_color_one));

        boolean isEdit = AttrReader.getBoolean(attrs, "isEdit", true);

        // Read-only at start shows only the run text, and read-only mode always hides the icon,
        // whatever isMustInput is.
        if (!isEdit)
            setEditMode(false, isMustInput);
    }

    /**
     * 设置清空按钮的图片 为空时不显示
     * @param text
     */
    final void setBtnClear(String text) {
        // Only hides. Showing is left to ValueTouchListener and LengthTextWatcher, so non-empty
        // text on an enabled field keeps the button's current visibility.
        if (!StringUtils.isNotEmpty(text) || !valueView.isEnabled())
            clearButton.setVisibility(View.GONE);
    }
    /**
     * 设置输入框上hint
     * @param hint
     */
    private void setTextHint(String hint) {
        if (valueView.isEnabled())
            valueView.setHint(hint);
    }

    /**
     * 设置编辑模式
     * @param isEdit 是否是编辑模式
     * @param hasMustIcon 是否显示必输项标记
     */
    public void setEditMode(boolean isEdit, boolean hasMustIcon) {
        // Swaps field and run text without copying anything, because setText and LengthTextWatcher
        // already keep the run text in step. In edit mode with hasMustIcon false the icon keeps
        // its earlier visibility.
        if (isEdit) {
            if (hasMustIcon)
                mustInputIcon.setVisibility(View.VISIBLE);
            labelView.setTextColor(getResources().getColor(R.color.form_label));
            valueView.setVisibility(View.VISIBLE);
            runTextView.setVisibility(View.GONE);
        } else {
            mustInputIcon.setVisibility(View.INVISIBLE);
            labelView.setTextColor(getResources().getColor(R.color.detail_label));
            valueView.setVisibility(View.GONE);
            runTextView.setVisibility(View.VISIBLE);
        }
    }
    /**
     *  设置输出字符是否超出长度
     * @param text 输入值
     * @param maxLength 最大长度
     * @return boolean  true=在长度范围内，false=长度已超出
     */
    public boolean isWithinLength(String text, int maxLength) {
        // Counts chars; with maxLength 200, 200 chars pass and 201 fail. text must not be null.
        if (text.length() > maxLength) {
            return false;
        }
        return true;
    }

    @Override
    public void clearFocus() {
        valueView.clearFocus();
    }

    public String getHint() {
        // String.valueOf turns a null hint into the text "null".
        return String.valueOf(valueView.getHint());
    }

    public String getLabel() {
        return String.valueOf(labelView.getText());
    }

    public String getText() {
        return valueView.getText().toString();
    }

    @Override
    public boolean isFocused() {
        return valueView.isFocused();
    }

    public void setFocusChangeListener(final OnFocusChangeListener listener) {
        valueView.setOnFocusChangeListener(listener);
    }

    public void setLabel(String label) {
        // labelcolor is read again on every call; if reading throws, the catch keeps the default
        // 1. An empty label hides the whole label block, and nothing here shows it again.
        int labelColor = 1;

        try {
            labelColor = AttrReader.getInt(attrs, "labelcolor", 1);
        } catch (Exception ex) {

        }

        if (2 == labelColor)
            labelView.setTextColor(getResources().getColor(R.color.white));

        if (StringUtils.isNotEmpty(label)) {
            labelView.setText(label);

            if (valueView.isEnabled())
                valueView.setHint("填写" + label);

        } else {
            this.findViewById(R.id.llLabel).setVisibility(View.GONE);
        }
    }

    public void setLabelColor(int color) {
        labelView.setTextColor(color);
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // Clicks and focus changes go to the inner field, not to this layout.
        valueView.setOnClickListener(listener);
    }

    @Override
    public void setOnFocusChangeListener(final OnFocusChangeListener listener) {
        valueView.setOnFocusChangeListener(listener);
    }

    public void setOnTextChangedListener(TextWatcher textWatchern){
        // Adds a watcher alongside LengthTextWatcher; watchers run in the order added, so this one
        // runs after it.
        valueView.addTextChangedListener(textWatchern);
    }

    public void setRunTextColor(int color) {
        runTextView.setTextColor(color);
    }

    public void setText(String str) {
        // null or the literal "null" becomes empty.
        if (str == null || "null".equals(str.toString()))
            str = "";

        if (isMoney) {
            // The field is set first, and its change runs LengthTextWatcher, which writes
            // toDisplayText into the run text. The next line then overwrites that with
            // formatMoney, so this order keeps the money format shown.
            valueView.setText(StringUtils.formatMoneyInput(str));
            runTextView.setText(StringUtils.formatMoney(str));
        } else {
            // Here the watcher writes the same toDisplayText value again when the field is set, so
            // the order does not matter.
            runTextView.setText(StringUtils.toDisplayText(str));
            valueView.setText(str);
        }

        // Hides the clear button for empty text or a disabled field.
        setBtnClear(str);
    }
    public void setTxtValueHint(String hint){
        valueView.setHint(hint);
    }

    static class CanRunClearListener implements OnClickListener {
        FormEditCanRunText view;

        CanRunClearListener(FormEditCanRunText view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            view.setText("");
            view.clearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Touching the field shows the clear button when there is text to clear.
     */
    static class ValueTouchListener implements OnTouchListener {
        FormEditCanRunText view;

        ValueTouchListener(FormEditCanRunText view) {
            this.view = view;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Shown only on ACTION_DOWN, for an enabled field that holds text.
            if (event.getAction() == MotionEvent.ACTION_DOWN && view.valueView.isEnabled()
                    && StringUtils.isNotEmpty(view.getText()))
                view.clearButton.setVisibility(View.VISIBLE);
            // Returns false so the field still handles the touch itself, including focus and
            // cursor placement.
            return false;
        }
    }

    /**
     * Cuts typed text to maxLength, keeps the run text as the mirror of the field and the clear
     * button in step.
     */
    static class LengthTextWatcher implements TextWatcher {
        FormEditCanRunText view;
        int maxLength;
        Context context;

        LengthTextWatcher(FormEditCanRunText view, int maxLength, Context context) {
            this.view = view;
            this.maxLength = maxLength;
            this.context = context;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // Only typed input is cut; text set while the field is unfocused passes unchecked.
            // Example: with maxLength 10, typing an 11th char toasts and deletes from index 10,
            // and that delete runs this watcher again with 10 chars, which updates the run text.
            // The return skips the stale text.
            if (view.valueView.hasFocus() && !view.isWithinLength(text, maxLength)) {
                ToastUtil.showToast(context, "最多只能输入" + maxLength + "个字符", Toast.LENGTH_SHORT);
                s.delete(maxLength, s.length());
                return;
            }
            // Keeps the read-only mirror in step with every accepted change.
            view.runTextView.setText(StringUtils.toDisplayText(text));
            // Shown while focused with text on an enabled field; in any other case setBtnClear can
            // only hide it.
            if (StringUtils.isNotEmpty(text) && view.valueView.isEnabled() && view.valueView.hasFocus())
                view.clearButton.setVisibility(View.VISIBLE);
            else
                view.setBtnClear(text);
        }
    }
}
