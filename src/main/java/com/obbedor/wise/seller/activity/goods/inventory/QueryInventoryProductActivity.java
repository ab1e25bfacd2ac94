/*
 * Looks up a product by the keyword typed into the search field and closes once the server reports
 * a match. Pressing the keyboard's search action sends keyword to BorrowInService.queryProduct,
 * guarded by the inherited isSearching flag so only one query runs at a time. handle stores a
 * successful reply in the static lastResult and calls showScanResult, which closes the screen when
 * HasData is true and otherwise stays open with a toast. Both outcomes, and failed product
 * replies, clear isSearching.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryInventoryProductActivity extends BaseActivity implements OnClickListener
{
    BorrowInService inventoryService = null;
    /**
     * Static, so the last reply outlives this instance and can be read by other code through the
     * class.
     */
    public static JSONObject lastResult = null;
    String keyword = "";
    public EditText searchEdit;

    private void initViews()
    {
        inventoryService = new BorrowInService(this);
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
        titleBarView.setTitle("查找商品");

        searchEdit = (EditText) findViewById(R.id.search_key);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Shows the clear button when the text before the edit was non-empty; nothing in
                // this class hides it again.
                if(s.toString().length() > 0) {
                    findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // keyword follows each edit, trimmed, and is the text the search action sends.
                keyword = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchEdit.setOnEditorActionListener(new EditText.OnEditorActionListener()  {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The search action is consumed even while a query is already running, so a repeat
                // press does nothing; other actions return false and get default handling.
                if (id == EditorInfo.IME_ACTION_SEARCH) {
                    if (!isSearching) {
                        isSearching = true;
                        try {
                            inventoryService.queryProduct(keyword);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.btn_clear).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                searchEdit.setText("");
            }
        });

    }

    private void showScanResult()
    {
        try {
            // Reads HasData from the DATA object of the stored reply. true shows a found toast and
            // closes the screen; false shows a not-found toast and keeps the field for another
            // try.
            if(lastResult.getJSONObject(ServerResponse.DATA).getBoolean("HasData")) {
                ToastUtil.showToast(QueryInventoryProductActivity.this, "扫描到商品", Toast.LENGTH_LONG);
                QueryInventoryProductActivity.this.finish();
            }
            else{
                ToastUtil.showToast(QueryInventoryProductActivity.this, "未扫描到商品", Toast.LENGTH_LONG);
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.query_inventory_product);
        initViews();
    }

    @Override
    public void handle(Object sender, MessageType act) {
        try
        {
            if(sender instanceof ServerResponse)
            {
                ServerResponse sr = (ServerResponse) sender;
                if(sr.getData().getBoolean(ServerResponse.SUCCESS))
                {
                    if(BorrowInService.ACT_QUERY_PRODUCT.equals(sr.getAction()))
                    {
                        lastResult=sr.getData();
                        showScanResult();
                        isSearching = false;
                    }
                }
                else
                {
                    // A failed product query also clears isSearching so the user can search again;
                    // every failed reply then shows the server message in a dialog.
                    if(BorrowInService.ACT_QUERY_PRODUCT.equals(sr.getAction()))
                    {
                        isSearching = false;
                    }
                    sendMessageToActivity(sr.getData().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                }
            }
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {

        }
    }
}
