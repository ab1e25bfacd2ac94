/*
 * Lets the user view or edit a product's opening stock for each warehouse, then sends it back to
 * the calling screen. On start it reads product details from the launching intent. It builds one
 * row per warehouse, either from a JSON array passed in the intent or from a server reply handled
 * in handle. Rows go into initialRows and are attached three at a time, with more added as the
 * user touches the scroll view. The title bar's save button runs collectInitStock, which validates
 * every row, rebuilds initStockArray and finishes, either at once or after server stock checks.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.app.core.views.WarehouseRowView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.AppRecommendService;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputInitialValueActivity extends BaseActivity implements
        View.OnClickListener,View.OnTouchListener{
	private  String productId;//商品id
	private  TitleBarView titleBar = null;
	/**
	 * Holds every WarehouseRowView built by populateRows, in the same order as initStockArray;
	 * collectInitStock reads them all, even rows not yet attached to warehouseList.
	 */
	private  List initialRows = new LinkedList();//存储期初信息和仓库信息的行View
	private  int isDecimal = 1;//商品是否支持小数

	private  String unitName = "";
	private  LinearLayout warehouseList;
	private  int snManageSelect = 0; //商品是否已选择序列号管理
	private  ScrollView scrollView = null;//整个滚动视图
	/**
	 * Set true once every row is attached (or when there are fewer than 4 rows), after which
	 * touches no longer add views.
	 */
	private  boolean oneTime = false;
	/**
	 * Index of the last block of three rows attached; the next rows to attach start at page*3.
	 */
	private  int page = 1;//存储当前页数
	private  BorrowInService dataService = new BorrowInService(
			InputInitialValueActivity.this);

	private  JSONArray snInfo = null;//序列号信息
	/**
	 * One JSON object per warehouse with WarehouseId, BranchId, names, InitStock, InitPrice and
	 * InitAmt; replaced by the collected rows on save and sent back as the result.
	 */
	private  JSONArray initStockArray = null;//期初信息和仓库信息

	/**
	 * Starts true and is changed only by the SystemConfig.SysConfig reply; while true, saving
	 * finishes without the per-warehouse stock check.
	 */
	private  boolean isPageConfig = true;//是否开启分页功能

	/**
	 * Reset to 0 before each check round and on any failing reply; the screen finishes when it
	 * reaches the length of initStockArray.
	 */
	private  int checkNums = 0; //循环检验商品库存量计数器，停止检验变量

	private  List tempList = new ArrayList();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_initial_value);
		initview();
	}

	/**
	 * Linear search that returns the index of the first entry with that WarehouseId, or -1;
	 * initStockArray must be non-null, and an entry without WarehouseId throws.
	 */
	private int isWhichOneWarehouse(String warehouseId) throws JSONException{//取后台返回的仓库ID，判断所选ID是第几个
		int length = initStockArray.length();
		for(int i=0;i<length;i++){
			String wId = initStockArray.getJSONObject(i).getString("WarehouseId");
			if(wId.equals(warehouseId)){
				return  i;
			}
		}
		return -1;
	}
	/**
	 * Multiplies before formatting, e.g. 3 and 2.5 give 7.5, which StringUtils.formatMoney then
	 * formats.
	 */
	private String multiply(double d,double d2){
		double d3 = d*d2;
		return StringUtils.formatMoney(d3);
	}
	/**
	 * Returns the SNCount of the first snInfo entry with a matching WarehouseId, or 0 when snInfo
	 * is null or nothing matches; entries that fail to parse are logged and skipped.
	 */
	private int getSNCount(String warehouseId){//从前一页得到的仓库序列号数组取得此仓库的序列号数量
		int num = 0;
		if(snInfo != null){
			for(int i =0;i<snInfo.length();i++){
				try {
					if(warehouseId.equals(snInfo.getJSONObject(i).getString("WarehouseId"))){
						num = snInfo.getJSONObject(i).getInt("SNCount");
						return  num;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return num;
	}
     private void initview(){
    	 // User type 2 hides the multi-unit text and shows a store-only tip.
    	 if(2 == PermissionUtil.getUserType()){//员工登录
    		 findViewById(R.id.multiUnitTV).setVisibility(View.GONE);
    		 ((TextView)findViewById(R.id.tip)).setText("期初库存是您在使用软件前的店面库存情况。");
    	 }
    	 warehouseList = (LinearLayout)findViewById(R.id.warehouseList);
    	 scrollView = (ScrollView)findViewById(R.id.all);
    	 scrollView.setOnTouchListener(this);
    	 titleBar = (TitleBarView)findViewById(R.id.titleBar);
		 titleBar.setTitle("期初库存");
    	 titleBar.addRightButton(R.drawable.title_finish_btn
				, new SaveClickListener(InputInitialValueActivity.this)
				, "保存");
		 // Runs last because populateRows attaches views to warehouseList and changes titleBar,
		 // which must be found first.
		 handleInfoFromIntent();
     }
     
     private void handleInfoFromIntent(){
    	 //获取从编辑和添加商品页面传过来的数据
    	 Intent intent = getIntent();
    	 productId = intent.getStringExtra("ProductId");
    	 subclassType = intent.getStringExtra("ClassType");	  
    	 isDecimal = intent.getIntExtra("IsDecimal",1);
    	 unitName = intent.getStringExtra("unitName");//单位名称
		 // A parse failure leaves snInfo null, which turns off the serial-number fill in
		 // populateRows.
		 if(intent.hasExtra("SNWarehouseList")){
			 try {
				 snInfo = new JSONArray(intent.getStringExtra("SNWarehouseList"));
			 } catch (JSONException e) {
				 e.printStackTrace();
			 }
		 }
    	 // A passed-in array takes priority and rows are drawn at once; otherwise the server is
    	 // asked and rows are drawn when handle gets the reply. If the passed-in array fails to
    	 // parse, no rows are drawn and no query is sent.
    	 if(intent.hasExtra("WarehouseInitStockArray")){
    		 try {
        		 initStockArray = new JSONArray(intent.getStringExtra("WarehouseInitStockArray"));
        		 populateRows();//更新页面数据
        	 } catch (JSONException e) {
        		 e.printStackTrace();
        	 }
    	 }else{
    		 queryProductInit();//更新页面数据
    	 }
    	 // Branches are requested in both cases.
    	 queryBranchs();
     }
     
     final void collectInitStock(){//收集各仓库下的期初信息，并且信息检验合法后，判断是否大于序列号数量
      	   JSONArray jArray = new JSONArray();
      	   // Any failed check returns from inside the loop, leaving initStockArray unchanged and
      	   // the screen open so the user can correct the row.
      	   int length = initialRows.size();
      	   for(int index=0;index< length;index++)
      	   {
      		   String branchId = ((WarehouseRowView)initialRows.get(index)).getBranchId();
      		   String warehouseId = ((WarehouseRowView)initialRows.get(index)).getWarehouseId();
      		   String warehouseName = ((WarehouseRowView)initialRows.get(index)).getWarehouseName();
      		   String initCount = ((WarehouseRowView)initialRows.get(index)).getInitCount();
      		   String initPrice = ((WarehouseRowView)initialRows.get(index)).getInitPrice();
      		   String branchName = ((WarehouseRowView)initialRows.get(index)).getBranchName();
      		   String initMoney = ((WarehouseRowView)initialRows.get(index)).getInitMoney();
      		   JSONArray checkArray = new JSONArray();

    		   // Needs at least two of count, price and amount. For example, with only the count
    		   // filled, the third condition (amount and price both empty) is true, so the row is
    		   // rejected.
    		   if((StringUtils.isEmpty(initCount) && StringUtils.isEmpty(initPrice))
  				|| (StringUtils.isEmpty(initCount) && StringUtils.isEmpty(initMoney))
  				|| (StringUtils.isEmpty(initMoney) && StringUtils.isEmpty(initPrice))
    		   )//数量、单价、金额至少填写两项
    		   {
    			   ToastUtil.show(InputInitialValueActivity.this, "期初信息至少填写2项",
						Toast.LENGTH_LONG);
					return;
    		   }
    		   if(StringUtils.isNotEmpty(initCount)){//期初数量存在
    			  // When decimals are not allowed, the count must pass DateUtil.isInteger. The
    			  // four branches differ only in the message: non-employee messages name the
    			  // warehouse, and messages for an empty unitName suggest going back to choose a
    			  // unit.
    			  if(isDecimal == 0)//商品不允许小数类型
      		       {
    				if(2 != PermissionUtil.getUserType() && !unitName.equals("")){//老板回来+单位已选择
    					if(!DateUtil.isInteger(initCount)){
    						alert("仓库："+warehouseName+"\n"+"单位为 "+unitName+" 时,期初库存数量必须输入整数");
     					    return;
    					 }
    				}else if(2== PermissionUtil.getUserType() && !unitName.equals("")){//员工回来+单位已选择
    					if(!DateUtil.isInteger(initCount)){
    						alert("单位为 "+unitName+" 时,期初库存数量必须输入整数");
     					    return;
    					 }
    				}else if(2 != PermissionUtil.getUserType() && unitName.equals("")){//老板回来+单位未被选择
    					if(!DateUtil.isInteger(initCount)){
    						alert("仓库："+warehouseName+"\n"+"您还未选择单位，期初库存数量必须输入整数或者返回上一页选择单位");
     					    return;
    					 }
    				}else{
    					if(!DateUtil.isInteger(initCount)){
    						alert("您还未选择单位，期初库存数量必须输入整数或者返回上一页选择单位");
     					    return;
    					 }
    				}
      		        }
    			   if(StringUtils.isNotEmpty(initCount))
	               {
	            	   try {
	            		   // Employees (type 2) see field names without the warehouse prefix. Each
	            		   // spec is optional; the count uses data type 17 and price and amount
	            		   // use 4, as FieldValidator reads them.
	            		   String keyName = 2 == PermissionUtil.getUserType() ?
	            				   "期初库存数量" : warehouseName+"期初库存数量";
       					   checkArray.put(new JSONObject()
          			    .put(FieldValidator.KEY_DISPLAY_NAME, keyName)
          			    .put(FieldValidator.KEY_REQUIRED, false)
          			    .put(FieldValidator.KEY_VALUE, initCount)
          			    .put(FieldValidator.KEY_TYPE, 1)
          			    .put(FieldValidator.KEY_DATA_TYPE, 17));//检验数据合法化
       			    } catch (JSONException e1) {
       					e1.printStackTrace();
       			    }
	              }
    		   }
    		   if(StringUtils.isNotEmpty(initPrice)){
    			 try {
    				 String keyName = 2 == PermissionUtil.getUserType() ?
    						 "期初成本价" : warehouseName+"期初成本价";
    				 checkArray.put(new JSONObject()
        			    .put(FieldValidator.KEY_DISPLAY_NAME, keyName)
        			    .put(FieldValidator.KEY_REQUIRED, false)
        			    .put(FieldValidator.KEY_VALUE, initPrice)
        			    .put(FieldValidator.KEY_TYPE, 1)
        			    .put(FieldValidator.KEY_DATA_TYPE, 4));//检验商品价格是否合法化
    			} catch (JSONException e) {
    					e.printStackTrace();
    			}
    		   }
    		   if(StringUtils.isNotEmpty(initMoney)){
    			 try {
    				 String keyName = 2 == PermissionUtil.getUserType() ?
    						 "期初总金额" : warehouseName+"期初总金额";
    				 checkArray.put(new JSONObject()
        			    .put(FieldValidator.KEY_DISPLAY_NAME, keyName)
        			    .put(FieldValidator.KEY_REQUIRED, false)
        			    .put(FieldValidator.KEY_VALUE, initMoney)
        			    .put(FieldValidator.KEY_TYPE, 1)
        			    .put(FieldValidator.KEY_DATA_TYPE, 4));//检验商品价格是否合法化
    			} catch (JSONException e) {
    					e.printStackTrace();
    			}
    		   }
    		   //检验数据完成
    		   JSONObject json = FieldValidator.validate(checkArray);
    		   // Shows the first validation error and stops. If the result has no success flag,
    		   // the JSONException is only logged and the row is accepted.
    		   try {
    			   if(!json.getBoolean(FieldValidator.KEY_SUCCESS_FLAG))
    			   {
    				   alert(json.getString(FieldValidator.KEY_ERROR_MESSAGE));
    				   return;
    			   }
    		    } catch (JSONException e) {
    				e.printStackTrace();
    		    }
                // Blank fields are stored as "0", and ProductCount repeats InitStock. For example,
                // count 10, price 2 and a blank amount give InitStock "10", InitPrice "2", InitAmt
                // "0", ProductCount "10"; the amount is not computed here.
                JSONObject jObj = new JSONObject();
                try {
    				 jObj.put("BranchId", branchId);
    				 jObj.put("WarehouseId", warehouseId);
    				 jObj.put("WarehouseName", warehouseName);
    				 jObj.put("BranchName", branchName);
    				 jObj.put("InitStock", 
    						 StringUtils.isEmpty(initCount)
								? "0" : initCount);
    				 jObj.put("InitPrice",
    						 StringUtils.isEmpty(initPrice)
    						 ? "0" : initPrice);
    				 jObj.put("InitAmt", 
    						 StringUtils.isEmpty(initMoney)
    						 ? "0" : initMoney);
    				 jObj.put("ProductCount",
    						 StringUtils.isEmpty(initCount)
		    				 ? "0" : initCount);
    				 jArray.put(jObj);
    			 } catch (JSONException e) {
    				e.printStackTrace();
    			 }
	       }//填写期初信息和仓库信息完毕，将JSONArray存放到本地变量
	     // Reached only when every row passed, since any failure returned above.
	     initStockArray = jArray;
	     if(isPageConfig){//不需要级联，直接返回
	    	 finishWithResult();
	     }
	     else{//级联判断是否能操作以免库存量小于0
	    	 // Cleared before sending requests so that passes from an earlier save do not count
	    	 // toward this one.
	    	 checkNums = 0;
	    	 queryMerchandiseInventory();//做库存操作，可能会出现库存小于0的情况，所以异步判断完成后再通知前一页
	    	}
	   }
     
     private void queryProductInit(){//进入有编辑商品时存在的商品详情为了获取期初信息
    	 try {
    		 // User type 1 at headquarters sends an empty branch id; everyone else sends the
    		 // session's branch. querySplit is "0" only when ClassType is AddMerchandise.
    		 String branchId = (1 == PermissionUtil.getUserType()
    				 && AppSession.getInstance().isHeadquarters()) ? ""
    				 : AppSession.getInstance().getBranchId();
    		 String querySplit = "AddMerchandise".equals(subclassType) ? "0" : "";
    		 dataService.requestInitStockInfo(productId,
    				 branchId, querySplit);
    	 } catch (JSONException e) {
         	e.printStackTrace();
        }
     }
     
     private void queryBranchs(){
    	 try{
    		  // A local service instance that shadows the dataService field, keyed by the
    		  // session's account id.
    		  AppRecommendService dataService =
        			new AppRecommendService(InputInitialValueActivity.this);
        	  dataService.loadBranches(AppSession.getInstance().getAccountId());
    	 }catch (JSONException e) {
         	e.printStackTrace();
        }
     }
     
     /**
      * Sends one request per warehouse; each reply is checked on its own in handle's product-count
      * branch.
      */
     private void queryMerchandiseInventory(){
    	 int length = initStockArray.length();
    	 for(int i=0;i<length;i++){
    		 try {
    			 dataService.requestProductCountByWarehouse(productId,
    					 initStockArray.getJSONObject(i).getString("WarehouseId"));
    		 } catch (JSONException e) {
    			 e.printStackTrace();
    		 }
    	 } 
     }
     
     private void loadMoreRecords(){
    	 // Does nothing until there are more than three rows and some are still unattached.
    	 if(!oneTime && initialRows!=null && initialRows.size()>3)
         {
      	   // Example with 8 rows and page 1: length is min(6, 8) = 6, so rows 3 to 5 are added and
      	   // page becomes 2. On the next touch length is 8, rows 6 and 7 are added, and since 9 >=
      	   // 8, oneTime becomes true.
      	   int length = (page+1)*3 >= initialRows.size() ? initialRows.size() : (page+1)*3;//基本可以看到第二页和第一页
      	   for(int i = page*3;i<length;i++)
      	   {
      		   warehouseList.addView((View)initialRows.get(i));
      	   }

          if((page+1)*3< initialRows.size()){
       	         page++;
          }else{
       	         oneTime = true;
          }
        }
     }
     
     @Override
 	 public void handle(Object message, MessageType messageType) {
 		try {
 			if (message instanceof ServerResponse) {
 				ServerResponse response = (ServerResponse) message;
 				// Successful replies are sent to a branch by method name and then return; a failed
 				// reply shows its server message as a dialog. Messages that are not a
 				// ServerResponse are ignored.
 				if (response.getJson().getBoolean(ServerResponse.KEY_SUCCESS)) {
 					if(BorrowInService.METHOD_QUERY_INIT_STOCK.equals(response.getMethod()))//返回库存列表
                  	{
                  		JSONArray data = response.getJson().getJSONArray(ServerResponse.KEY_DATA);
                  		//期初信息的解析
                		setInitStockArray(data);
                        //根据期初信息更新仓库信息
                		populateRows();
                  	}else if("SystemConfig.SysConfig".equals(response.getMethod())){
                  		// Paging stays on only when ConfigValue is exactly "1".
                  		JSONObject con = response.getJson().getJSONObject("Data");
                  		String configValue = con.getString("ConfigValue");
                  		isPageConfig = configValue.equals("1");
                  	}else if("ACT_getProductCountByWarehouseIdProductId".equals(response.getMethod())){//查询商品库存量
                  	    JSONObject jO = response.getJson().getJSONObject(ServerResponse.KEY_DATA);
              		    String  warehouseId = jO.getString("WarehouseId");
              		    int wherePosi = isWhichOneWarehouse(warehouseId);
              		    if(wherePosi != -1){
              		    	// The new stock would be server stock minus the server's opening stock
              		    	// plus the entered opening stock. For example, 5 - 8 + 2 = -1 is
              		    	// rejected with a toast and resets the counter, while an entry of 3
              		    	// gives 0 and passes.
              		    	double initCountOfView = Double.valueOf(
              				  initStockArray.getJSONObject(wherePosi).getString("InitStock"));//当前仓库基础信息中初始库存数量
              		    	double  stockCount = Double.valueOf(jO.getString("StockCount"));//当前仓库库存量
              		    	double  InitStock = Double.valueOf(jO.getString("InitStock"));//当前仓库视图中初始库存
              		    	if(stockCount - InitStock + initCountOfView < 0){
              		    		ToastUtil.show(InputInitialValueActivity.this,"修改将导致商品库存为负，无法保存"
               					   ,Toast.LENGTH_LONG);
              		    		checkNums = 0;
              		    	}else{
              		    		checkNums++;
              		    	}
              		    }else{//找不到相应的仓库，直接返回上一页
              		    	// A reply for a warehouse not in the array finishes at once, whatever
              		    	// replies are still pending.
              		    	finishWithResult();
              		    	return;
              		    }
              		    // Finishes only after every warehouse has passed since the last reset, so
              		    // one failure needs a new save to finish.
              		    if(checkNums == initStockArray.length()){
              		    	finishWithResult();
              		    }
                  	}
 					return;
 				}				
 				sendMessageToActivity(response.getJson().getString(ServerResponse.KEY_MESSAGE),
 						MessageType.SHOW_DIALOG);
 			}
 		} catch (JSONException e) {
 			e.printStackTrace();
 		}
 	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Only the scroll view registers this listener; returning false lets it go on scrolling
		// normally.
		int id = v.getId();
		switch(id){
		   case R.id.all:
			   loadMoreRecords();
			   break;
		}
		return false;
	}
	
	public  void populateRows() {//填充期初信息和仓库信息
		// With no data it returns before the title bar button is set.
		if(initStockArray == null || initStockArray.length() == 0) return;//仓库视图无信息时，直接跳出
		// Read from the intent again on each call.
		snManageSelect = getIntent().getIntExtra("snManageSelect", 0);
		int length = initStockArray.length();
		for(int index=0; index<length; index++)
		{
			WarehouseRowView  iV = new WarehouseRowView
					(InputInitialValueActivity.this);
			// Outside ViewMerchandiseDetail, rows are editable, but the count field is locked when
			// isOpenSn is set and snManageSelect is 1; in detail view the whole row is disabled.
			if(!subclassType.equals("ViewMerchandiseDetail"))//编辑状态
			{
				if(isOpenSn
                		&& snManageSelect == 1)//商品已提交且不能编辑期初
                {
                	iV.setInitCountEnabled(false);
                }else{
                	iV.setInitCountEnabled(true);
                }
			}else{
				iV.setFormEnabled(false);
			}
			try {
				JSONObject jObj = initStockArray.getJSONObject(index);
				// In serial-number mode, the count becomes this warehouse's serial count and the
				// amount becomes count times InitPrice. For example, 4 serials at price 2.5 give
				// InitStock 4 and InitAmt 10 after formatting. These writes change the object
				// inside initStockArray.
				if(isOpenSn
                		&& snManageSelect == 1
                		&& (state == 0 || 2 == PermissionUtil.getUserType())//没提交或者员工登录
                		&& !subclassType.equals("ViewMerchandiseDetail")
                		&& snInfo != null)
                {
					int SNCount = getSNCount(jObj.getString("WarehouseId"));
					String initMoney = multiply(SNCount,jObj.getDouble("InitPrice"));//期初数量精品为序列号数量，金额为数量*价格
					jObj.put("InitStock", StringUtils.formatCount(SNCount));
					jObj.put("InitAmt", initMoney);
                }
				if(!subclassType.equals("ViewMerchandiseDetail")){//编辑状态
				     // Stock is formatted as a quantity, amount as money, and price is passed
				     // through as its raw string.
				     iV.setData(jObj.getString("BranchId"), jObj.getString("WarehouseId"), 
						    jObj.getString("BranchName"), jObj.getString("WarehouseName"),
						    StringUtils.formatQuantity(jObj.getDouble("InitStock")),
						    jObj.get("InitPrice").toString(), 
						    StringUtils.formatMoney(jObj.getDouble("InitAmt")));
				}else{//查看详情状态
					 iV.setData(jObj.getString("BranchId"), jObj.getString("WarehouseId"), 
						    jObj.getString("BranchName"), jObj.getString("WarehouseName"),
						    StringUtils.formatQuantity(jObj.getDouble("InitStock")),
						    jObj.get("InitPrice").toString(), 
						    StringUtils.formatMoney(jObj.getDouble("InitAmt")));
				}
				//如果是停用分支就要显示停用的标志，而且不能操作
             	 String isStop = PermissionUtil.getJsonValue(jObj,"IsStop");
             	 // An IsStop value of "1" marks the row's branch as stopped.
             	 if("1".equals(isStop))
             	 {
             		 iV.markStopped();
             	 }
			} catch (JSONException e) {
				e.printStackTrace();
			}//填充数据完毕
			// The row is kept even if reading its JSON failed; only the first three rows are
			// attached here.
			initialRows.add(iV);
			if(index < 3)
			   warehouseList.addView(iV);
		}
		// Fewer than four rows means every row is already attached.
		if(initialRows.size() < 4){
			oneTime = true; 
		}

		// The right button flag is true in edit mode and false in detail view.
		if(!subclassType.equals("ViewMerchandiseDetail")){//编辑状态
			titleBar.setBtnRightFirst(true);
		}else{
		    titleBar.setBtnRightFirst(false);
		}
	}
	
	public  void setInitStockArray
	(JSONArray data) throws JSONException{
            // Entries are the objects from data, with the seven keys written again on them; a
            // missing key throws and stops the copy. A null data leaves an empty array.
            initStockArray = new JSONArray();
            if(data != null)
            {
           	 for(int i=0;i<data.length();i++){
           		 JSONObject jO = data.getJSONObject(i);
           		 jO.put("WarehouseId", data.getJSONObject(i).get("WarehouseId"));
           		 jO.put("WarehouseName", data.getJSONObject(i).get("WarehouseName"));
           		 jO.put("BranchId", data.getJSONObject(i).get("BranchId"));
           		 jO.put("BranchName", data.getJSONObject(i).get("BranchName"));
           		 jO.put("InitStock",  data.getJSONObject(i).get("InitStock"));
           		 jO.put("InitPrice",  data.getJSONObject(i).get("InitPrice"));
           		 jO.put("InitAmt",  data.getJSONObject(i).get("InitAmt"));
           		 initStockArray.put(jO);
           	 }
            }
	}

    public void finishWithResult(){//跳转到前一页面携带初始库存信息
   	     Intent i = new Intent();
     	 i.setAction(IntentActions.INIT_STOCK_RESULT);
     	 LogUtil.log("listJSONArray", initStockArray.toString());
     	 i.putExtra("WarehouseInitStockArray", initStockArray.toString());
     	 /*###调用MerchandiseSaveActivity中的价格已改变变量###*/
     	 MerchandiseSaveActivity.isPriceChanged = true;
     	 // Uses the same WarehouseInitStockArray key that handleInfoFromIntent reads, so reopening
     	 // this screen with the returned string restores the rows.
     	 setResult(Activity.RESULT_FIRST_USER, i);
     	 finish();
    }

	/**
	 * The title bar's save button: checks and keeps the beginning stock of each warehouse.
	 */
	static class SaveClickListener implements View.OnClickListener {
		/**
		 * Keeps a strong reference to the activity for as long as the title bar holds this
		 * listener.
		 */
		InputInitialValueActivity activity;

		SaveClickListener(InputInitialValueActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Each click runs the full validation and save again.
			activity.collectInitStock();
		}
	}
}
