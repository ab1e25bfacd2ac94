package com.obbedor.app.core.net;

import com.obbedor.app.core.task.NetworkCheckTask;

/**
 * 检查能否连上服务器（同NetworkCheckTask）
 */
public class ConnectionCheckTask extends NetworkCheckTask {
}
