/*
 * Shows the history of one serial number: a header with the product's details and a paged list of
 * the business documents that moved it, where each row opens its own detail screen. onCreate binds
 * the views and checks view permission, then reads the serial ID, product ID, state, number and
 * remark from the launching intent and calls requestData, which asks BorrowInService for one page
 * of track records. The reply reaches handle, which fills the header from the Data object,
 * replaces Data with its List array and passes the response to the base list's onDataLoaded.
 * onItemClick reads a row's bill type and ID, applies the permission checks and starts the
 * matching detail action.
 */
package com.obbedor.wise.seller.activity.goods.sn;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.ImageLoader.ImageLoadListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IntentKeys;
import com.obbedor.wise.seller.adapter.ListKeys;
import com.obbedor.wise.seller.adapter.SnTrackKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackSnActivity extends BaseListActivity implements ImageLoadListener {

	/**
	 * Created in initTrackData and used by requestData, so no request can be made before
	 * initTrackData has run.
	 */
	BorrowInService trackService = null;
	ActionConstants commonBusiness = null;
	
	private TitleBarView titleBar = null;
	
	private TextView productNameText = null;
	
	private TextView productFormText = null;
	
	private TextView attributeText = null;
	
	private TextView unitText = null;
	
	private TextView serialNoText = null;
	
	private TextView serialStateText = null;
	
	private TextView remarkText = null;
	
	private ImageView productImage = null;
	
	/**
	 * The fields below are overwritten from intent extras in initTrackData; getStringExtra returns
	 * null for a missing extra, which replaces these empty defaults.
	 */
	private String serialId = "";
	
    private String productId = "";
    
    private String serialState = "";
    
    private String serialNo = "";
    
    private String serialRemark = "";
    
    /**
     * Passed with PermissionUtil.PERM_VIEW to decide whether this screen may be viewed at all.
     */
    private String permissionCode = "100306";
    
	private void initScreen() {
		
		if(!PermissionUtil.hasPermission(permissionCode, PermissionUtil.PERM_VIEW))
		{
			ToastUtil.show(this, 
					getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}
		
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		productNameText = (TextView)findViewById(R.id.productName);
		unitText = (TextView)findViewById(R.id.unit);
		serialNoText = (TextView)findViewById(R.id.serialNo);
		productFormText = (TextView)findViewById(R.id.product_form);
		attributeText = (TextView)findViewById(R.id.attribute);
		productImage = (ImageView)findViewById(R.id.product_image);
		// Before the first response arrives productImageUrl is empty, so a tap does nothing;
		// afterwards it opens the image viewer with a one-element list holding that URL.
		productImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(StringUtils.isNotEmpty(productImageUrl))
			    {
		    		Intent intent = new Intent();
			    	intent.setAction(IntentActions.ShowImage);
			    	ArrayList<String> imageList = new ArrayList<String>();
			    	imageList.add(productImageUrl);
			    	intent.putExtra(IntentKeys.ImageList, imageList);
			    	startActivity(intent);
			    }
			}
		});
		serialStateText = (TextView)findViewById(R.id.serialState);
		remarkText = (TextView)findViewById(R.id.remark);
	}
	
	/**
	 * Must run after initScreen, because it writes to serialStateText and titleBar, which are only
	 * looked up there.
	 */
	private void initTrackData() {
		
		commonBusiness = new ActionConstants(this);
		trackService = new BorrowInService(this);
		
		serialId = getIntent().getStringExtra("SerialId");
		productId = getIntent().getStringExtra("ProductId");
		serialState = getIntent().getStringExtra("SerialState");
		// The literal goes first so a missing SerialState extra (null) fails both tests instead of
		// throwing; any value other than "1" or "0" leaves the state view as the layout defines
		// it.
		if("1".equals(serialState))
		{
			serialStateText.setText("已出库");
			serialStateText.setBackgroundResource(R.drawable.out_bg);
			serialStateText.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_five));
		}
		else if("0".equals(serialState))
		{
			serialStateText.setText("在库");
			serialStateText.setBackgroundResource(R.drawable.in_bg);
			serialStateText.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_seven));
		}
		serialNo = getIntent().getStringExtra("SerialNo");
		serialRemark = getIntent().getStringExtra("SerialRemark");
		
		titleBar.setTitle("序列号跟踪");
		
		// Starts loading the first page, whose response also fills the product header.
		requestData();
	}
	
	/**
	 * Set in handle from the PRODUCT_IMG field and read by the image click listener.
	 */
	String productImageUrl = "";
	
	/**
	 * Callback for an image that ImageLoader finishes loading later; a null drawable leaves the
	 * current image in place.
	 */
	@Override
	public void onImageLoaded(ImageView imageView, Drawable imageDrawable,
			String imageUrl) {
		if(imageDrawable!=null)
		    imageView.setImageDrawable(imageDrawable);
	}
	
	/**
	 * Exactly one of the pull-down list and the no-data view is visible at any time.
	 */
	@Override
	public void showEmptyState(boolean show) {
		if(show)
		{
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}
		else {
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void reload() {
		super.reload();
	}

	@Override
	public int getLayoutId() {
		return R.layout.sn_track_list;
	}
	
	/**
	 * Uses the base class's current pageNo with the fixed page size; a JSONException while
	 * building the query is only printed, and super.requestData still runs.
	 */
	@Override
	public void requestData() {
		
		try {
			trackService.querySerialTrack(serialId, productId, pageNo, AppConstants.PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		return new SnTrackKeys(this,dataList);
	}

	/**
	 * The keys registered here include IS_CAN_VIEW, BUSI_ID and BUSI_TYPE, which onItemClick reads
	 * from each row map.
	 */
	@Override
	public void prepareViews() {
		
		fieldNames.add(SnTrackKeys.TRACK_ID);
		fieldNames.add(SnTrackKeys.BUSI_ID);
		fieldNames.add(SnTrackKeys.BUSI_NO);
		fieldNames.add(SnTrackKeys.BUSI_TYPE);
		fieldNames.add(SnTrackKeys.BUSI_TYPE_NAME);
		fieldNames.add(SnTrackKeys.BUSI_DATE);
		fieldNames.add(SnTrackKeys.WAREHOUSE_NAME);
		fieldNames.add(SnTrackKeys.CONTACT_NAME);
		fieldNames.add(SnTrackKeys.OPERATOR_NAME);
		fieldNames.add(SnTrackKeys.CREATE_DATE);
		fieldNames.add(SnTrackKeys.REMARK);
		fieldNames.add(SnTrackKeys.SN_STATE);

		fieldNames.add(ListKeys.DATA_ACCESS);

		fieldNames.add(SnTrackKeys.IS_CAN_VIEW);
	}


	/**
	 * Only a ServerResponse whose IS_SUCCESS flag is true and whose action is the serial-track
	 * query updates the screen; a failed response shows its MESSAGE in a dialog, other data is
	 * ignored, and JSON errors are only printed.
	 */
	@Override
	public void handle(Object data, MessageType actionName) {
		try {
			if(data instanceof ServerResponse)
			{
				ServerResponse response = (ServerResponse) data;
				
				if(response.getData().getBoolean(ServerResponse.IS_SUCCESS))
				{
					if(BorrowInService.ACTION_QUERY_SERIAL_TRACK.equals(response.getAction()))
					{
						JSONObject jsonObject = response.getData().getJSONObject(ServerResponse.DATA);
						String productName = jsonObject.getString(SnTrackKeys.PRODUCT_NAME);
						productNameText.setText(productName);
						
						productImageUrl = jsonObject.getString(SnTrackKeys.PRODUCT_IMG);
						if(StringUtils.isNotEmpty(productImageUrl))
					    {
							// A non-null return is shown at once; the activity is also passed as
							// listener, so onImageLoaded can set the drawable when it arrives
							// later.
							ImageLoader asyncImageLoader = new ImageLoader(this);
				        	Drawable imageDrawable = asyncImageLoader.loadDrawable(
				        			productImage
				        			, productImageUrl, this,false);
				        	if(imageDrawable!=null)
				        	    productImage.setImageDrawable(imageDrawable);
					    }
						String specification = jsonObject.getString(SnTrackKeys.PRODUCT_FORM);
						productFormText.setText(StringUtils.nullToEmpty(specification));
						String attributes = jsonObject.getString(SnTrackKeys.PRODUCT_PROPERTY);
						// The raw property string is formatted by PermissionUtil before display,
						// and null becomes empty text.
						attributeText.setText(StringUtils.nullToEmpty(PermissionUtil.formatProperty(attributes)));
						String unit = jsonObject.getString(SnTrackKeys.UNIT_NAME);
						unitText.setText(unit);
						// Serial number and remark come from the intent, not from the response.
						serialNoText.setText(serialNo);
						remarkText.setText(StringUtils.nullToEmpty(serialRemark));
						
						// Replaces the Data object with its List array so onDataLoaded finds the
						// rows under Data; for example Data {product fields, List [r1, r2]}
						// becomes Data [r1, r2], so every header field must be read before this
						// line.
						response.getData().put("Data", response.getData().getJSONObject(ServerResponse.DATA).getJSONArray("List"));
						// TRACK_ID is handed to the base list as the key field of each row.
						onDataLoaded(response,SnTrackKeys.TRACK_ID);
					}
				}
				else
				{
					sendMessageToActivity(response.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG); 
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        // Views must be bound before initTrackData writes to them and starts the request.
        initScreen();	
        initTrackData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long rowId) {
		
		// Ignores taps while a pull refresh is running and positions past the loaded rows, such as
		// a footer.
		if(!isPullRefreshing()&&position<dataList.size())
		{
			// Boolean.parseBoolean yields true only for "true" in any letter case, so any other
			// value, such as "false" or "0", shows the no-permission toast.
			String isCanView = ((Map<String,Object>)dataList.get(position)).get(SnTrackKeys.IS_CAN_VIEW).toString();
			if(!Boolean.parseBoolean(isCanView)){
				ToastUtil.show(this, "对不起，您当前无权限查看该单据", Toast.LENGTH_LONG);
			}else{
				String id = "";
				// A row without BUSI_ID, or with an empty one, leaves id empty and the tap does
				// nothing.
				if (((Map<String, Object>) dataList.get(position)).containsKey(SnTrackKeys.BUSI_ID)) {
					id = ((Map<String, Object>) dataList.get(position)).get(SnTrackKeys.BUSI_ID).toString();
				}
				if (!StringUtils.isEmpty(id)) {

					int type = StringUtils.toInt(((Map<String,Object>) dataList.get(position)).get(SnTrackKeys.BUSI_TYPE).toString());
					String pact = PermissionUtil.getMapValue(((Map<String, Object>)dataList.get(position)), ListKeys.CREATE_USER_ID);
					String pstore = PermissionUtil.getMapValue(((Map<String, Object>)dataList.get(position)), ListKeys.STORE_ID);
					String access = PermissionUtil.getMapValue(((Map<String, Object>)dataList.get(position)), ListKeys.DATA_ACCESS);
					boolean canShow = false;
					// only these bill types are checked against the data permission
					if(1==type||2==type||3==type||4==type||5==type||7==type||20==type||21==type){
						// Decides from the row's data-access level, store ID and creator ID
						// whether the current user may see this bill.
						canShow = PermissionUtil.canViewBill(access,pstore,pact);
					}else{
						canShow = true;
					}
					if(canShow){
						Intent i = new Intent();
						boolean isHasFinished = false;
						String message ="";
						// Type 6 has no detail screen here and only shows the web version notice;
						// any type not listed does nothing.
						switch(type) {
						case 1:{
							i.setAction(IntentActions.BUY_DETAIL);
							i.putExtra("BuyId", id);
							i.putExtra("CanOperate", false);
							startActivity(i);
							isHasFinished = false;
							break;
						}
						case 2:{
							i.setAction(IntentActions.BUY_RETURN_DETAIL);
							i.putExtra("ReturnId", id);
							i.putExtra("CanOperate", false);
							
							startActivity(i);
							
							isHasFinished = false;
							break;
						}
						case 3:{
							i.setAction(IntentActions.SALE_DETAIL);
							i.putExtra("SaleId", id);
							i.putExtra("CanOperate", false);
							startActivity(i);
							isHasFinished = false;
							break;
						}
						case 4:{
							i.setAction(IntentActions.SALE_RETURN_DETAIL);
							i.putExtra("ReturnId", id);
							i.putExtra("CanOperate", false);
							startActivity(i);
							isHasFinished = false;
							break;
						}
						case 5:{
							// Type 5 passes the ID under IntentKeys.BILL_ID together with
							// IsWriteBack "2" instead of a CanOperate flag.
							i.putExtra("IsWriteBack", "2");
							i.putExtra(IntentKeys.BILL_ID, id);
							i.setAction(IntentActions.GIFT_DETAIL);
							startActivity(i);
							isHasFinished = false;
							break;
						}
						case 6:
							message = "组装拆卸";
							isHasFinished = true;
							break;
						case 7:{
							i.setAction(IntentActions.TRANSFER_DETAIL);
							i.putExtra("TranId", id);
							i.putExtra("CanOperate", false);
							startActivity(i);
							isHasFinished = false;
							break;
						}
						// Types 8 to 11 open the borrow-in and borrow-out documents and their
						// returns, with no CanOperate extra.
						case 8:
							i.setAction(IntentActions.BORROW_IN_DETAIL).putExtra("LendId", id);
							startActivity(i);
							break;
						case 9:
							i.setAction(IntentActions.BORROW_OUT_DETAIL).putExtra("LendId", id);
							startActivity(i);
							break;
						case 10:
							i.setAction(IntentActions.BORROW_IN_RETURN_DETAIL).putExtra("ReturnId", id);
							startActivity(i);
							break;
						case 11:
							i.setAction(IntentActions.BORROW_OUT_RETURN_DETAIL).putExtra("ReturnId", id);
							startActivity(i);
							break;
						// Types 12 and 13 reuse the sale and purchase detail actions, passing
						// WriteBack "2" instead of CanOperate false.
						case 12:{
							i.setAction(IntentActions.SALE_DETAIL);
							i.putExtra("SaleId", id);
							i.putExtra("WriteBack", "2");
							startActivity(i);
							isHasFinished = false;
							break;
						}
						case 13:{
							i.setAction(IntentActions.BUY_DETAIL);
							i.putExtra("BuyId", id);
							i.putExtra("WriteBack", "2");
							startActivity(i);
							isHasFinished = false;
							break;
						}
						// Types 20 and 21 open stock-in and stock-out detail with the ID under
						// IOId.
						case 20:{
							i.setAction(IntentActions.IN_STOCK_DETAIL);
							i.putExtra("IOId", id);
							i.putExtra("CanOperate", false);
							startActivity(i);
							isHasFinished = false;
							break;
						}
						case 21:{
							i.setAction(IntentActions.OUT_STOCK_DETAIL);
							i.putExtra("IOId", id);
							i.putExtra("CanOperate", false);
							startActivity(i);
							isHasFinished = false;
							break;
						}
						}
						// Only type 6 sets this flag, and its label becomes the start of the alert
						// text.
						if(isHasFinished){
							alert(message + "功能请在软件网页版中查看。"
									+"\n（网页版登录地址：http://web.example/）");
						}
					}else{
						// Shown when the data-permission check for types 1 to 5, 7, 20 or 21
						// fails.
						ToastUtil.show(baseAct,
								"对不起，您当前无权限查看他人单据",Toast.LENGTH_LONG);
					}
				}
			}
		}
	}
}
