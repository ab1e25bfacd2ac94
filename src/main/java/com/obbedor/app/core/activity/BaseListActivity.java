/*
 * Shows server results as a paged, pull-to-refresh list, turning each page of response rows into
 * maps in dataList for a subclass-built adapter. onCreate sets the layout, runs initData, then
 * setupViews, which finds the PullDownView, its ListView and the no-data image and attaches the
 * adapter from createAdapter. A load-more pull is posted to the handler, raises pageNo and calls
 * requestData. onDataLoaded, called directly or through uiHandler, fills dataList, sets hasMore
 * and the footer, and clears the loading flag. reload starts again from page 1, and onRestart runs
 * it once whenever the static needReload flag is set.
 */
package com.obbedor.app.core.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.PullDownView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BaseSerialAdapter;
import com.obbedor.wise.seller.adapter.PackageKeys;
import com.obbedor.wise.seller.adapter.PackageListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseListActivity extends BaseActivity implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,PullDownView.OnPullDownListener{
	String logTag = "BaseListActivity";
	
	/**
	 * Static, so one flag is shared by every instance and subclass; onRestart clears it before
	 * reloading, so each set causes one reload.
	 */
	public static boolean needReload = false;
	
	/**
	 * Set by setupViews; onDataLoaded, endPage, showEmptyState and the pull callbacks use it
	 * without a null check.
	 */
	public PullDownView pullDownView;
	
	/**上次滚动到的位置*/
    public int lastPosition = 0;
	
	/**当前第几页*/
    public int pageNo = 1;
	
	/**是否有更多记录*/
    public boolean hasMore = false;
	
	/**子类可以创建后把该类赋值给它，该参数作为异步方式获取最新数据的标记*/
	public ArrayAdapter adapter = null;
	
	/**子类可以创建后把该类赋值给它，该参数作为异步方式获取最新数据的标记*/
	public List<Map> dataList = new ArrayList();
	
	/**子类获取数据后对相应的字段名字进行add*/
	public List fieldNames = new ArrayList();

	/**默认可以刷新*/
	public boolean refreshable = true;

	/**listView*/
	public ListView listView = null;
	
	/**没有数据时展示的View*/
	public ImageView noDataView = null;
	
	/**
	 * Created during construction, so posted Runnables run on the thread that built the activity,
	 * after the pull callback has returned.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Index into viewList of the page whose views setupViews uses; read only when viewList is
	 * non-empty.
	 */
	public int pageIndex = 0;
	
	public List viewList = new ArrayList();
	
	/**
	 * True from loadNextPage until onDataLoaded finishes, so a second load-more pull while a page
	 * is pending does not raise pageNo twice.
	 */
	public boolean loading = false;
	
	/**
	 * Rows per page for the hasMore test; 0 means AppConstants.PAGE_SIZE.
	 */
	public int pageSize = 0;
	
	public int headerCount = 0;
	
	public int totalCount = 0;
	
	/**
	 * 设置layout的id
	 * @return int
	 */
	public int getLayoutId(){
		return R.layout.base_list;
	}
	
	/**
	 * Runs after setContentView and before setupViews, so fields that setupViews or onDataLoaded
	 * read can be filled here.
	 */
	public void initData(){
		
	}
	
	/**
	 * Called by loadNextPage after pageNo is raised and by reload after it is reset to 1.
	 */
	public void requestData(){
	}
	
	/**
	 * 此方法仅对异步方式获取数据有效
	 * @param responseData 服务器响应数据
	 * @param idName 要存到数据字典里的 主键 字段名
	 * @throws JSONException
	 */
	public void onDataLoaded(ServerResponse responseData,String idName) throws JSONException {
		// The JSON must hold the success flag, and on success a data array; a missing key throws
		// JSONException out of this method before loading is cleared.
		JSONObject returnJson = responseData.getJson();

		// On failure the rows stay; the empty view shows only when the ListView reports a single
		// row.
		if (!returnJson.getBoolean(ServerResponse.KEY_SUCCESS)) {
			/** 服务器返回错误 */
			if(listView.getCount() == 1){
				showEmptyState(true);
			}else{
				showEmptyState(false);
			}

			sendMessageToActivity(returnJson.getString(ServerResponse.KEY_MESSAGE),MessageType.SHOW_DIALOG);
		}else{
			/** 服务器返回正确 */
			if (1 == pageNo)/** 如果是第一页的话，则要清空列表里的数据*/
				dataList.clear();

			JSONArray rootJsonArray = returnJson.getJSONArray(ServerResponse.KEY_DATA);

			for (int i = 0; i < rootJsonArray.length(); i++) {
				Map paramsMap = new HashMap();

				// Only keys listed in fieldNames are copied; a key absent from the element is left
				// out of the map.
				for (String fieldName : (List<String>) fieldNames) {
					if(rootJsonArray.getJSONObject(i).has(fieldName)){
						Object value = rootJsonArray.getJSONObject(i).get(fieldName);
						// A JSON null, or any value whose text is "null", is stored as "", so
						// {"Name":null} gives Name="".
						if(value != null && (!"null".equals(value.toString()))){
							paramsMap.put(fieldName,value);
						}else{
							paramsMap.put(fieldName,"");
						}
					}
				}

				try{
					// With an idName, a KEY_IS_HEADER copy goes in before a row whose idName
					// value, compared as text, differs from the last entry; ids A, A, B give
					// header A, A, A, header B, B.
					if(StringUtils.isNotEmpty(idName)){
						if(dataList.size() == 0){
							Map tempMap = new HashMap();
							tempMap.putAll(paramsMap);
							
							// Only the header copy drops SaleId; the row keeps it.
							if(tempMap.containsKey("SaleId")){
								tempMap.remove("SaleId");
							}
							
							tempMap.put(ServerResponse.KEY_IS_HEADER,true);
							dataList.add(tempMap);
						}else{
							if(!dataList.get(dataList.size()-1).get(idName).toString().equals(paramsMap.get(idName).toString())){
								Map tempMap = new HashMap();
								tempMap.putAll(paramsMap);
								
								if(tempMap.containsKey("SaleId")){
									tempMap.remove("SaleId");
								}
								
								tempMap.put(ServerResponse.KEY_IS_HEADER,true);
								dataList.add(tempMap);
							}
						}
					}
				}catch (Exception ex){
					// An exception here, such as a null idName value, is only printed; the row is
					// still added, with no header.
					ex.printStackTrace();
				}

				dataList.add(paramsMap);
			}
			
			// With pageSize 20, 20 rows set hasMore and 13 clear it, so a last page of exactly 20
			// rows still offers one more load.
			if(rootJsonArray.length() >= (pageSize == 0 ? AppConstants.PAGE_SIZE : pageSize)){
				hasMore = true;
			}else{
				hasMore = false;
			}

			listView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			listView.setVisibility(View.VISIBLE);

			if (pageNo > 1)
				listView.setSelection(totalCount - headerCount + 2);
			
			if(listView.getCount() == 1){
				showEmptyState(true);
			}else{
				showEmptyState(false);
			}
			
			// For later pages this replaces the selection set above, bringing back the row saved
			// in lastPosition.
			if(pageNo == 1){
				listView.setSelection(0);
			}else{
				listView.setSelectionFromTop(lastPosition, 0);
			}
			
			// After a first page of 20 items lastPosition is 19, the row that page 2 brings to the
			// top.
			lastPosition = adapter.getCount()-1;
			
			// A non-refreshable list never offers another page, so endPage then hides the footer.
			if(!refreshable){
				hasMore = false;
				pullDownView.finishLoading();
			}
			endPage();
		}
		loading = false;
	}

	/** Ends a page's load: the footer offers the next page only when there is one. */
	protected void endPage() {
		if (hasMore)
			pullDownView.finishLoading();
		else
			pullDownView.hiddenFooterView();
	}
	
	/**
	 * 是否显示缺省界面
	 * @param have
	 */
	public void showEmptyState(boolean have){
		LogUtil.debug(logTag, "是否有数据:"+have);

		// True means no data: the pull view is hidden and noDataView shown. large_tip, when
		// present, is hidden either way.
		if(have){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
		
		if(findViewById(R.id.large_tip) != null){
			findViewById(R.id.large_tip).setVisibility(View.GONE);
		}
	}
	
	public boolean isZeroValue(String s) {
		return "0".equals(s);
	}
	
	public boolean isPullRefreshing(){
		// A header with height sets the inherited isRefreshing flag; otherwise the flag is
		// returned as it stands, so this never clears it.
		if(pullDownView.headerParams.height > 0){
			isRefreshing = true;
			return true;
		}
		
		return isRefreshing;
	}
	
	public void prepareViews(){
	}
	
	public void setupViews() {
		prepareViews();

		// Without viewList an existing pullDownView is kept; with viewList it is always taken from
		// the page at pageIndex, so calling again after changing pageIndex switches pages.
		if(viewList.size() == 0 && pullDownView == null){
			try{
				pullDownView = (PullDownView) findViewById(R.id.pull_down_view);
			}catch(Exception ex){
				
			}
		}else if(viewList.size() > 0){
			pullDownView = (PullDownView) ((View)viewList.get(pageIndex)).findViewById(R.id.pull_down_view);
		}
	    
	    listView = pullDownView.getListView();
	    
	    
	    if(viewList.size() == 0 && noDataView == null){
			try{
				noDataView = (ImageView) findViewById(R.id.llNoDataRoot);
			}catch (Exception ex){
				
			}
	    }else if(viewList.size() > 0){
	    	noDataView = (ImageView) ((View)viewList.get(pageIndex)).findViewById(R.id.llNoDataRoot);
	    }
	    
	    pullDownView.setOnPullDownListener(this);
	    // onDataLoaded calls notifyDataSetChanged on this adapter, so a subclass must return one.
	    adapter = createAdapter();
	    listView.setAdapter(adapter);
	    
	    pullDownView.setLoadState(true,1);
	    
	    listView.setOnItemClickListener(this);
	    
	    listView.setOnItemLongClickListener(this);
	    
	}
	
	public ArrayAdapter createAdapter() {
		return null;
	}
	
	@Override
	public void handle_error(Object data, MessageType messageType) {
		// Only a failed ServerResponse or non-response data shows the empty view; loading is not
		// touched.
		if(data instanceof ServerResponse){
			ServerResponse responseData = (ServerResponse) data;
	
			try {
				JSONObject returnJson = responseData.getJson();
				
				if(!returnJson.getBoolean(ServerResponse.KEY_SUCCESS)){
					//如果是服务器返回错误，则显示缺省页面
					showEmptyState(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			showEmptyState(true);
		}
	}
	
	public void loadData(){
		LogUtil.debug(logTag, "执行了：loadData方法");
	}

	@Override
	public boolean isLock() {
		return state == 3;
	}
	
	/**
	 * 如果需要刷新功能，请在子类中按此相同方式覆盖该方法，
	 */
	@Override
	public void onRefresh() {
		LogUtil.debug(logTag, "执行了：onRefresh方法");
		// No data is fetched here. The pull view is only reset: the list, its rows and its footer
		// stay as the last page's load left them.
		handler.post(new Runnable() {
			public void run() {
				lastPosition = 0;
				pullDownView.setLoadState(false, 2);
				pullDownView.finishLoading();
				loading = false;
				endPage();
			}
		});
	}

	@Override
	public void onLoadMore() {
		LogUtil.debug(logTag, "执行了：more方法");
		handler.post(new Runnable() {
			public void run() {
			    if(hasMore){
			    	pullDownView.setLoadState(false, 3);
			    	
			    	loadNextPage();
			    }else{
			    	pullDownView.finishLoading();
			    }
			}
		});
	}
	
	private void loadNextPage()
	{
		if (loading) return;
		loading = true;
		// Raised before requestData so the request sees the new page, and onDataLoaded appends
		// instead of clearing.
		pageNo++;
		
		requestData();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData may fill fields that setupViews reads, and setupViews needs the layout set
		// first.
		setContentView(getLayoutId());
		
		initData();
		
		setupViews();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return false;
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		
		if(needReload){
			needReload = false;
			reload();
		}
	}
	
	public  void reload(){
		LogUtil.info("BaseList","reload");
		adapter = createAdapter();
        listView.setAdapter(adapter);
        
        // The static selection sets are cleared only when the new adapter is a BaseSerialAdapter.
        if(adapter instanceof BaseSerialAdapter){
			BaseSerialAdapter.selectedItems.clear();
			PackageListAdapter.selectedItems.clear();
			PackageKeys.selectedKeys.clear();
		}
        
        // Reset before requestData so the first page is asked for and onDataLoaded clears dataList
        // again.
        pageNo = 1;
		dataList.clear();
		
		requestData();
		
		ToastUtil.show(this);
	}
		
	/**
	 * Expects the ServerResponse as a Serializable under "data" in the message Bundle; a
	 * JSONException passes msg.obj to handle_error instead.
	 */
	Handler uiHandler = new Handler(){
		public void handleMessage(Message msg) {
			try {
				Bundle b = msg.getData();
				ServerResponse serverResponse = (ServerResponse)b.getSerializable("data");
				onDataLoaded(serverResponse,"");
			} catch (JSONException e) {
				handle_error(msg.obj,MessageType.REQUST_ERROR);
				e.printStackTrace();
			}
		}
	};
}
