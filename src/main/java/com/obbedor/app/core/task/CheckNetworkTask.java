package com.obbedor.app.core.task;

/**
 * 检查能否连上服务器（同NetworkCheckTask）
 */
public class CheckNetworkTask extends NetworkCheckTask {
}
