package com.syrodex.poc.utils;

import android.content.Context;

/** 
 * andriod 常用变量
 *
 */
public class Context_Android {
	/** 应用上下文  */
	public static Context context = null;
}
