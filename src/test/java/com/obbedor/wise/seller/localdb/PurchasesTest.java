/*
 * Checks purchases, purchase returns and purchase orders by calling BuyLDBusiness and
 * BuyOrderLDBusiness on the shop Shop.open() prepares before each test, and checks the results
 * with SQL through Shop.number. In the expected figures account a1 starts at 1000, the units are
 * named 个, and the supplier 果园 already exists with id g1. A purchase pays part of its total from
 * a1 and leaves the rest owed. That owed rest shows as a bill the supplier payment screen can
 * pick, and voiding the purchase or a return undoes stock, cash and debt. An audited order becomes
 * a purchase when it is saved with the order's id.
 */
package com.obbedor.wise.seller.localdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.obbedor.wise.seller.activity.goods.buy.Shop;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purchase, purchase-return and purchase-order rules of biz_purchases.lua, through BuyLDBusiness and BuyOrderLDBusiness. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

	/**
	 * JUnit creates a new test instance for each test, so every test gets its own business
	 * objects.
	 */
	private final BuyLDBusiness buys = new BuyLDBusiness();
	private final BuyOrderLDBusiness orders = new BuyOrderLDBusiness();

	@Before
	public void openShop() throws Exception {
		// Rebuilds the shop before each test, so stock, cash and supplier debts start the same in
		// every test.
		Shop.open();
	}

	/**
	 * The queries alias the single value they read as N.
	 */
	private static double number(String sql) {
		return Shop.number(sql);
	}

	/**
	 * Uses unit n1 with ratio 1 and a tax rate of 0, so a line's amount is just count × price: 10
	 * × 3 = 30 and 5 × 4 = 20.
	 */
	private static JSONObject line(String productId, String count, String price) throws Exception {
		return new JSONObject().put("ProductId", productId).put("ProductUnit", "n1").put("UnitRatio", "1")
				.put("BuyCount", count).put("BuyPrice", price).put("TaxRate", "0");
	}

	/** 10 苹果 at 3 and 5 香蕉 at 4 (50), 20 paid from 现金. */
	private JSONObject buy(String supplier, JSONArray lines) throws Exception {
		// IsOpenIO 0 moves the stock as the purchase is saved, and OtherAmt 0 keeps the total at
		// the lines' sum. Paying 20 of that 50 leaves 30 owed to the supplier.
		return buys.saveBuy(new JSONObject().put("WarehouseId", "w1").put("AccountId", "a1").put("SupplierId", supplier)
				.put("BuyDate", "2026-12-17 10:00:00").put("OtherAmt", "0").put("RealPayAmt", "20").put("IsOpenIO", "0")
				.put("BuyDetail", lines));
	}

	/** The bills a payment to the supplier can write off (its bill picker). */
	private static JSONArray owedBills(String supplier) throws Exception {
		// BillType 2 asks for the supplier's open bills, picked by supplier name.
		return new ReceivePayLDBusiness().queryWriteOffBillList(new JSONObject().put("BillType", "2").put("SupplierName", supplier))
				.getJSONObject("Data").getJSONArray("List");
	}

	@Test
	public void aPurchaseRaisesStockPaysPartAndOwesTheRestUntilVoided() throws Exception {
		// The supplier is passed by name in SupplierId, and the purchase is booked against
		// supplier g1.
		JSONObject saved = buy("果园", new JSONArray().put(line("p1", "10", "3")).put(line("p2", "5", "4")));
		assertTrue(saved.toString(), saved.getBoolean("IsSuccess"));
		String buyId = saved.getString("Data");
		// The stock rises both in the warehouse count table and in the product's own current
		// stock.
		assertEquals(10, number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);
		assertEquals(5, number("select CurStockCount as N from CP_Product_Info where ProductId='p2'"), 0);
		// a1 pays 20, going from 1000 to 980, and the 30 not paid is recorded as owed.
		assertEquals(980, number("select CurAmt as N from CP_Account where AccountId='a1'"), 0);
		assertEquals(30, number("select sum(AmtShouldPayment) as N from CP_Supplier_Payment where SupplierId='g1'"), 0);

		JSONArray list = buys.queryBuy(new JSONObject().put("SearchKey", "果园").put("CurPage", 1).put("PageSize", 20)).getJSONArray("Data");
		assertEquals(1, list.length());
		assertEquals(50, list.getJSONObject(0).getDouble("BuyAmt"), 0);
		JSONObject detail = buys.queryBuyDetail(new JSONObject().put("BuyId", buyId)).getJSONObject("Data");
		assertEquals("果园", detail.getString("SupplierName"));
		assertEquals(2, detail.getJSONArray("BuyDetail").length());
		// The unit name comes from unit n1.
		assertEquals("个", detail.getJSONArray("BuyDetail").getJSONObject(0).getString("UnitName"));

		assertEquals(1, owedBills("果园").length());
		// The void removes the open bill and takes back the stock, the 20 paid and the 30 owed.
		JSONObject voided = buys.removeBuy(new JSONObject().put("BuyId", buyId));
		assertTrue(voided.toString(), voided.getBoolean("IsSuccess"));
		assertEquals(0, owedBills("果园").length());
		assertEquals(0, number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);
		assertEquals(1000, number("select CurAmt as N from CP_Account where AccountId='a1'"), 0);
		assertEquals(0, number("select sum(AmtShouldPayment) as N from CP_Supplier_Payment where SupplierId='g1'"), 0);
		// A second void of the same purchase is refused.
		assertFalse(buys.removeBuy(new JSONObject().put("BuyId", buyId)).getBoolean("IsSuccess"));
	}

	@Test
	public void aPurchaseNeedsProductsAndANewSupplierNameBecomesASupplier() throws Exception {
		JSONObject refused = buy("果园", new JSONArray());
		assertFalse(refused.getBoolean("IsSuccess"));
		assertEquals("请选择进货商品", refused.getString("Message"));
		// A line with a count of 0 is refused, and the message names the product.
		assertEquals("苹果的进货数量必须大于0", buy("果园", new JSONArray().put(line("p1", "0", "3"))).getString("Message"));
		// Neither refused save left a CP_Buy row behind.
		assertEquals(0, number("select count(*) as N from CP_Buy"), 0);

		// A supplier name that matches no supplier creates one, coded GYS0001.
		assertTrue(buy("新农场", new JSONArray().put(line("p1", "2", "3"))).getBoolean("IsSuccess"));
		assertEquals(1, number("select count(*) as N from CP_Supplier_Info where SupplierName='新农场' and SupplierCode='GYS0001'"), 0);
	}

	@Test
	public void aReturnTakesGoodsBackOutAndItsVoidPutsThemIn() throws Exception {
		String buyId = buy("果园", new JSONArray().put(line("p1", "10", "3")).put(line("p2", "5", "4"))).getString("Data");
		JSONArray bought = buys.queryBuyDetail(new JSONObject().put("BuyId", buyId)).getJSONObject("Data").getJSONArray("BuyDetail");
		JSONArray lines = new JSONArray();
		// Returns 2 of each bought line at its purchase price, linked back through BuyDetailId: 2
		// × 3 + 2 × 4 = 14.
		for (int i = 0; i < 2; i++)
			lines.put(new JSONObject().put("ProductId", bought.getJSONObject(i).getString("ProductId")).put("ProductUnit", "n1")
					.put("ReturnCount", "2").put("ReturnPrice", bought.getJSONObject(i).getString("BuyPrice"))
					.put("BuyDetailId", bought.getJSONObject(i).getString("Id")));
		// The line is copied through its JSON text so that lines keeps its count of 2. Returning
		// 11 of the 10 bought is refused.
		JSONObject tooMany = buys.saveBuyReturn(new JSONObject().put("BuyId", buyId).put("WarehouseId", "w1").put("SupplierName", "果园")
				.put("RealReturnAmt", "0").put("ReturnDetail", new JSONArray().put(new JSONObject(lines.getJSONObject(0).toString()).put("ReturnCount", "11"))));
		assertFalse(tooMany.getBoolean("IsSuccess"));

		JSONObject saved = buys.saveBuyReturn(new JSONObject().put("BuyId", buyId).put("WarehouseId", "w1").put("SupplierName", "果园")
				.put("AccountId", "a1").put("RealReturnAmt", "14").put("ReturnDetail", lines));
		assertTrue(saved.toString(), saved.getBoolean("IsSuccess"));
		// Two apples leave stock (10 → 8), and the 14 refunded returns to a1 (980 → 994).
		assertEquals(8, number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);
		assertEquals(994, number("select CurAmt as N from CP_Account where AccountId='a1'"), 0);
		assertEquals(1, buys.queryBuyReturn(new JSONObject()).getJSONArray("Data").length());
		JSONObject detail = buys.queryBuyReturnDetail(new JSONObject().put("ReturnId", saved.getString("Data"))).getJSONObject("Data");
		assertEquals(14, detail.getDouble("ShouldReturnAmt"), 0);
		// Once a return exists, the purchase reports ReturnState 1 and can no longer be voided.
		assertEquals(1, buys.queryBuyDetail(new JSONObject().put("BuyId", buyId)).getJSONObject("Data").getInt("ReturnState"));
		assertFalse(buys.removeBuy(new JSONObject().put("BuyId", buyId)).getBoolean("IsSuccess"));

		// Voiding the return puts the 2 apples back in stock and takes the 14 out of a1 again.
		assertTrue(buys.removeBuyReturn(new JSONObject().put("ReturnId", saved.getString("Data"))).getBoolean("IsSuccess"));
		assertEquals(10, number("select StockCount as N from CP_WarehouseProductStockCount where ProductId='p1'"), 0);
		assertEquals(980, number("select CurAmt as N from CP_Account where AccountId='a1'"), 0);
	}

	@Test
	public void anAuditedOrderTurnsIntoAPurchaseAndThenCannotBeVoided() throws Exception {
		// An order has no warehouse or payment; a new order starts with AuditState 0.
		JSONObject saved = orders.addBuyOrder(new JSONObject().put("SupplierId", "果园").put("BuyDate", "2026-12-17 09:00:00")
				.put("ProductList", new JSONArray().put(line("p1", "10", "3")).put(line("p2", "5", "4"))));
		assertTrue(saved.toString(), saved.getBoolean("IsSuccess"));
		String orderId = saved.getString("Data");
		assertEquals(1, orders.queryBuyOrderList(new JSONObject().put("Keyword", "果园")).getJSONArray("Data").length());
		JSONObject detail = orders.queryBuyOrderDetail(new JSONObject().put("BuyId", orderId)).getJSONObject("Data");
		assertEquals(0, detail.getInt("AuditState"));
		// The audit sends the order's current LastUpdateTime. The attempt after it, which sets
		// AuditState back to 0 with an old LastUpdateTime, is refused.
		JSONObject audited = orders.updateBuyOrderAuditState(new JSONObject().put("BuyId", orderId).put("AuditState", "1")
				.put("LastUpdateTime", detail.getString("LastUpdateTime")));
		assertTrue(audited.toString(), audited.getBoolean("IsSuccess"));
		assertFalse(orders.updateBuyOrderAuditState(new JSONObject().put("BuyId", orderId).put("AuditState", "0")
				.put("LastUpdateTime", "2000-01-01 00:00:00")).getBoolean("IsSuccess"));

		JSONArray orderLines = orders.queryBuyOrderDetail(new JSONObject().put("BuyId", orderId)).getJSONObject("Data").getJSONArray("BuyDetails");
		JSONArray lines = new JSONArray();
		for (int i = 0; i < orderLines.length(); i++) {
			JSONObject l = orderLines.getJSONObject(i);
			// Each order line becomes a purchase line for its NoReturnCount at the order's price,
			// tied to it by OrderDetailId.
			lines.put(line(l.getString("ProductId"), l.getString("NoReturnCount"), l.getString("BuyPrice")).put("OrderDetailId", l.getString("Id")));
		}
		// Saving a purchase with the order's id as BuyId converts the order and pays the full 50.
		JSONObject turned = buys.saveBuy(new JSONObject().put("BuyId", orderId).put("WarehouseId", "w1").put("SupplierId", "果园")
				.put("AccountId", "a1").put("RealPayAmt", "50").put("BuyDetail", lines));
		assertTrue(turned.toString(), turned.getBoolean("IsSuccess"));
		// After the conversion the order reports OrderStatus 2, and voiding the order is refused
		// until the purchase is voided.
		assertEquals(2, orders.queryBuyOrderDetail(new JSONObject().put("BuyId", orderId)).getJSONObject("Data").getInt("OrderStatus"));
		assertEquals("该进货订单已转进货，作废进货单后才允许作废该进货订单",
				orders.removeBuyOrder(new JSONObject().put("BuyId", orderId)).getString("Message"));
	}

	@Test
	public void thePickersListProductsWithTheWarehousesStock() throws Exception {
		buy("果园", new JSONArray().put(line("p1", "10", "3")));
		// With ProductState 1 and no search key, both products of the shop are listed.
		JSONArray all = new ProductLDBusiness().queryProductList(new JSONObject().put("WarehouseId", "w1").put("ProductState", "1")
				.put("CurPage", 1).put("PageSize", 20)).getJSONArray("Data");
		assertEquals(2, all.length());
		// Searching for 苹 leaves only the apple, showing the warehouse's stock of 10 from the
		// purchase above and the name of its unit.
		JSONArray apples = new ProductLDBusiness().queryProductList(new JSONObject().put("WarehouseId", "w1").put("SearchKey", "苹"))
				.getJSONArray("Data");
		assertEquals(1, apples.length());
		assertEquals(10, apples.getJSONObject(0).getDouble("CurStoreCount"), 0);
		assertEquals("个", apples.getJSONObject(0).getString("ProductUnitName"));
	}
}
