/*
 * Paged, pull-to-refresh list screen with three tabs: each tab has its own page number, hasMore
 * flag, adapter, rows, field names, ListView, no-data view, scroll position and PullDownView,
 * numbered 0 to 2, and currentTab picks which set a method reads and writes. viewList holds the
 * tab pages, which TabPagerAdapter can hand to a ViewPager. setupViews wires only the current tab,
 * so reload wires a tab the first time it runs on it. A load-more pull raises the current tab's
 * page and calls requestData, and onDataLoaded appends the response to that tab's rows and sets
 * its hasMore and footer. The loading guard, pageSize, headerCount and totalCount are shared by
 * all tabs.
 */
package com.obbedor.app.core.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseTabListActivity extends BaseActivity implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,PullDownView.OnPullDownListener{
	String logTag = "BaseTabListActivity";
	
	/**
	 * Static, so one flag is shared by every instance and subclass; onRestart clears it before
	 * reloading, so each set causes one reload of the current tab.
	 */
	public static boolean needReload = false;
		
	/**当前第几页*/
    public int pageNo0 = 1;
	
	/**当前第几页*/
    public int pageNo1 = 1;
	
	/**当前第几页*/
    public int pageNo2 = 1;
	
	/**是否有更多记录*/
    public boolean hasMore0 = false;
	
	/**是否有更多记录*/
    public boolean hasMore1 = false;
	
	/**是否有更多记录*/
    public boolean hasMore2 = false;
	
	/**子类可以创建后把该类赋值给它，该参数作为异步方式获取最新数据的标记*/
	public ArrayAdapter adapter0 = null;
	
	/**子类可以创建后把该类赋值给它，该参数作为异步方式获取最新数据的标记*/
	public ArrayAdapter adapter1 = null;
	
	/**子类可以创建后把该类赋值给它，该参数作为异步方式获取最新数据的标记*/
	public ArrayAdapter adapter2 = null;
	
	/**子类可以创建后把该类赋值给它，该参数作为异步方式获取最新数据的标记*/
	public List dataList0 = new ArrayList();
	
	/**子类可以创建后把该类赋值给它，该参数作为异步方式获取最新数据的标记*/
	public List dataList1 = new ArrayList();
	
	/**子类可以创建后把该类赋值给它，该参数作为异步方式获取最新数据的标记*/
	public List dataList2 = new ArrayList();
	
	/**子类获取数据后对相应的字段名字进行add*/
	public List fieldNames0 = new ArrayList();
	
	/**子类获取数据后对相应的字段名字进行add*/
	public List fieldNames1 = new ArrayList();
	
	/**子类获取数据后对相应的字段名字进行add*/
	public List fieldNames2 = new ArrayList();

	/**默认可以刷新*/
	public boolean refreshable = true;

	/**listView*/
	public ListView listView0 = null;
	
	/**listView*/
	public ListView listView1 = null;
	
	/**listView*/
	public ListView listView2 = null;
	
	/**没有数据时展示的View*/
	public ImageView noDataView0 = null;
	
	/**没有数据时展示的View*/
	public ImageView noDataView1 = null;
	
	/**没有数据时展示的View*/
	public ImageView noDataView2 = null;
	
	/**上次滚动到的位置*/
	public int lastPosition0 = 0;

	/**上次滚动到的位置*/
	public int lastPosition1 = 0;
	
	/**上次滚动到的位置*/
	public int lastPosition2 = 0;
	
	/**
	 * Created during construction, so posted Runnables run on the thread that built the activity,
	 * after the pull callback has returned.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Selects the tab set. For a value outside 0 to 2 the methods touch no tab, except the footer
	 * step in onDataLoaded, which falls back to the third tab.
	 */
	public int currentTab = 0;
	
	/**
	 * setupViews reads the view at index currentTab, so this list must hold at least currentTab+1
	 * pages before onCreate reaches setupViews.
	 */
	public List viewList = new ArrayList();
	
	public boolean loading0 = false;
	
	public boolean loading1 = false;
	
	public boolean loading2 = false;
	
	/**
	 * One guard for all tabs: set by loadNextPage and cleared by onDataLoaded and handle_error, so
	 * while any tab waits for a page, load-more on every tab is ignored.
	 */
	public boolean loading = false;
	
	/**
	 * Rows per page for every tab's hasMore test; 0 means AppConstants.PAGE_SIZE.
	 */
	public int pageSize = 0;
	
	/**
	 * headerCount and totalCount are read only in the scroll offset applied for pages after the
	 * first.
	 */
	public int headerCount = 0;
	
	public int totalCount = 0;
	
	/**
	 * 设置layout的id
	 * @return int
	 */
	public int getLayoutId(){
		return R.layout.base_list;
	}
	
	public void initData(){
		
	}
	
	public void requestData() {}
	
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
		
		// On failure the current tab's rows stay; its empty view shows only when its ListView
		// reports a single row, and the server message goes out as a dialog.
		if (!returnJson.getBoolean(ServerResponse.KEY_SUCCESS)) {
			/** 服务器返回错误 */
			if(currentTab == 0){
				if(listView0.getCount() == 1){
					showEmptyState(true);
				}else{
					showEmptyState(false);
				}
			}else if(1 == currentTab){
				if(listView1.getCount() == 1){
					showEmptyState(true);
				}else{
					showEmptyState(false);
				}
			}else if(2 == currentTab){
				if(listView2.getCount() == 1){
					showEmptyState(true);
				}else{
					showEmptyState(false);
				}
			}

			sendMessageToActivity(returnJson.getString(ServerResponse.KEY_MESSAGE),MessageType.SHOW_DIALOG);
		}else{
			/** 服务器返回正确 */

			JSONArray rootJsonArray = returnJson.getJSONArray(ServerResponse.KEY_DATA);

			// Rows are appended to the current tab's list even for a first page; reload is what
			// clears that list beforehand.
			for (int i = 0; i < rootJsonArray.length(); i++) {
				Map paramsMap = new HashMap();
				if(currentTab == 0){
					// Only keys in the tab's own field list that exist in the element are copied;
					// a JSON null or any value whose text is "null" is stored as "".
					for (String fieldName : (List<String>) fieldNames0) {
						if(rootJsonArray.getJSONObject(i).has(fieldName)){
							Object value = rootJsonArray.getJSONObject(i).get(fieldName);
							if(value != null && (!"null".equals(value.toString()))){
								paramsMap.put(fieldName,value);
							}else{
								paramsMap.put(fieldName,"");
							}
						}
					}
					
					// With an idName, a KEY_IS_HEADER copy of the row goes in before it when the
					// list is empty or the last entry's idName value differs; here the copy keeps
					// every key and nothing is caught.
					if(StringUtils.isNotEmpty(idName)){
						if(dataList0.size() == 0){
							Map tempMap = new HashMap();
							tempMap.putAll(paramsMap);
							tempMap.put(ServerResponse.KEY_IS_HEADER,true);
							dataList0.add(tempMap);
						}else{
							// Values are compared with equals, not as text, so an Integer 5 and a
							// String "5" differ and start a new group; a last entry without an
							// idName value throws NullPointerException out of this method.
							if(!((Map)dataList0.get(dataList0.size()-1)).get(idName).equals(paramsMap.get(idName))){
								Map tempMap = new HashMap();
								tempMap.putAll(paramsMap);
								tempMap.put(ServerResponse.KEY_IS_HEADER,true);
								dataList0.add(tempMap);
							}
						}
					}
					
					dataList0.add(paramsMap);
				}else if(1 == currentTab){
					// Tab 1 repeats the tab 0 steps on fieldNames1 and dataList1.
					for (String fieldName : (List<String>) fieldNames1) {
						if(rootJsonArray.getJSONObject(i).has(fieldName)){
							Object value = rootJsonArray.getJSONObject(i).get(fieldName);
							if(value != null && (!"null".equals(value.toString()))){
								paramsMap.put(fieldName,value);
							}else{
								paramsMap.put(fieldName,"");
							}
						}
					}
					
					if(StringUtils.isNotEmpty(idName)){
						if(dataList1.size() == 0){
							Map tempMap = new HashMap();
							tempMap.putAll(paramsMap);
							tempMap.put(ServerResponse.KEY_IS_HEADER,true);
							dataList1.add(tempMap);
						}else{
							if(!((Map)dataList1.get(dataList1.size()-1)).get(idName).equals(paramsMap.get(idName))){
								Map tempMap = new HashMap();
								tempMap.putAll(paramsMap);
								tempMap.put(ServerResponse.KEY_IS_HEADER,true);
								dataList1.add(tempMap);
							}
						}
					}
					
					dataList1.add(paramsMap);
				}else if(2 == currentTab){
					// Tab 2 repeats the same steps on fieldNames2 and dataList2.
					for (String fieldName : (List<String>) fieldNames2) {
						if(rootJsonArray.getJSONObject(i).has(fieldName)){
							Object value = rootJsonArray.getJSONObject(i).get(fieldName);
							if(value != null && (!"null".equals(value.toString()))){
								paramsMap.put(fieldName,value);
							}else{
								paramsMap.put(fieldName,"");
							}
						}
					}
					
					if(StringUtils.isNotEmpty(idName)){
						if(dataList2.size() == 0){
							Map tempMap = new HashMap();
							tempMap.putAll(paramsMap);
							tempMap.put(ServerResponse.KEY_IS_HEADER,true);
							dataList2.add(tempMap);
						}else{
							if(!((Map)dataList2.get(dataList2.size()-1)).get(idName).equals(paramsMap.get(idName))){
								Map tempMap = new HashMap();
								tempMap.putAll(paramsMap);
								tempMap.put(ServerResponse.KEY_IS_HEADER,true);
								dataList2.add(tempMap);
							}
						}
					}
					
					dataList2.add(paramsMap);
				}
			}
			
			// Only the current tab's flag changes: with pageSize 20, a page of 20 rows sets it and
			// 19 rows clear it, so a last page of exactly 20 still offers one more load.
			if(rootJsonArray.length() >= (pageSize == 0 ? AppConstants.PAGE_SIZE : pageSize)){
				if(currentTab == 0)
					hasMore0 = true;
				else if(1 == currentTab){
					hasMore1 = true;
				}else if(2 == currentTab){
					hasMore2 = true;
				}
			}else{
				if(currentTab == 0)
					hasMore0 = false;
				else if(1 == currentTab){
					hasMore1 = false;
				}else if(2 == currentTab){
					hasMore2 = false;
				}
			}
			
			// Each tab branch refreshes its own adapter, then decides its empty view and scroll
			// position.
			if(currentTab == 0){
				listView0.setVisibility(View.GONE);
				adapter0.notifyDataSetChanged();
				listView0.setVisibility(View.VISIBLE);
	
				if (pageNo0 > 1)
					listView0.setSelection(totalCount - headerCount + 2);
					
				if(listView0.getCount() == 1){
					showEmptyState(true);
				}else{
					showEmptyState(false);
				}
				
				// A first page calls the loadData hook instead of resetting the selection; later
				// pages return to the row saved in lastPosition0, replacing the selection set just
				// above.
				if(pageNo0 == 1){
					loadData();
				}else{
					listView0.setSelectionFromTop(lastPosition0, 0);
				}
				
				// After a first page of 20 items lastPosition0 is 19, the row that the tab's page
				// 2 brings to the top.
				lastPosition0 = adapter0.getCount()-1;
			}else if(1 == currentTab){
				listView1.setVisibility(View.GONE);
				adapter1.notifyDataSetChanged();
				listView1.setVisibility(View.VISIBLE);
	
				if (pageNo1 > 1)
					listView1.setSelection(totalCount - headerCount + 2);
					
				if(listView1.getCount() == 1){
					showEmptyState(true);
				}else{
					showEmptyState(false);
				}
				
				if(pageNo1 == 1){
					loadData();
				}else{
					listView1.setSelectionFromTop(lastPosition1, 0);
				}
				
				// Same saving rule for tab 1: its adapter count minus one.
				lastPosition1 = adapter1.getCount()-1;
			}else if(2 == currentTab){
				listView2.setVisibility(View.GONE);
				adapter2.notifyDataSetChanged();
				listView2.setVisibility(View.VISIBLE);
	
				if (pageNo2 > 1)
					listView2.setSelection(totalCount - headerCount + 2);
					
				if(listView2.getCount() == 1){
					showEmptyState(true);
				}else{
					showEmptyState(false);
				}
				
				if(pageNo2 == 1){
					loadData();
				}else{
					listView2.setSelectionFromTop(lastPosition2, 0);
				}
				
				lastPosition2 = adapter2.getCount()-1;
			}
			
			// A non-refreshable screen never offers another page, so the footer step below hides
			// the current tab's footer.
			if(!refreshable){
				if(currentTab == 0){
					hasMore0 = false;
					firstPullDownView.finishLoading();
				}else if(1 == currentTab){
					hasMore1 = false;
					secondPullDownView.finishLoading();
				}else if(2 == currentTab){
					hasMore2 = false;
					thirdPullDownView.finishLoading();
				}
			}
			// The footer offers the next page only when there is one.
			PullDownView tabPullDownView = currentTab == 0 ? firstPullDownView : 1 == currentTab ? secondPullDownView : thirdPullDownView;
			// Nested choice: tabs 0 and 1 use their own view and flag, and any other value uses
			// the third view and hasMore2.
			if(currentTab == 0 ? hasMore0 : 1 == currentTab ? hasMore1 : hasMore2)
				tabPullDownView.finishLoading();
			else
				tabPullDownView.hiddenFooterView();
		}
		// Cleared on success and on server failure, so the next load-more on any tab can run.
		loading = false;
	}
	
	/**
	 * 是否显示缺省界面
	 * @param have
	 */
	public void showEmptyState(boolean have){
		LogUtil.debug(logTag, "是否有数据:"+have);
		// True means no data: the current tab's pull view is hidden and its no-data view shown;
		// false does the reverse.
		if(currentTab == 0){
			if(have){
				firstPullDownView.setVisibility(View.GONE);
				noDataView0.setVisibility(View.VISIBLE);
			}else{
				firstPullDownView.setVisibility(View.VISIBLE);
				noDataView0.setVisibility(View.GONE);
			}
		}else if(1 == currentTab){
			if(have){
				secondPullDownView.setVisibility(View.GONE);
				noDataView1.setVisibility(View.VISIBLE);
			}else{
				secondPullDownView.setVisibility(View.VISIBLE);
				noDataView1.setVisibility(View.GONE);
			}
		}else if(2 == currentTab){
			if(have){
				thirdPullDownView.setVisibility(View.GONE);
				noDataView2.setVisibility(View.VISIBLE);
			}else{
				thirdPullDownView.setVisibility(View.VISIBLE);
				noDataView2.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Sets isRefreshing when the current tab's header has height; otherwise returns the flag as it
	 * stands, so it never clears it.
	 */
	public boolean checkRefreshing(){
		if(currentTab == 0){
			if(firstPullDownView.headerParams.height > 0){
				isRefreshing = true;
			}
		}else if(1 == currentTab){
			if(secondPullDownView.headerParams.height > 0){
				isRefreshing = true;
			}
		}else if(2 == currentTab){
			if(thirdPullDownView.headerParams.height > 0){
				isRefreshing = true;
			}
		}
		return isRefreshing;
	}
	
	public boolean isZeroValue(String s) {
		return "0".equals(s);
	}
	
	public void prepareViews(){
	}
	
	/**
     * PagerAdapter to supply Views
     * to ViewPager via its Adapter interface
     *
     */
    public class TabPagerAdapter extends PagerAdapter
    {
    	/**
    	 * List of Views given to the
    	 * ViewPager for display
    	 */
        public List views;

        /**
         * Constuctor
         * @param views Views to be given to ViewPager
         */
        public TabPagerAdapter( List views )
        {
            // Keeps the given list itself, so getCount follows later changes to it.
            this.views = views;
        }
		
        @Override
        public int getCount()
        {
            return views.size();
        }
        
        @Override
        public void destroyItem(View container, int position, Object object) 
        {
            ((ViewPager)container).removeView( (View)views.get(position) );
        }

        /**
         * Adds the page's view at index 0 of the pager and returns the view itself as the page
         * key.
         */
        @Override
        public Object instantiateItem(View container, int position)
        {
            ( (ViewPager) container ).addView
                (
                    (View) views.get(position), 0
                );
            
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
        	// Because instantiateItem returns the view as its key, an identity check matches a
        	// page to its view.
        	return view == object;
        }
        
        @Override
        public void restoreState(Parcelable p, ClassLoader x){
        	
        }

        @Override
        public Parcelable saveState(){
        	// No pager state is saved, and restoreState ignores what it is given.
        	return null;
        }

        @Override
        public void startUpdate(View x){
        }

        @Override
        public void finishUpdate(View x){
        }

    }
    
    
	/**
	 * The tab pull views, each set by setupViews only while its tab is current; the others stay
	 * null until then.
	 */
	public PullDownView firstPullDownView;
	public PullDownView secondPullDownView;
	public PullDownView thirdPullDownView;
	
	protected void setupViews() {
		prepareViews();
		 // Only the current tab is wired: with currentTab 1 at onCreate, tabs 0 and 2 keep null
		 // views until reload runs on them.
		 if(currentTab == 0){
		    firstPullDownView = (PullDownView) ((View)viewList.get(0)).findViewById(R.id.pull_down_view);
		    listView0 = firstPullDownView.getListView();
		    noDataView0 = (ImageView) ((View)viewList.get(0)).findViewById(R.id.llNoDataRoot);
		    firstPullDownView.setOnPullDownListener(this);
		    // currentTab is already set, so a subclass can build a different adapter per tab;
		    // onDataLoaded calls notifyDataSetChanged on it, so it must not be null.
		    adapter0 = createAdapter();
		    listView0.setAdapter(adapter0);
		    
		    firstPullDownView.setLoadState(true,1);
		    
		    listView0.setOnItemClickListener(this);
		    
		    listView0.setOnItemLongClickListener(this);
		 }else if(1 == currentTab){
			secondPullDownView = (PullDownView) ((View)viewList.get(1)).findViewById(R.id.pull_down_view);
		    listView1 = secondPullDownView.getListView();
		    noDataView1 = (ImageView) ((View)viewList.get(1)).findViewById(R.id.llNoDataRoot);
		    secondPullDownView.setOnPullDownListener(this);
		    adapter1 = createAdapter();
		    listView1.setAdapter(adapter1);
		    
		    secondPullDownView.setLoadState(true,1);
		    
		    listView1.setOnItemClickListener(this);
		    
		    listView1.setOnItemLongClickListener(this);
		 }else if(2 == currentTab){
			thirdPullDownView = (PullDownView) ((View)viewList.get(2)).findViewById(R.id.pull_down_view);
		    listView2 = thirdPullDownView.getListView();
		    noDataView2 = (ImageView) ((View)viewList.get(2)).findViewById(R.id.llNoDataRoot);
		    thirdPullDownView.setOnPullDownListener(this);
		    adapter2 = createAdapter();
		    listView2.setAdapter(adapter2);
		    
		    thirdPullDownView.setLoadState(true,1);
		    
		    listView2.setOnItemClickListener(this);
		    
		    listView2.setOnItemLongClickListener(this);
		 }	
	    
	}
	
	public ArrayAdapter createAdapter() {
		return null;
	}
	
	@Override
	public void handle_error(Object data, MessageType messageType) {
		// Clears the shared guard first, so a failed request does not block later load-more pulls.
		loading = false;
		if(data instanceof ServerResponse){
			ServerResponse responseData = (ServerResponse) data;
	
			try {
				JSONObject returnJson = responseData.getJson();
				
				if(!returnJson.getBoolean(ServerResponse.KEY_SUCCESS)){
					showEmptyState(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			showEmptyState(true);
		}
	}
	
	/**
	 * Called by onDataLoaded after each first page of a tab; here it only logs.
	 */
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
		handler.post(new Runnable() {
			public void run() {
				// The scroll position is reset, and the pull view shown, only when the current tab
				// still has more pages.
				if(currentTab == 0 && hasMore0){
					firstPullDownView.setVisibility(View.VISIBLE);
					lastPosition0 = 0;
				}
				else if(1 == currentTab && hasMore1){
					secondPullDownView.setVisibility(View.VISIBLE);
					lastPosition1 = 0;
				}
				else if(2 == currentTab && hasMore2){
					thirdPullDownView.setVisibility(View.VISIBLE);
					lastPosition2 = 0;
				}
				
				//刷新时为真实刷新
				reload();

				// Runs after reload has sent its request for the current tab.
				if(currentTab == 0){
					firstPullDownView.setLoadState(false, 2);
				}else if(1 == currentTab){
					secondPullDownView.setLoadState(false, 2);
				}else if(2 == currentTab){
					thirdPullDownView.setLoadState(false, 2);
				}
				
				if(currentTab == 0){
					firstPullDownView.finishLoading();
				}else if(1 == currentTab){
					secondPullDownView.finishLoading();
				}else if(2 == currentTab){
					thirdPullDownView.finishLoading();
				}
				// The per-tab flags are cleared; the shared loading guard is left as it is.
				loading0 = false;
				loading1 = false;
				loading2 = false;
				
				// The footer is hidden here; onDataLoaded sets it again from the tab's hasMore
				// whenever a response is handled.
				if(currentTab == 0){
					firstPullDownView.hiddenFooterView();
				}else if(1 == currentTab){
					secondPullDownView.hiddenFooterView();
				}else if(2 == currentTab){
					thirdPullDownView.hiddenFooterView();
				}
			}
		});
	}

	@Override
	public void onLoadMore() {
		LogUtil.debug(logTag, "执行了：more方法");
		handler.post(new Runnable() {
			public void run() {
				// Each tab checks its own hasMore; without one it only ends the footer's loading
				// state.
				if(currentTab == 0){
					if(hasMore0){
				    	firstPullDownView.setLoadState(false, 3);
				    	loadNextPage();
				    }else{
				    	firstPullDownView.finishLoading();
				    }
				}else if(1 == currentTab){
					if(hasMore1){
				    	secondPullDownView.setLoadState(false, 3);
				    	
				    	loadNextPage();
				    }else{
				    	secondPullDownView.finishLoading();
				    }
				}else if(2 == currentTab){
					if(hasMore2){
				    	thirdPullDownView.setLoadState(false, 3);
				    	
				    	loadNextPage();
				    }else{
				    	thirdPullDownView.finishLoading();
				    }
				}
			}
		});
	}

	private void loadNextPage(){
		if (loading) return;
		loading = true;
		
		// Only the current tab's page rises, before requestData so the request sees the new
		// number.
		if(currentTab == 0)
			pageNo0++;
		else if(1 == currentTab)
			pageNo1++;
		else if(2 == currentTab)
			pageNo2++;
		
		requestData();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData may fill viewList and other fields that setupViews reads, and setupViews needs
		// the layout set first.
		setContentView(getLayoutId());
		
		initData();
		
		setupViews();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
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
		// A tab shown for the first time is wired here (setupViews wires only the current tab).
		if((currentTab == 0 && listView0 == null) || (currentTab == 1 && listView1 == null) || (currentTab == 2 && listView2 == null))
			setupViews();
		loading0 = false;
		loading1 = false;
		loading2 = false;
		// Only the current tab is reset to page 1 with a fresh adapter and empty rows; the other
		// tabs keep their data and page numbers.
		if(currentTab == 0){
	        pageNo0 = 1;
			
			adapter0 = createAdapter();
	        listView0.setAdapter(adapter0);
			dataList0.clear();
		}else if(1 == currentTab){
			pageNo1 = 1;
			
			adapter1 = createAdapter();
	        listView1.setAdapter(adapter1);
			dataList1.clear();
		}else if(2 == currentTab){
			pageNo2 = 1;
			
			adapter2 = createAdapter();
	        listView2.setAdapter(adapter2);
			dataList2.clear();
		}
		
		// requestData must read currentTab and that tab's page number to fetch the right rows.
		requestData();
		
		ToastUtil.show(this);
	}
		
	/**
	 * Expects the ServerResponse as a Serializable under "data" in the message Bundle; a
	 * JSONException passes msg.obj to handle_error, which clears the shared guard.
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
