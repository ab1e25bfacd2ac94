/*
 * Runs a three-page guide in a ViewPager with a row of indicator images and a title-bar button
 * that advances or finishes. currentPage is shared state: selectPage moves the selected indicator
 * and updates it, goToNextPage advances one page from the title-bar button, and onPageSelected
 * handles swipes. Both of the latter also swap the button to a finish button on the last page.
 * initViews must run before initIndicators, which sizes the indicator array from pages.
 */
package com.obbedor.wise.seller.activity.init;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.adapter.ViewPagerAdapter;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 新手向导
 */
public class InitMenuActivity extends BaseActivity implements ViewPager.OnPageChangeListener{ 

	private ViewPager pager; 

	private ViewPagerAdapter pagerAdapter; 

	private List pages; 

	private ImageView[] pageIndicators; 

	private int currentPage;
	
	/**
	 * 界面创建时执行
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		// Set before super.onCreate so it already holds false when the base class's onCreate runs.
		mustLogin = false;
		super.onCreate(savedInstanceState);
		try {
		setContentView(R.layout.init_menu); 
		initViews(); 
		initIndicators(); 
		}catch(Exception e){
		}
	}
	
	private TitleBarView titleBar = null;
	
	private void initViews() 
	{ 
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("新手向导");
		titleBar.setRightFirstButton(R.drawable.title_next_btn, new View.OnClickListener() {// 下一步
					@Override
					public void onClick(View v) {
						goToNextPage();
					}
		},"下一步");
		
		LayoutInflater inflater = LayoutInflater.from(this); 
		pages = new ArrayList();

		View page1 = inflater.inflate(R.layout.init_1, null);
		// For version type 1 the first page swaps the warehouse menu for the branch menu and
		// replaces the tip text.
		if(1 == PermissionUtil.getVersionType()){//版本类型为 1 时，第一步显示门店菜单
			page1.findViewById(R.id.warehouse_menu).setVisibility(View.GONE);
			page1.findViewById(R.id.branch_menu).setVisibility(View.VISIBLE);
			TextView tip_txt = ((TextView)page1.findViewById(R.id.step_tip));
			String str_content = "及时准确的录入门店(含仓库)、商品、客户、供应商与结算账户信息，能够有效的保障经营数据的完整以及后期账务的核算。";
			tip_txt.setText(str_content);
		}
		pages.add(page1);
		pages.add(inflater.inflate(R.layout.init_2, null)); 
		pages.add(inflater.inflate(R.layout.init_3, null)); 
		
		pagerAdapter = new ViewPagerAdapter(pages, InitMenuActivity.this); 

		pager = (ViewPager) findViewById(R.id.initPager); 
		pager.setAdapter(pagerAdapter); 
		pager.setOnPageChangeListener(InitMenuActivity.this); 
	} 
	
	
	
	/**
	 * 选择页
	 * 
	 * @param index
	 */
	private void selectPage(int index) { 
		LogUtil.info("InitMenuActivity", "当前选择的下标:" + index);
		if (index < 0 || index > pages.size() - 1) { 
		   return; 
		} 
		// Without this check the same indicator would be set selected and then reset to
		// unselected, leaving none selected.
		if (currentPage == index) { 
		   return; 
		} 
		this.pageIndicators[index].setImageResource(R.drawable.page_s); 
		this.pageIndicators[currentPage].setImageResource(R.drawable.page_n); 
		currentPage = index; 
	}

	/**
	 * 前往下一页
	 */
	final void goToNextPage(){
		// On the last page the button closes the guide; e.g. with three pages, a tap at
		// currentPage 2 finishes, while a tap at 1 moves to 2 and the button becomes the finish
		// button.
		if(pages.size()-1 == currentPage)
		{
			finish();
		}else
		{
			// selectPage runs first so currentPage already holds the new index when the pager is
			// moved to it.
			selectPage(currentPage+1);
			pager.setCurrentItem(currentPage);
			
			if(pages.size()-1 == currentPage)
			{
				titleBar.setRightFirstButton(R.drawable.title_finish_btn, new View.OnClickListener() {// 完成
							@Override
							public void onClick(View v) {
								finish();
							}
				},"完成");
			}else
			{
				titleBar.setRightFirstButton(R.drawable.title_next_btn, new View.OnClickListener() {// 下一步
							@Override
							public void onClick(View v) {
								goToNextPage();
							}
				},"下一步");
			}
			
		}
	}

	/**
	 * 初始化标签 
	 */
	private void initIndicators() { 
	
		LinearLayout linear = (LinearLayout) findViewById(R.id.ll); 
		// Takes the first pages.size() children of the layout as the indicators, so it needs at
		// least that many children, each an ImageView.
		this.pageIndicators = new ImageView[this.pages.size()]; 
		for (int i = 0; i < this.pages.size(); i++) { 
		   this.pageIndicators[i] = (ImageView) linear.getChildAt(i); 
		   pageIndicators[i].setImageResource(R.drawable.page_n);
		} 
	   this.currentPage = 0; 
	   this.pageIndicators[currentPage].setImageResource(R.drawable.page_s); 
	} 

	@Override
	public void onPageScrollStateChanged(int arg0) { 
	} 

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) { 
		LogUtil.info("onPageScrolled", arg0+":"+arg1+":"+arg2);
	} 

	@Override
	public void onPageSelected(int position) { 
		selectPage(position); 
		// Swipes reach here instead of goToNextPage, so the button is also set here for the new
		// page.
		if(pages.size()-1 == currentPage)
		{
			titleBar.setRightFirstButton(R.drawable.title_finish_btn, new View.OnClickListener() {// 完成
					@Override
					public void onClick(View v) {
						finish();
					}
			},"完成");
		}else
		{
			titleBar.setRightFirstButton(R.drawable.title_next_btn, new View.OnClickListener() {// 下一步
					@Override
					public void onClick(View v) {
						goToNextPage();
					}
			},"下一步");
		}
	}

	
	
}
