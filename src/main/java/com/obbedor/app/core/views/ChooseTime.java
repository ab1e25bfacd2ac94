/*
 * Lets the user pick a date range from preset rows (today, yesterday, this month, last month, all)
 * or a self-defined range typed into two date fields. A click or setTimeType stores a code in
 * timeType. setDateRange turns that code into start and end calendars and yyyy-MM-dd strings, and
 * updateItemStates ticks the matching row. The restore methods take saved calendars and strings
 * back in and work out the code from how the start compares with the current date. A preset range
 * is held in the public fields, while a self-defined range stays in the two text fields and is
 * read through the getSelfDefine methods.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ChooseTime extends RelativeLayout implements View.OnClickListener{
	private Context context = null;
	private AttributeSet attrs = null;
	// 开始日期
	public Calendar startCalendar = Calendar.getInstance();
	
	// 结束日期
	public Calendar endCalendar = Calendar.getInstance();
	
	// 开始日期字符串
	public String startDate = "";
	
	// 结束日期字符串
	public String endDate = "";
	
	ChooseTimeItem todayItem = null;
	ChooseTimeItem yesterdayItem = null;
	ChooseTimeItem thisMonthItem = null;
	ChooseTimeItem lastMonthItem = null;
	ChooseTimeItem allItem = null;
	ChooseTimeItem selfDateItem = null;
	
	LinearLayout selfDateLayout = null;
	
	/**
	 * Selection code as updateItemStates maps it to rows: 0 none, 1 today, 2 yesterday, 3 this
	 * month, 4 last month, 5 all, 6 self-defined.
	 */
	public int timeType = 0;
	
	/**
	 * Builds the view without inflating the layout or finding the rows, so the item fields stay
	 * null.
	 */
	public ChooseTime(Context context) {
		super(context);
		this.context = context;
	}

	public ChooseTime(Context context, AttributeSet attrs) {
		super(context, attrs);		
	    this.context = context;
	    this.attrs = attrs;
		// Inflating with attachToRoot true makes this view the parent, which lets the findViewById
		// calls below reach the rows.
		LayoutInflater.from(context).inflate(R.layout.choose_time, this, true);
		
		todayItem = (ChooseTimeItem)findViewById(R.id.today);
		yesterdayItem = (ChooseTimeItem)findViewById(R.id.yesterday);
		thisMonthItem = (ChooseTimeItem)findViewById(R.id.thismonth);
		lastMonthItem = (ChooseTimeItem)findViewById(R.id.lastmonth);
		allItem = (ChooseTimeItem)findViewById(R.id.all);
		selfDateItem = (ChooseTimeItem)findViewById(R.id.selfdate);
		selfDateLayout = (LinearLayout)findViewById(R.id.selfdateLL);
		// This view handles every row's click itself in onClick, which dispatches on the row id.
		todayItem.setOnClickListener(this);
		yesterdayItem.setOnClickListener(this);
		thisMonthItem.setOnClickListener(this);
		lastMonthItem.setOnClickListener(this);
		allItem.setOnClickListener(this);
		selfDateItem.setOnClickListener(this);
	}
	 
	/**
	 * Ticks only the row for timeType and clears the others, and shows the self-defined date
	 * fields only for 6. Code 0 clears every row, and any code outside 0 to 6 leaves the rows as
	 * they were.
	 */
	private void updateItemStates(){
		switch (timeType) {
		case 0:
			todayItem.setChoose(false);
			yesterdayItem.setChoose(false);
			thisMonthItem.setChoose(false);
			lastMonthItem.setChoose(false);
			allItem.setChoose(false);
			selfDateItem.setChoose(false);
			selfDateLayout.setVisibility(View.GONE);
			break;
		case 1:
			todayItem.setChoose(true);
			yesterdayItem.setChoose(false);
			thisMonthItem.setChoose(false);
			lastMonthItem.setChoose(false);
			allItem.setChoose(false);
			selfDateItem.setChoose(false);
			selfDateLayout.setVisibility(View.GONE);
			break;
		case 2:
			todayItem.setChoose(false);
			yesterdayItem.setChoose(true);
			thisMonthItem.setChoose(false);
			lastMonthItem.setChoose(false);
			allItem.setChoose(false);
			selfDateItem.setChoose(false);
			selfDateLayout.setVisibility(View.GONE);
			break;
		case 3:
			todayItem.setChoose(false);
			yesterdayItem.setChoose(false);
			thisMonthItem.setChoose(true);
			lastMonthItem.setChoose(false);
			allItem.setChoose(false);
			selfDateItem.setChoose(false);
			selfDateLayout.setVisibility(View.GONE);
			break;
		case 4:
			todayItem.setChoose(false);
			yesterdayItem.setChoose(false);
			thisMonthItem.setChoose(false);
			lastMonthItem.setChoose(true);
			allItem.setChoose(false);
			selfDateItem.setChoose(false);
			selfDateLayout.setVisibility(View.GONE);
			break;
		case 5:
			todayItem.setChoose(false);
			yesterdayItem.setChoose(false);
			thisMonthItem.setChoose(false);
			lastMonthItem.setChoose(false);
			allItem.setChoose(true);
			selfDateItem.setChoose(false);
			selfDateLayout.setVisibility(View.GONE);
			break;
		case 6:
			todayItem.setChoose(false);
			yesterdayItem.setChoose(false);
			thisMonthItem.setChoose(false);
			lastMonthItem.setChoose(false);
			allItem.setChoose(false);
			selfDateItem.setChoose(true);
			selfDateLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Both calendars are reset to now first. Types 1 to 5 write startDate and endDate;
	 * other types keep the previous strings.
	 */
	private void setDateRange(int timeType){
		// SimpleDateFormat uses the default locale and time zone, as do the Calendar.getInstance
		// calls below.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		startCalendar = Calendar.getInstance();
		endCalendar = Calendar.getInstance();
		switch (timeType) {
		case 2: //昨天, then as for 今天: that one day
			startCalendar.add(Calendar.DAY_OF_MONTH, -1);
			endCalendar.add(Calendar.DAY_OF_MONTH, -1);
		case 1:
			Date date = new Date(startCalendar.getTimeInMillis());
			startDate = format.format(date);
			endDate = format.format(date);
			break;
		case 4: //上月
			// The month is moved back before reading the maximum, so the end day is the length of
			// the previous month. On the 31st, stepping back to a 30-day month clamps to the 30th,
			// and the maximum is then 30. Then, as for 本月, its first to its last day.
			startCalendar.add(Calendar.MONTH, -1);
			endCalendar.add(Calendar.MONTH, -1);
		case 3: //本月
			// For the usual Gregorian calendar the minimum is 1, so the start becomes the 1st, and
			// the end becomes the month's length (28, 29, 30 or 31). Only the day changes, so both
			// calendars keep the current time of day, which the yyyy-MM-dd strings drop.
			int start = startCalendar.getActualMinimum(Calendar.DAY_OF_MONTH);
			int end = endCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			startCalendar.set(Calendar.DAY_OF_MONTH, start);
			endCalendar.set(Calendar.DAY_OF_MONTH, end);
			Date startdate = new Date(startCalendar.getTimeInMillis());
			Date enddate = new Date(endCalendar.getTimeInMillis());
			startDate = format.format(startdate);
			endDate = format.format(enddate);
			break;
		// All: both strings become empty, while the calendars stay at the current time.
		case 5:
			startDate = "";
			endDate = "";
			break;
		}
	}
	
	/**
	 * Empties both self-defined date fields and leaves timeType, the calendars and the strings
	 * unchanged.
	 */
	public void clearSelfDefineDates(){
		SearchDropDownView sdView = (SearchDropDownView)findViewById(R.id.createStartDate);
		SearchDropDownView edView = (SearchDropDownView)findViewById(R.id.createEndDate);
		sdView.setText("");
		edView.setText("");
	}
	
	public void setTimeType(int timeType)
	{
		// The field must be set first, because updateItemStates reads timeType instead of taking a
		// parameter.
		this.timeType = timeType;
		setDateRange(timeType);
		updateItemStates();
	}
	
	/**
	 * 本方法用来复原界面状态，入参为上次选择时间数据数值
	 */
	public void restoreState(Calendar startcalendar, Calendar endcalendar, String startdate,
			String enddate,int dateMode){
	    // The given calendars and strings are stored by reference, without being copied or
	    // reformatted, so later changes the caller makes to the calendars show up here.
	    this.startCalendar = startcalendar;
		this.endCalendar = endcalendar;
		this.startDate = startdate;
		this.endDate = enddate;
		Date startDate = new Date(startcalendar.getTimeInMillis());
		Date endDate = new Date(endcalendar.getTimeInMillis());
		Calendar todayCal = Calendar.getInstance();
	    Date todayDate = new Date(todayCal.getTimeInMillis());
	    // Only the start is compared. Mode 0 matches its day against today and yesterday and gives
	    // 1, 2 or 0. For example, a start from yesterday evening formats to yesterday's yyyy-MM-dd
	    // and gives 2.
	    if(dateMode==0)
	    {
		    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		    String today = format.format(todayDate);
		    String begindate = format.format(startDate);
		    String enddate2 = format.format(endDate);
		    if(today.equals(begindate))//今天
			{
		    	timeType = 1;
		    }
			else//其他
			{
				// Stepping the copy of now back one day also crosses month and year ends, so the
				// 1st steps back to the last day of the previous month.
				todayCal.add(Calendar.DAY_OF_MONTH, -1);
				Date yestoday = new Date(todayCal.getTimeInMillis());
				String yestodayDate = format.format(yestoday);
				
				if(yestodayDate.equals(begindate))//昨天
				{
					timeType = 2;
				}
				else {timeType = 0;}
			}
	    }
	   else if(dateMode==1)//比较月份
	   {
		   SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
		   String thismouth=format.format(todayDate);
		   String thatmouth=format.format(startDate);
		   if(thismouth.equals(thatmouth))//本月份
		   {
			   timeType = 3;   
		   }
		   else
		   {
			   // Going back a month from the 31st clamps to the last day of a shorter month. Only
			   // the yyyy-MM text is compared, so the clamp has no effect on the result.
			   todayCal.add(Calendar.MONTH, -1);
			   Date lastdate= new Date(todayCal.getTimeInMillis());
			   String lastmonth=format.format(lastdate);
			   if(lastmonth.equals(thatmouth))//上月
			   {
				   timeType=4;
			   }
			   else {timeType = 0;}
		   }  
	   }
		updateItemStates();
	}
	
	/**
	 * 本方法用来复原界面状态
	 */
	public void restoreStateByDate(Calendar startcalendar, Calendar endcalendar, String startdate,
			String enddate,int dateMode){
		// Works like restoreState with two differences. Mode 0 compares the startdate string
		// itself with today's yyyy-MM-dd text, so that string must be in exactly this format to
		// match. Any mode other than 0 or 1 resets timeType to 0.
		this.startCalendar = startcalendar;
		this.endCalendar = endcalendar;
		this.startDate = startdate;
		this.endDate = enddate;
		Calendar todayCal = Calendar.getInstance();
		Date startDate = new Date(startcalendar.getTimeInMillis());
	    Date todayDate = new Date(todayCal.getTimeInMillis());
	    if(dateMode==0)
	    {
	    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		    String today = format.format(todayDate);
			if (startdate.equals(today)) {  //今天
				timeType = 1;
			} else {
				todayCal.add(Calendar.DAY_OF_MONTH, -1);
				Date yestoday = new Date(todayCal.getTimeInMillis());
				String yestodayDate = format.format(yestoday);
				if (startdate.equals(yestodayDate)) { //昨天
					timeType = 2;
				} else {
					timeType = 0;
				}
			}
	    }else if(dateMode==1)
	    {
	    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
	    	String thisMouth = format.format(todayDate);
	    	String startMouth = format.format(startDate);
	    	if(thisMouth.equals(startMouth))//本月份
	    	{
	    		timeType = 3; 
	    	}
	    	else
		   {
			   todayCal.add(Calendar.MONTH, -1);
			   Date lastdate= new Date(todayCal.getTimeInMillis());
			   String lastmonth=format.format(lastdate);
			   if(lastmonth.equals(startMouth))//上月
			   {
				   timeType=4;
			   }
			   else {timeType = 0;}
		   }  
	    }else{
	    	timeType = 0;
	    }
		updateItemStates();
	}
	
	/**
	 * Returns the self-defined end field's text as typed; no format check is made here.
	 */
	public String getSelfDefineEndDateStr(){
		SearchDropDownView edView = (SearchDropDownView)findViewById(R.id.createEndDate);
		return edView.getText();
	}
	
	public String getSelfDefineStartDateStr(){
		SearchDropDownView edView = (SearchDropDownView)findViewById(R.id.createStartDate);
		return edView.getText();
	}
	
	@Override
	public void onClick(View view) {
		// The calendars are reset to now before any branch runs, so even the self-defined row and
		// an unknown id leave them at the current time.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		startCalendar = Calendar.getInstance();
		endCalendar = Calendar.getInstance();
		switch (view.getId()) {
		case R.id.today:
			timeType = 1;
			setDateRange(timeType);
			break;
		case R.id.yesterday:
			timeType = 2;
			setDateRange(timeType);
			break;
		case R.id.thismonth:
			timeType = 3;
			setDateRange(timeType);
			break;
		case R.id.lastmonth:
			timeType = 4;
			setDateRange(timeType);
			break;
		case R.id.all:
			timeType = 5;
			setDateRange(timeType);
			break;
		case R.id.selfdate:
			// The self-defined row leaves startDate and endDate untouched, because its range lives
			// in the two fields.
			timeType = 6;
			
			SearchDropDownView startDateText = (SearchDropDownView)findViewById(R.id.createStartDate);
			SearchDropDownView endDateText = (SearchDropDownView)findViewById(R.id.createEndDate);
			
			String start = startDateText.getText();
			String end = endDateText.getText();
			
			// If either field is empty, both are filled with today's date, so the range is never
			// half empty. Two filled fields are left as typed.
			if(StringUtils.isEmpty(start) || StringUtils.isEmpty(end)){
				String dateStr = format.format(new Date());
				startDateText.setText(dateStr);
				endDateText.setText(dateStr);
			}
			break;
		default:
			break;
		}
		
		// An unknown id keeps the previous timeType, so the rows are redrawn unchanged.
		updateItemStates();
	}
}
