package com.welsavel.qsm.wise;

/**
 * Each permission name is prefixed with the APPLICATION_ID of the com.welsavel.qsm.wise
 * BuildConfig.
 */
public final class Manifest {
  public static final class permission {
    public final static String MIPUSH_RECEIVE = "com.obbedor.wise.seller.permission.MIPUSH_RECEIVE";
    public final static String PROCESS_PUSH_MSG = "com.obbedor.wise.seller.permission.PROCESS_PUSH_MSG";
    public final static String PUSH_PROVIDER = "com.obbedor.wise.seller.permission.PUSH_PROVIDER";
    public final static String PUSH_WRITE_PROVIDER = "com.obbedor.wise.seller.permission.PUSH_WRITE_PROVIDER";
  }
}
