/*
 * Chooses a renewal helper by ConfigParam.SYSTEM, with 1 for the Android alarm version and 2 for
 * the plain-thread version, and forwards calls to it. setEngine must run first, because it creates
 * the helper that the other methods call; for each platform the helper is made once and kept in a
 * static field. The static engine, flags and minRegisterTime here are shared with both subclasses.
 */
package com.syrodex.poc.utils;

import com.syrodex.poc.sipua.DoubleCenterEngine;

import org.zoolu.tools.Log;

/**
 * 注册维持
 */
public class RenewRegister {
	static final String TAG = "RenewRegister";
	/** 中心引擎 */
	static DoubleCenterEngine engine = null;
	/**
	 * Scaled by 1000 and used as a Thread.sleep delay in milliseconds, so a MIN_RENEW_TIMES of 30
	 * gives a 30000 ms poll period.
	 */
	protected static long minRegisterTime = ConfigParam.MIN_RENEW_TIMES*1000;
	/** 设备限制下线时间 */
	final int offlineTime = 40000;
	/** 定时注册控制开关 */
	static boolean isRenewRegister = false;
	/** android */
	private static RenewRegister_Android register_Android;
	/** java */
	private static RenewRegister_Java register_Java;

	public void monitorRegister(){
		Log.info(TAG, "monitorRegister");
		if(ConfigParam.SYSTEM == 1){
			register_Android.monitorRegister();
		}else if(ConfigParam.SYSTEM == 2){
			register_Java.monitorRegister();
		}
	}

	public void setEngine(DoubleCenterEngine engine){
		if(ConfigParam.SYSTEM == 1){
			if(register_Android == null){
				register_Android = new RenewRegister_Android(engine);
			}
		}else if(ConfigParam.SYSTEM == 2){
			if(register_Java == null){
				register_Java = new RenewRegister_Java(engine);
			}
		}
	}
	public void setRenewRegister(boolean renewRegister){
		Log.info(TAG,"setRenewRegister::renewRegister:"+renewRegister);
		if(ConfigParam.SYSTEM == 1){
			register_Android.setRenewRegister(renewRegister);
		}else if(ConfigParam.SYSTEM == 2){
			register_Java.setRenewRegister(renewRegister);
		}
	}
	/**
	 * 重新设置engine1注册下次时间
	 */
	public void resetEngine1NextRenewTime(){
		if(ConfigParam.SYSTEM == 1){
			register_Android.schedule1(ConfigParam.REG1_TIMES);
		}else if(ConfigParam.SYSTEM == 2){
			
		}
	}
	/**
	 * 重新设置engine2注册下次时间
	 */
	public void resetEngine2NextRenewTime(){
		if(ConfigParam.SYSTEM == 1){
			register_Android.schedule2(ConfigParam.REG2_TIMES);
		}else if(ConfigParam.SYSTEM == 2){
			
		}
	}
}
