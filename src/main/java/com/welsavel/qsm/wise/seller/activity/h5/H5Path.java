package com.welsavel.qsm.wise.seller.activity.h5;

/**
 * The web pages the app opens, relative to the circle's address (DiscuzH5WebActivity.syqUrl).
 */
public class H5Path {
	/** The page that shares a circle page (routerPara {"link": its encoded address}). */
	public static final String Syq_Share_Index = "share/index.html";
}
