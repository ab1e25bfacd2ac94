/*
 * Builds a labelled form field with a read-only mirror (runTextView), a clear button and a
 * must-input icon, configured from custom attributes in the constructor. Text reaches the mirror
 * by two paths. setText formats it directly, and MoneyTextWatcher, attached first, corrects typed
 * text for length and money decimals and then renders the mirror. isEditable, set by setEditMode,
 * decides whether the clear button may show and whether watchers added through addValueWatcher
 * hear of changes. ListenerTextWatcher and onFilerTextWatcher each hold a re-entry flag, so a
 * listener that writes into the field is not called again for its own write.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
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

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.input.IntegerKeyListener;
import com.obbedor.wise.seller.R;

/**
 * 文本数字编辑框
 */
public class FormEditText extends RelativeLayout {
    Context context;
    // 用于显示文本
    TextView labelView = null;
    EditText valueView = null;

    ImageView mustInputIcon = null;
    TextView runTextView = null;
    /**
     * The edit-mode flag: false hides the field and clear button and silences WrappedTextWatcher.
     */
    Boolean isEditable = true;

    private boolean isMoney = false;
    /**
     * Chooses formatMoneyRound over formatMoney for the run text; it only matters when isMoney is
     * set.
     */
    private boolean isMoneyRound = false;
    /**
     * Turns on the money typing rules without money formatting of the run text.
     */
    boolean isInputMoney = false; //是否可输入金额
    private boolean selectAllOnFocus = false;
    /**
     * Without it, every '-' is removed from typed money text.
     */
    boolean allowNegative = false;
    /**
     * With this set, non-money run text goes through toDisplayTextOrDefault with "无限制" as the
     * default.
     */
    private boolean noLimited = false;

    private AttributeSet attrs;
    ImageButton clearButton;
    /**
     * Zero or less switches the length check off; the attribute default is 200.
     */
    int maxLength ;

    public FormEditText(Context context) {
        this(context, null);
        this.context = context;
    }

