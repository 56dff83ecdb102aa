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
		// The check and set are not atomic. Only the first call starts a thread until
		// setRenewRegister(false) lets the loop end.
		if(isRenewRegister){
			return;
		}else{
			isRenewRegister = true;
		}
		registerThread = new Thread(){
			public void run(){
				// The loop only sleeps in steps of minRegisterTime and issues no register, so it
				// ends at most one interval after the flag is cleared.
				while(isRenewRegister){
					try{
						Thread.sleep(minRegisterTime);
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
		isRenewRegister = renewRegister;
	}

}
