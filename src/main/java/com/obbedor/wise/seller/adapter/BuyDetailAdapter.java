package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.app.core.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 商品进货流水：rows grouped under their day; each shows the bill (进货单 BillType 1, 进货退货单 2) and its
 * number, the amount, the count and price, and the branch when all branches are listed. The keys are the
 * columns of queryProductBuyDetailReport's BillList.
 */
public class BuyDetailAdapter extends ReportRowAdapter {
	public static final String dateKey = "BillDate";
	public static final String idKey = "BillId";
	public static final String buyNoKey = "BillNo";
	public static final String typeKey = "BillType";
	public static final String writeBackKey = "WriteBack";
	public static final String quantityKey = "Count";
	public static final String priceKey = "Price";
	public static final String amountKey = "Amt";
	public static final String branchKey = "BranchName";
	public static final String warehouseKey = "WarehouseName";
	public static final String BILL_ID = idKey;
	public static final String BILL_NO = buyNoKey;
	public static final String BILL_TYPE = typeKey;
	public static final String WRITE_BACK = writeBackKey;

	private boolean showBranch;

	public BuyDetailAdapter(Context context, List rows, boolean showBranch) {
		super(context, rows);
		this.showBranch = showBranch;
	}

	@Override
	String header(Map row) {
		return value(row, dateKey);
	}

	@Override
	String[] texts(Map row) {
		String place = showBranch ? value(row, branchKey) + " " + value(row, warehouseKey) : value(row, warehouseKey);
		return new String[] { ("1".equals(value(row, typeKey)) ? "进货单 " : "进货退货单 ") + value(row, buyNoKey), place.trim(),
				StringUtils.formatAmount(value(row, amountKey)),
				"数量：" + StringUtils.formatCount(value(row, quantityKey)) + "  单价：" + StringUtils.formatPrice(value(row, priceKey)) };
	}
}
