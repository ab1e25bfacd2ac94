// Stand-in for the app's server, its product share calls (the nine-picture share screen): the share
// stickers it offers (two, whose pictures it draws and serves at /sticker/<n>.png), a short key and
// link for each product share (kept under ProductShares), and the share feedback (kept under
// ShareFeedback). It has no mini program, so it answers no mini-program or QR code picture
// (QRCodeImageUrl is empty).
package server;

import com.sun.net.httpserver.Headers;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

class StandInProductShare {
	/** Name, corner (1 top left, 2 top right, 3 bottom left, 4 bottom right) and colour of each sticker. */
	private static final Object[][] STICKERS = { { "新品", 1, new Color(0xE6, 0x3B, 0x3B) }, { "热卖", 4, new Color(0xF5, 0x8A, 0x1F) } };

	private final StandInServer server;

	StandInProductShare(StandInServer server) {
		this.server = server;
	}

	JSONObject answer(String action, Headers headers, JSONObject p) throws Exception {
		String login = server.state.getJSONObject("Tokens").optString(String.valueOf(headers.getFirst("Token")));
		if (login.length() == 0 || server.account(login) == null)
			return StandInServer.fail("登录已失效，请重新登录");
		String host = "http://" + headers.getFirst("Host") + "/";
		switch (action) {
		case "User/Common/GetShareStickerInfo": {
			JSONArray stickers = new JSONArray();
			for (int i = 0; i < STICKERS.length; i++)
				stickers.put(new JSONObject().put("Name", STICKERS[i][0]).put("Direction", STICKERS[i][1])
						.put("ImageUrl", host + "sticker/" + (i + 1) + ".png"));
			return StandInServer.ok("", new JSONObject().put("Data", stickers));
		}
		case "User/Product/SelectProductMiniProgramImgV2":
		case "User/Product/GetShareShortUrl": {
			String productId = p.optString("ProductId", p.optString("Id"));
			if (productId.length() == 0)
				return StandInServer.fail("请选择商品");
			String key = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
			if (!server.state.has("ProductShares"))
				server.state.put("ProductShares", new JSONObject());
			server.state.getJSONObject("ProductShares").put(key, new JSONObject().put("ProductId", productId)
					.put("LoginName", login).put("Params", p).put("Time", StandInServer.now()));
			return StandInServer.ok("", new JSONObject().put("ShortKey", key).put("ShortUrl", host + "p/" + key)
					.put("QRCodeImageUrl", ""));
		}
		case "User/Common/GetProductQRCodeImg":
			return StandInServer.ok("", new JSONObject().put("QRCodeImageUrl", ""));
		default: // User/MiniProgramShare/AddFeedBack
			if (!server.state.has("ShareFeedback"))
				server.state.put("ShareFeedback", new JSONArray());
			server.state.getJSONArray("ShareFeedback").put(new JSONObject(p.toString()).put("LoginName", login)
					.put("Time", StandInServer.now()));
			return StandInServer.ok("", null);
		}
	}

	/** The PNG of the sticker at path "sticker/<n>.png", or null for any other path. */
	static byte[] image(String path) throws Exception {
		if (!path.matches("sticker/\\d+\\.png"))
			return null;
		int n = Integer.parseInt(path.substring("sticker/".length(), path.length() - ".png".length()));
		if (n < 1 || n > STICKERS.length)
			return null;
		BufferedImage image = new BufferedImage(120, 60, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor((Color) STICKERS[n - 1][2]);
		g.fillRoundRect(0, 0, 120, 60, 20, 20);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
		g.drawString((String) STICKERS[n - 1][0], 30, 42);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
