/*
 * Shows a paged banner carousel with one dot per page and a single "new" badge. setData stores the
 * JSON array and builds a per-user key prefix from the session's user and company ids. It then
 * calls initBanners, which inflates a page per entry, starts image loads and wires click
 * listeners, and then initDots, which must run after it because it sizes the dots from the pages.
 * Page events move the dot and refresh the badge from a stored flag per ActivityId that defaults
 * to true; a tap stores false. autoAdvance steps the pager cyclically.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.codec.Codec;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BannerPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerView extends LinearLayout 
					 implements ViewPager.OnPageChangeListener,ImageLoader.ImageLoadListener{

	private ViewPager viewPager;
	private BannerPagerAdapter adapter;
	private List bannerViews;
	private ImageView[] dots;
	private int currentPosition;
	private JSONArray data = null;
	private boolean firstPage = true;
	/**
	 * Indexed by page position; initBanners replaces it with one id per array entry.
	 */
	String []activityIds = new String[5];
	Context context;
	/**
	 * Static and rebuilt by every setData call, so all banner views share the prefix of the most
	 * recent call.
	 */
	public static String cacheKeyPrefix = "";
	public BannerView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Only this constructor inflates banner_view, which supplies the pager, the dot row and the
	 * badge found later by id.
	 */
	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.banner_view, this, true);
	}

	private void initBanners() {
		LayoutInflater inflater = LayoutInflater.from(BaseActivity.baseContext);
		bannerViews = new ArrayList();  
		
		if(data!=null)
		{
			ImageLoader imageLoader = new ImageLoader(context);
			activityIds = new String[data.length()];
			for(int i=0;i<data.length();i++){
				try {
					JSONObject jsonObject = data.getJSONObject(i);
					View _banner = inflater.inflate(R.layout.banner, null);
					bannerViews.add(_banner);  
				 
					ImageView bannerImg = (ImageView) _banner.findViewById(R.id.banner_img);
					String url = PermissionUtil.getJsonString(jsonObject,"ActivityBannerImage");
					
					activityIds[i] = PermissionUtil.getJsonString(jsonObject,"ActivityId");
					
					//判断是否为新
					String keyTmp = cacheKeyPrefix+activityIds[i] ;
					// Keys join the prefix and the ActivityId, and an id never tapped reads true.
					// The single badge is updated for each entry, so after the loop it shows the
					// last entry's state until a page event.
					boolean isNew = PermissionUtil.getBoolean(context, keyTmp, true); 
					setNewCorner(isNew);
					
					if(StringUtils.isNotEmpty(url))
					{
						// A non-null result is shown at once; onImageLoaded shows any drawable the
						// loader delivers later.
						Drawable d =  imageLoader.loadDrawable(bannerImg, url,this,false);
						if (d != null) {
							bannerImg.setImageDrawable(d);
						}
					}
					final String activityId = activityIds[i];
					final String curUrl = PermissionUtil.getJsonString(jsonObject,"ActivityUrl");
					final int pos = i;
					_banner.setOnClickListener(new BannerClickListener(this, activityId, pos, curUrl));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			adapter = new BannerPagerAdapter(bannerViews ,BaseActivity.baseAct);
			viewPager = (ViewPager) findViewById(R.id.bannerPager);  
			viewPager.setAdapter(adapter);  
			viewPager.setOnPageChangeListener(this);  
		}
	}  
	  
	private void initDots() {  
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);  
		// Dots reuse the existing children of the ll row in order, so that row needs at least one
		// child per banner. The current dot has the dot drawable and is disabled: for 3 banners,
		// dot 0 is disabled and dots 1 and 2 stay enabled.
		dots = new ImageView[bannerViews.size()];  
		for (int i = 0; i < bannerViews.size(); i++) {
			dots[i] = (ImageView) ll.getChildAt(i);
			if(i==0)
				dots[i].setImageResource(R.drawable.dot);
			else{
				dots[i].setImageResource(R.drawable.dot_activity);
			}
				
			dots[i].setVisibility(View.VISIBLE);
			dots[i].setEnabled(true);
		}  
		currentPosition = 0;  
		if (dots.length > 0)
			dots[currentPosition].setEnabled(false);  
	}  
	  
	private void setCurrentDot(int position) {  
		// Positions outside 0 to size-1 are ignored.
		if (position < 0 || position > bannerViews.size() - 1) {  
		return;  
		}  
   
		// The old current dot is enabled again before currentPosition moves, then every dot is
		// redrawn.
		dots[position].setEnabled(false);  
		dots[currentPosition].setEnabled(true);  
		currentPosition = position;
		int size = bannerViews.size();
		for(int i=0;i<size;i++)
		{
			if(position == i)
				dots[i].setImageResource(R.drawable.dot);
			else
				dots[i].setImageResource(R.drawable.dot_activity);
		}
	}
	
	public void autoAdvance()
	{
		// Needs setData with a non-empty array first. Later calls wrap around, so with 3 banners
		// at position 2 the pager goes to (2+1)%3 = 0.
		if(!firstPage) //防止第一次进去就执行倒下一张的操作
			viewPager.setCurrentItem((currentPosition+1)%bannerViews.size());
		else
			firstPage = false;
	}

	@Override
	public void onImageLoaded(ImageView imageView, Drawable imageDrawable,
			String url) {
    	if (imageDrawable != null) {
			imageView.setImageDrawable(imageDrawable);
		}
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a drag, position is the page at the left edge, so the badge follows that page
		// until the scroll settles.
		String keyTmp = cacheKeyPrefix+activityIds[position] ;
		boolean isNew = PermissionUtil.getBoolean(context, keyTmp, true); 
		setNewCorner(isNew);
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentDot(position);
		String keyTmp = cacheKeyPrefix+activityIds[position] ;
		boolean isNew = PermissionUtil.getBoolean(context, keyTmp, true); 
		setNewCorner(isNew);
	}
	
	public void setData(JSONArray data)
	{
		this.data = data;
		// The prefix ties badge flags to the current user and company; if Codec.encode throws, the
		// plain joined ids are used.
		cacheKeyPrefix = AppSession.getInstance().getUserId() + AppSession.getInstance().getCompanyId();
		try {
			cacheKeyPrefix = Codec.encode(cacheKeyPrefix);
		} catch (Exception e) {
			e.printStackTrace();
		}
		initBanners();
		initDots();
	}
	
	public void setNewCorner(boolean isNew)
	{
		// One badge serves the whole view and reflects only the page whose state was read last.
		if(isNew)
			this.findViewById(R.id.newcorner).setVisibility(View.VISIBLE);
		else
			this.findViewById(R.id.newcorner).setVisibility(View.GONE);
	}

	/**
	 * A tapped banner is no longer new; its activity page opens when it has a link.
	 */
	static class BannerClickListener implements View.OnClickListener {
		BannerView view;
		String activityId;
		int position;
		String url;

		BannerClickListener(BannerView view, String activityId, int position, String url) {
			this.view = view;
			this.activityId = activityId;
			this.position = position;
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			// Stores false under the same key the page listeners read, so the badge stays hidden
			// for this banner from now on.
			PermissionUtil.saveBoolean(view.context, cacheKeyPrefix + activityId, false);
			// The badge shows the current page's state, so it is hidden only when the tapped
			// banner is the one on screen.
			if (view.currentPosition == position)
				view.setNewCorner(false);
			if (StringUtils.isEmpty(url))
				return;
			// The detail screen is resolved from the action alone and receives the url and the id
			// as extras.
			Intent intent = new Intent(IntentActions.ACTIVITY_DETAIL);
			intent.putExtra("ActivityUrl", url);
			intent.putExtra("ActivityId", activityId);
			view.context.startActivity(intent);
		}
	}
}
