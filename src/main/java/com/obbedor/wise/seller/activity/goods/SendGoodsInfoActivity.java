/*
 * A read-only screen showing delivery details passed in through IOKeys extras. initView copies the
 * send time, contact name, phone and receiving address into form fields and locks the address
 * field.
 */
package com.obbedor.wise.seller.activity.goods;

import android.os.Bundle;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IOKeys;

public class SendGoodsInfoActivity extends BaseActivity {
	private String logTag = "SendGoodsInfoActivity";
	private TitleBarView titleBar = null;
	String sendTime = "";
	String receiveAddress = "";
	String linkMan = "";
	String linkTel = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_goods_info);
		this.initView();
	}

	/**
	 * Only the address field is made non-editable here; the other three fields keep whatever edit
	 * state their views have by default.
	 */
	private void initView(){
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("送货信息");
		sendTime = getIntent().getStringExtra(IOKeys.SEND_TIME);
		receiveAddress = getIntent().getStringExtra(IOKeys.RECEIVE_ADDRESS);
		linkTel = getIntent().getStringExtra(IOKeys.LINK_TEL);
		linkMan = getIntent().getStringExtra(IOKeys.LINK_MAN);

		((FormEditText)findViewById(R.id.sendTime)).setText(sendTime);
		((FormEditText)findViewById(R.id.linkMan)).setText(linkMan);
		((FormEditText)findViewById(R.id.linkTel)).setText(linkTel);
		((FormRemarkEditText)findViewById(R.id.receaddress)).setText(receiveAddress);
		((FormRemarkEditText)findViewById(R.id.receaddress)).setCanEdit(false);
	}
	/**
	 * No service is created on this screen, so there is nothing to react to and handle is left
	 * empty.
	 */
	@Override
	public void handle(Object data, MessageType msgType) {
	}
}