    /**
     * 自定义构造函数
     *
     * @param context
     * @param attrs
     */
    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        LayoutInflater mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.form_edittext, this, true);

        labelView = (TextView) view.findViewById(R.id.txtLabel);
        valueView = (EditText) view.findViewById(R.id.txtValue);
        mustInputIcon = (ImageView) view.findViewById(R.id.mustInput); // 是否必输项
        runTextView = (TextView) view.findViewById(R.id.runtxtValue);

        context.obtainStyledAttributes(attrs, R.styleable.Form).recycle();
        clearButton = (ImageButton) this.findViewById(R.id.btnClear);
        clearButton.setOnClickListener(new EditClearListener(this));

        Boolean isMustInput = AttrReader.getBoolean(attrs, "mustinput", false);

        if (!isMustInput) {
            mustInputIcon.setVisibility(View.INVISIBLE);
        } else {
            mustInputIcon.setVisibility(View.VISIBLE);
        }

        // 支持负数
        allowNegative = AttrReader.getBoolean(attrs, "isMoneyAllowNegtive", false);

        // 是否金额项
        this.isMoney = AttrReader.getBoolean(attrs, "isMoney", false);

        this.isMoneyRound = AttrReader.getBoolean(attrs, "isMoneyRound", false);

        this.isInputMoney = AttrReader.getBoolean(attrs, "isInputMoney", false);

        // 是否选择时全选
        this.selectAllOnFocus = AttrReader.getBoolean(attrs, "selectAllOnFocus", false);

        // 设置分割线
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.line);
        if (AttrReader.getBoolean(attrs, "showline", true)) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }

        if (AttrReader.getBoolean(attrs, "isSmallFont", false)) {
            runTextView.setTextSize(13);
        }

        if (AttrReader.getBoolean(attrs, "isPassword", false)) {
            valueView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // The field's enabled flag is set before setLabel, so a disabled field gets no label-based
        // hint.
        valueView.setEnabled(AttrReader.getBoolean(attrs, "enabled", true));
        setLabel(AttrReader.getString(attrs, "label"));

        String inputType = AttrReader.getString(attrs, "inputtype");

        // Codes 1 to 6 pick keyboards, with 6 for an unsigned decimal; any other value keeps the
        // current input type.
        if (("1").equals(inputType)) {
            valueView.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (("2").equals(inputType)) {
            valueView.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (("3").equals(inputType)) {
            valueView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (("4").equals(inputType)) {
            valueView.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (("5").equals(inputType)) {
            valueView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (("6").equals(inputType)) {
            valueView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        String hint = AttrReader.getString(attrs, "hint");

        if (StringUtils.isNotEmpty(hint)) {
            valueView.setHint(hint);
        }

        // 只能输入 数字、点、负号
        if (AttrReader.getBoolean(attrs, "isNumericKeypad", false)) {
            // Sign false and decimal true: digits and a decimal point, no minus sign.
            DigitsKeyListener keyListener = new DigitsKeyListener(false, true);
            valueView.setKeyListener(keyListener);
        }

        // 只能输入 数字
        if (AttrReader.getBoolean(attrs, "isIntegerKeypad", false)) {
            IntegerKeyListener keyListener = new IntegerKeyListener();
            // Set after the decimal listener, so with both attributes the integer one is kept.
            valueView.setKeyListener(keyListener);
        }

        this.maxLength = AttrReader.getInt(attrs, "maxLength", 200);

        boolean touchClearFocus = AttrReader.getBoolean(attrs, "ontouchClearFocus", false);

        valueView.setOnTouchListener(new TouchFocusListener(this, touchClearFocus));
        // Attached first, so it runs before any watcher a caller adds later.
        valueView.addTextChangedListener(new MoneyTextWatcher(this, context));

        // 设置可编辑
        setEnabled(AttrReader.getBoolean(attrs, "enabled", true));

        String maintext = AttrReader.getString(attrs, "text");

        // Runs before isEdit is read, so setBtnClear still sees isEditable as true. An empty or
        // absent text equals the empty field and returns early, leaving run text and clear button
        // as the layout had them.
        setText(maintext);

        int valuecolor = AttrReader.getInt(attrs, "valuecolor", 1);// 主内容的颜色
        if (2 == valuecolor) {
            runTextView.setTextColor(getResources().getColor(R.color.text_color_six));
        }

        if (3 == valuecolor) {
            runTextView.setTextColor(getResources().getColor(R.color.text_color_one));
        }

        isEditable = AttrReader.getBoolean(attrs, "isEdit", true);

        if (!isEditable) {
            setEditMode(false, isMustInput);
        }

        // Applied last. TouchFocusListener can drop focus on touch, so the field gains focus again
        // and selects all.
        valueView.setSelectAllOnFocus(selectAllOnFocus);
    }

    /**
     * 设置清空按钮的图片 为空时不显示
     *
     * @param text
     */
    final void setBtnClear(String text) {
        // Visible only for non-empty text on an enabled field in edit mode; otherwise hidden.
        if (!StringUtils.isNotEmpty(text) || !valueView.isEnabled() || (!isEditable))
            clearButton.setVisibility(View.GONE);
        else
            clearButton.setVisibility(View.VISIBLE);
    }

    /**
     * 设置输入框上hint
     *
     * @param hint
     */
    private void setTextHint(String hint) {
        if (valueView.isEnabled()) {
            valueView.setHint(hint);
        }
    }

    //设置空的资料
    public void showEmptyValue(){
        // Changes only the run text; the field keeps its text, and the next change rewrites the
        // run text.
        runTextView.setText("- ");
    }

    /**
     * Unlike addValueWatcher, this watcher is told of changes in read-only mode too.
     */
    public void addTextWatcher(TextWatcher textWatcher) {
        valueView.addTextChangedListener(textWatcher);
    }

    /**
     * 设置编辑模式
     *
     * @param isEdit      是否是编辑模式
     * @param hasMustIcon 是否显示必输项标记
     */
    public void setEditMode(boolean isEdit, boolean hasMustIcon) {
        // isEditable is set first so setBtnClear sees the new mode. Read-only hides the clear
        // button directly; label colour is not changed here.
        isEditable = isEdit;
        if (isEdit) {
            if (hasMustIcon) {
                mustInputIcon.setVisibility(View.VISIBLE);
            }
            valueView.setVisibility(View.VISIBLE);
            setBtnClear(valueView.getText().toString());
            runTextView.setVisibility(View.GONE);
        } else {
            mustInputIcon.setVisibility(View.INVISIBLE);
            valueView.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            runTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置输出字符是否超出长度
     *
     * @param text      输入值
     * @param maxLength 最大长度
     * @return boolean  true=在长度范围内，false=长度已超出
     */
    public boolean isWithinLength(String text, int maxLength) {
        // Counts chars; with maxLength 200, a 201-char text returns false. text must not be null.
        if (text.length() > maxLength) {
            return false;
        }
        return true;
    }

    /**
     * Read-only with no icon and all three texts greyed; setEditMode does not restore these
     * colours.
     */
    public void setDisabledStyle() {
        setEditMode(false, false);
        labelView.setTextColor(getResources().getColor(R.color.text_color_three));
        runTextView.setTextColor(getResources().getColor(R.color.text_color_three));
        valueView.setTextColor(getResources().getColor(R.color.text_color_three));
    }

    public void addValueWatcher(TextWatcher textWatcher) {
        // The caller's watcher is wrapped so it only hears of changes while isEditable is true.
        valueView.addTextChangedListener(new WrappedTextWatcher(this, textWatcher));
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

    public EditText getTxtValue() {
        return valueView;
    }

    @Override
    public boolean isFocused() {
        return valueView.isFocused();
    }

    public void setFocusChangeListener(final OnFocusChangeListener listener) {
        valueView.setOnFocusChangeListener(listener);
    }

    public void setIsInputMoney(boolean isInputMoney) {
        this.isInputMoney = isInputMoney;
    }

    public void setLabel(String label) {
        // labelcolor is read again on each call, and the catch keeps the default if reading
        // throws. An empty label hides the label block, and nothing here shows it again.
        int labelColor = 1;

        try {
            labelColor = AttrReader.getInt(attrs, "labelcolor", 1);
        } catch (Exception ex) {

        }

        if (2 == labelColor) {
            labelView.setTextColor(getResources().getColor(R.color.white));
        }

        if (StringUtils.isNotEmpty(label)) {
            labelView.setText(label);

            if (valueView.isEnabled()) {
                valueView.setHint("填写" + label);
            }
        } else {
            this.findViewById(R.id.llLabel).setVisibility(View.GONE);
        }
    }

    public void setLabelColor(int color) {
        labelView.setTextColor(color);
    }

    /**
     * 设置是否允许输入负数
     *
     * @param allow true 允许负数，false 不允许
     */
    public void setMoneyAllowNegtive(boolean allow) {
        allowNegative = allow;

    }

    public void setNoLimited(boolean noLimited){
        this.noLimited = noLimited;
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        valueView.setOnClickListener(listener);
    }

    @Override
    public void setOnFocusChangeListener(final OnFocusChangeListener listener) {
        valueView.setOnFocusChangeListener(listener);
    }

    public void setOnTextChangedListener(TextWatcher textWatchern) {
        valueView.addTextChangedListener(textWatchern);
    }

    public void setRunTextColor(int color) {
        runTextView.setTextColor(color);
    }

    public void setText(String str) {
        if (str == null || "null".equals(str.toString())) {
            str = "";
        }
        // the same text again changes nothing: watchers that set each other's text come to rest
        if (str.equals(valueView.getText().toString())) {
            // Example: with noLimited set and both texts empty, the run text still becomes the
            // default, because no text change will fire the watcher.
            if (noLimited && !isMoney)
                runTextView.setText(StringUtils.toDisplayTextOrDefault(str,"无限制"));
            return;
        }

        if (isMoney) {
            // The field is set before the run text, so this line's format is what stays shown, not
            // whatever MoneyTextWatcher wrote during the field change.
            valueView.setText(str);
            if (isMoneyRound) {
                runTextView.setText(StringUtils.formatMoneyRound(str));
            } else {
                runTextView.setText(StringUtils.formatMoney(str));
            }
        } else {
            valueView.setText(str);
            // MoneyTextWatcher writes plain toDisplayText when the field changes; setting the run
            // text after it lets the "无限制" default win.
            if (noLimited)
                runTextView.setText(StringUtils.toDisplayTextOrDefault(str,"无限制"));
            else
                runTextView.setText(StringUtils.toDisplayText(str));
        }

        // Brings the clear button in line with the new text and mode.
        setBtnClear(str);
    }

    public void setTextValueColor(int color) {
        valueView.setTextColor(color);
        runTextView.setTextColor(color);
    }

    public void setTopLineVisiable(boolean isVisiable) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.line);

        if (isVisiable) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    public void setTxtValueHint(String hint) {
        valueView.setHint(hint);
    }

    public void setValueSelected(int length) {
        // Places the cursor at length; an index past the text's end makes Selection throw
        // IndexOutOfBoundsException.
        Selection.setSelection(valueView.getText(), length);
    }

    /**
     * Told the field's new text after each change (see setOnTextChangedListener); implement the
     * form that is needed.
     */
    public interface OnTextChangedListener {
        /**
         * The defaults chain down: this form calls the String form, which calls onTextChange,
         * whose default does nothing. An implementer overrides whichever form it needs, and
         * ListenerTextWatcher always calls this top one.
         */
        default void onTextChanged(TextView v, String text) {
            onTextChanged(text);
        }

        default void onTextChanged(String text) {
            onTextChange(text);
        }

        /** The same, under the name the package line screen implements. */
        default void onTextChange(String text) {
        }
    }

    public interface TextChangeListener {
        /**
         * Has a single abstract method, so it can be given as a lambda.
         */
        void onTextChanged(String text);
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        // Each call adds another watcher; listeners added earlier stay attached.
        valueView.addTextChangedListener(new ListenerTextWatcher(this, listener, null));
    }

    public void setOnTextChangedListener(TextChangeListener listener) {
        valueView.addTextChangedListener(new ListenerTextWatcher(this, null, listener));
    }

    /**
     * A text watcher that is told only the new text (filerText). A change that filerText itself
     * makes to the field is not handed on again.
     */
    public abstract static class onFilerTextWatcher implements TextWatcher {
        /**
         * True while filerText runs. A write to the field from filerText enters afterTextChanged
         * again at once and is dropped.
         */
        private boolean filtering = false;

        public abstract void filerText(String newText);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (filtering)
                return;
            filtering = true;
            try {
                filerText(s.toString());
            } finally {
                filtering = false;
            }
        }
    }

    /**
     * Hands each change to a listener. A change the listener itself causes on this field (a
     * price listener setting the total whose listener sets the price again) is not handed on
     * again.
     */
    static class ListenerTextWatcher implements TextWatcher {
        FormEditText view;
        OnTextChangedListener onTextChanged;
        TextChangeListener textChange;
        /**
         * Same re-entry guard: true while the listeners run.
         */
        boolean running = false;

        ListenerTextWatcher(FormEditText view, OnTextChangedListener onTextChanged, TextChangeListener textChange) {
            this.view = view;
            this.onTextChanged = onTextChanged;
            this.textChange = textChange;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (running)
                return;
            running = true;
            try {
                // Both listeners are told in turn; each setOnTextChangedListener call supplies
                // only one of them.
                if (onTextChanged != null)
                    onTextChanged.onTextChanged(view.valueView, s.toString());
                if (textChange != null)
                    textChange.onTextChanged(s.toString());
            } finally {
                running = false;
            }
        }
    }

    static class EditClearListener implements OnClickListener {
        FormEditText view;

        EditClearListener(FormEditText view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            // Empties field and run text and hides the button, then asks for focus again so typing
            // can go on.
            view.setText("");
            view.valueView.requestFocus();
        }
    }

    /**
     * With ontouchClearFocus a touch on the focused field takes its focus away first, so that
     * regaining it selects the text again (selectAllOnFocus).
     */
    static class TouchFocusListener implements OnTouchListener {
        FormEditText view;
        boolean touchClearFocus;

        TouchFocusListener(FormEditText view, boolean touchClearFocus) {
            this.view = view;
            this.touchClearFocus = touchClearFocus;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Acts only on ACTION_DOWN on a field that already has focus. Returning false lets the
            // field still take the touch and gain focus again.
            if (touchClearFocus && event.getAction() == MotionEvent.ACTION_DOWN && v.hasFocus())
                v.clearFocus();
            return false;
        }
    }

    /**
     * Keeps the typed text within maxLength, a money field within its decimals (and positive unless
     * negatives are allowed), and the clear button and read-only text in step with the text.
     */
    static class MoneyTextWatcher implements TextWatcher {
        FormEditText view;
        Context context;

        MoneyTextWatcher(FormEditText view, Context context) {
            this.view = view;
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
            String fixed = text;
            // Only typing is corrected; a value set by the screen is shown as it is.
            boolean typing = view.valueView.hasFocus();
            // Example: with maxLength 5, the typed "123456" becomes "12345" and a toast is shown.
            if (typing && view.maxLength > 0 && !view.isWithinLength(fixed, view.maxLength)) {
                fixed = fixed.substring(0, view.maxLength);
                ToastUtil.showToast(context, "最多只能输入" + view.maxLength + "个字符", Toast.LENGTH_SHORT);
            }
            if (typing && (view.isMoney || view.isInputMoney)) {
                if (!view.allowNegative)
                    fixed = fixed.replace("-", "");
                int dot = fixed.indexOf('.');
                int digits = BaseActivity.MoneyDecimalDigits;
                if (dot >= 0 && fixed.length() - dot - 1 > digits)
                    fixed = fixed.substring(0, dot + 1 + digits);
            }
            if (!fixed.equals(text)) {
                // Replacing the Editable runs this watcher again at once with the fixed text,
                // which passes and updates the button and run text; the return skips work on the
                // stale text. Watchers added later hear the fixed text in that nested pass and
                // again when this call returns.
                s.replace(0, s.length(), fixed);
                return;
            }
            view.setBtnClear(text);
            // The run text is formatted here the same way setText formats it, so typed and set
            // values show alike.
            if (view.isMoney)
                view.runTextView.setText(view.isMoneyRound ? StringUtils.formatMoneyRound(text) : StringUtils.formatMoney(text));
            else
                view.runTextView.setText(StringUtils.toDisplayText(text));
        }
    }

    /**
     * The caller's watcher, told only of changes while the field is editable.
     */
    static class WrappedTextWatcher implements TextWatcher {
        FormEditText view;
        TextWatcher watcher;

        WrappedTextWatcher(FormEditText view, TextWatcher watcher) {
            this.view = view;
            this.watcher = watcher;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // isEditable is checked on each callback, so a watcher added while read-only starts
            // hearing changes once edit mode returns.
            if (view.isEditable)
                watcher.beforeTextChanged(s, start, count, after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (view.isEditable)
                watcher.onTextChanged(s, start, before, count);
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (view.isEditable)
                watcher.afterTextChanged(s);
        }
    }

    /** The form screens' name for setEditMode. */
    public void setEditable(boolean isEdit, boolean hasMustIcon) {
        // Same as setEditMode under another name.
        setEditMode(isEdit, hasMustIcon);
    }
}
