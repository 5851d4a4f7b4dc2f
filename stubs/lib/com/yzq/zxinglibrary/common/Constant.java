/*
 * Stands in for the zxinglibrary QR scanner's Constant class (com.github.yuzhiqiang1993:zxing),
 * which no registry serves. Only the keys the app uses.
 */
package com.yzq.zxinglibrary.common;

public class Constant {

    public static final String CODED_CONTENT = "codedContent";
    public static final String INTENT_ZXING_CONFIG = "zxingConfig";
}
