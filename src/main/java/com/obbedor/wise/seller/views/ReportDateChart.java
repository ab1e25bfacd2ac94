/*
 * A date bar for reports that shows one day, one month or a free date range, with previous and
 * next arrows. bindDate sets the mode and the shown date, and getPreviewsDate and getNextDate step
 * that date and rebind it. getDisplayText and getPeriod turn the shown state into a label and a
 * date range. curDate is the caller's own Calendar object, and the stepping methods move it in
 * place.
 */
package com.obbedor.wise.seller.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReportDateChart extends LinearLayout {
	private  Context context = null;
	TextView dateView = null;
	LinearLayout previousLayout = null;
	LinearLayout nextLayout = null;
	/**
	 * Holds the same object passed to bindDate or setCurMonth, not a copy.
	 */
	Calendar curDate = Calendar.getInstance();
	TextView previousText = null;
	TextView nextText = null;
	private int mode = 0; //0日报 1月报 2汇总
	
	public ReportDateChart(Context context) {
		super(context);
		this.context = context;
	}

	public ReportDateChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.report_data_view, this, true);

		dateView = (TextView) findViewById(R.id.today);
		previousLayout = (LinearLayout) findViewById(R.id.previews_date_ll);
		nextLayout = (LinearLayout) findViewById(R.id.next_date_ll);
		previousText = (TextView) findViewById(R.id.previews_date);
		nextText = (TextView) findViewById(R.id.next_date);
		
		// Starts in day mode on the current day.
		bindDate(curDate,0);
	}
	
	/**
	 * Builds the label from the text now shown. In day mode, today and yesterday become "今日" or
	 * "昨日", and any other day such as "2023-03-05" becomes "2023年03月05日". In month mode, the
	 * current and last month get their own labels, and other months keep the text. Mode 2 returns
	 * the text unchanged, and any other mode returns an empty string.
	 */
	public String getDisplayText(boolean containDate){
		Calendar cur = Calendar.getInstance();
		String text = this.dateView.getText().toString();
		
		if(mode == 0){
			Date curNow = new Date(cur.getTimeInMillis());  
		    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		    String dateString = formatter.format(curNow);
		    
		    if(text.equals(dateString)){
		    	if(containDate)
		    		text = "今日（"+dateString+"）";
		    	else
		    		text = "今日";
		    }else{
		    	cur.add(Calendar.DATE, -1);
		    	curNow = new Date(cur.getTimeInMillis());  
		    	dateString = formatter.format(curNow);
		    	
		    	if(text.equals(dateString)){
		    		if(containDate)
		    			text = "昨日（"+dateString+"）";
		    		else
		    			text = "昨日";
		    	}else{
		    		String[] arr = text.split("-");
		    		text=arr[0]+"年"+arr[1]+"月"+
		    				arr[2]+"日";
		    	}
		    }
		}else if(mode == 1)
		{//月报
			// Matches bindDate's month text, which has no zero padding, for example "2023年3月".
			if((cur.get(Calendar.YEAR)+"年"+(cur.get(Calendar.MONTH)+1)+"月").equals(text))
			{
		    	if(containDate)
		    		text = "本月（"+text+"）";
		    	else
		    		text = "本月";
			}else{
				cur.add(Calendar.MONTH, -1);
				if((cur.get(Calendar.YEAR)+"年"+(cur.get(Calendar.MONTH)+1)+"月").equals(text))
				{
					if(containDate)
						text = "上个月（"+text+"）";
					else
						text = "上个月";
				}
			}
		}else if(mode == 2){//汇总
			if("全部".equals(text)){
				
			}
		}else{
			text = "";
		}
		return text;
	}
	
	/**
	 * Any mode other than 0 or 1 changes no text but still shows both arrows.
	 */
	public void bindDate(Calendar date, int _mode) {
		mode = _mode;
		curDate = date;
		Date curNow = new Date(date.getTimeInMillis());  
	    if(mode == 0){//日报
	    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	    	String dateString = formatter.format(curNow);

			dateView.setText(dateString);

			// The neighbours are read by moving the calendar back one, forward two and back one.
			// For 2023-03-01 the previous text is "28日" and the next is "2日", and the day moves
			// cancel out.
			date.add(Calendar.DATE, -1);
			previousText.setText(date.get(Calendar.DATE) + "日");
			date.add(Calendar.DATE, 2);
			nextText.setText(date.get(Calendar.DATE) + "日");
			date.add(Calendar.DATE, -1);
	    }else if(mode == 1){
	    	String dateString = date.get(Calendar.YEAR) + "年"
					+ (date.get(Calendar.MONTH) + 1) + "月";
			
			dateView.setText(dateString);

			// In month mode, March shows "2月" and "4月"; from January the previous text is "12月".
			date.add(Calendar.MONTH, -1);
			previousText.setText((date.get(Calendar.MONTH) + 1) + "月");
			date.add(Calendar.MONTH, 2);
			nextText.setText((date.get(Calendar.MONTH) + 1) + "月");
			date.add(Calendar.MONTH, -1);
	    }
	    previousLayout.setVisibility(View.VISIBLE);
		nextLayout.setVisibility(View.VISIBLE);
	}
	
	public Calendar getCurDate(){
		return curDate;
	}
	
	public LinearLayout getNextDateView(){
		return nextLayout;
	}
	public LinearLayout getPreviewsDateView(){
		return previousLayout;
	}

	/** Steps the shown day (the month in month mode) back by one and shows it; answers that date. */
	public Calendar getPreviewsDate(){
		return step(-1);
	}

	/** Steps the shown day (the month in month mode) on by one and shows it; answers that date. */
	public Calendar getNextDate(){
		return step(1);
	}

	/** The first and last day (yyyy-MM-dd) of the shown day, or of the shown month in month mode. */
	public String[] getPeriod(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Calendar first = (Calendar) curDate.clone();
		Calendar last = (Calendar) curDate.clone();
		// In month mode the range covers the whole month: 2023-02-15 gives 2023-02-01 and
		// 2023-02-28. In any other mode both ends are the current day.
		if(mode == 1){
			first.set(Calendar.DATE, 1);
			last.set(Calendar.DATE, last.getActualMaximum(Calendar.DATE));
		}
		return new String[] { formatter.format(first.getTime()), formatter.format(last.getTime()) };
	}

	private Calendar step(int count){
		// Any mode but month steps by days and rebinds in day mode, so stepping from mode 2
		// switches the bar back to days.
		int stepMode = mode == 1 ? 1 : 0;
		curDate.add(stepMode == 1 ? Calendar.MONTH : Calendar.DATE, count);
		bindDate(curDate, stepMode);
		return curDate;
	}
	
	/**
	 * Shows the date in day format and moves its neighbours as bindDate does, but leaves mode and
	 * the arrows as they are.
	 */
	public void setCurMonth(Calendar date) {
		curDate = date;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curNow = new Date(date.getTimeInMillis());  
	    String dateString = formatter.format(curNow);
		
		dateView.setText(dateString);

		date.add(Calendar.DATE, -1);
		previousText.setText(date.get(Calendar.DATE)+"日");
		date.add(Calendar.DATE, 2);
		nextText.setText(date.get(Calendar.DATE)+"日");
		date.add(Calendar.DATE, -1);
	}
	
	public void setStartEndDate(String startEndDate){
		// getDisplayText returns this text unchanged in this mode.
		mode = 2;
		dateView.setText(startEndDate);
		previousLayout.setVisibility(View.GONE);
		nextLayout.setVisibility(View.GONE);
	}
}
