/*
 * Renews both registrations from one background thread that wakes every minRegisterTime and
 * registers any engine whose last registration is at least its REG time old; the static
 * isRenewRegister is both start guard and loop condition.
 */
package com.syrodex.poc.utils;

import com.syrodex.poc.sipua.DoubleCenterEngine;

import org.zoolu.tools.Log;

/**
 * 注册维持,JAVA定时器
 */
public class RenewRegister_Java extends RenewRegister{

	private Thread registerThread=null;
	public RenewRegister_Java(DoubleCenterEngine engine){
		this.engine = engine;
	}
	@Override
	public void monitorRegister() {
		if(isRenewRegister){
			return;
		}else{
			isRenewRegister = true;
		}
		registerThread = new Thread(){
			public void run(){
				while(isRenewRegister){
					try{
						Thread.sleep(minRegisterTime);
						long currentTime = System.currentTimeMillis();
						// For example, with a sleep of 10000 and REG1_TIMES of 60000, renewal
						// fires at the first wake-up with a gap of 60000 or more, up to one sleep
						// late; a REG time of 0 or less skips that engine.
						if(isRenewRegister && ConfigParam.REG1_TIMES > 0
								&& currentTime - engine.getEngine1().getLastRegisterTime() >= ConfigParam.REG1_TIMES){
							Log.info(TAG, "renewRegister1::expires time:"+ConfigParam.REG1_TIMES);
							engine.getEngine1().register();
						}
						if(isRenewRegister && ConfigParam.REG2_TIMES > 0
								&& currentTime - engine.getEngine2().getLastRegisterTime() >= ConfigParam.REG2_TIMES){
							Log.info(TAG, "renewRegister2::expires time:"+ConfigParam.REG2_TIMES);
							engine.getEngine2().register();
						}
					}catch(Exception e){
						Log.exception(TAG, e);
					}
				}
			}
		};
		registerThread.start();
	}

	/**
	 * 注册维持总开关
	 * @param renewRegister
	 */
	@Override
	public void setRenewRegister(boolean renewRegister){
		// False ends the loop once the current sleep finishes.
		isRenewRegister = renewRegister;
	}

}
