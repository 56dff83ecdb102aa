/*
 * Keeps two registrations alive on Android with one wake-up alarm each: an engine1 chain and an
 * engine2 chain, built the same way. monitorRegister1 and monitorRegister2 register a broadcast
 * receiver and build the PendingIntent but set no alarm; schedule1 and schedule2 arm a one-shot
 * alarm and release the wake lock. When an alarm fires, the receiver takes a partial wake lock and
 * calls register on a new thread, and the lock stays held until the next schedule call.
 * setRenewRegister switches both chains and cancels pending alarms when turned off.
 */
package com.syrodex.poc.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;

import com.syrodex.poc.sipua.DoubleCenterEngine;

import org.zoolu.tools.Log;

/**
 * 注册维持,Android定时器
 */
public class RenewRegister_Android extends RenewRegister{
	/**
	 * Measured on elapsed realtime, which counts time spent in sleep, and wakes the device when it
	 * fires.
	 */
	final static int IVR_ALARM_TYPE = AlarmManager.ELAPSED_REALTIME_WAKEUP;

	private static BroadcastReceiver alarmReceiver1 = null;
	private static BroadcastReceiver alarmReceiver2 = null;
	private static final String RENEW_REGISTER_ALARM1 = "RENEW_REGISTER_ALARM_1";
	private static final String RENEW_REGISTER_ALARM2 = "RENEW_REGISTER_ALARM_2";
	private static  PowerManager.WakeLock wakeLock1;
	private static  PowerManager.WakeLock wakeLock2;
	private static  PowerManager powerManager;
	private static long registerTime1;
	private static long registerTime2;

	private static  AlarmManager alarmManager;
	private static  PendingIntent operation1;
	private static  PendingIntent operation2;
	/** 定时注册控制开关 */
	static boolean isRenewRegister1 = false;
	/** 定时注册控制开关 */
	static boolean isRenewRegister2 = false;

	public RenewRegister_Android(DoubleCenterEngine engine){
		this.engine = engine;
	}

	@Override
	public void monitorRegister() {
		monitorRegister1();
		monitorRegister2();
	}

	/**
	 * The flag is set before the receiver and context checks. If the context is still null, the
	 * flag and the receiver are cleared again, so that a later call sets them up.
	 */
	public void monitorRegister1(){
		if(isRenewRegister1){
			return;
		}else{
			isRenewRegister1 = true;
		}
		Log.info(TAG,"RenewRegister_Android::monitorRegister1");

		// This is reached with a receiver already present after setRenewRegister(false) cleared
		// the flag; the old receiver and operation1 are reused rather than registered twice.
		if(alarmReceiver1!=null){
			return;
		}

		alarmReceiver1 = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if(intent==null){
					return;
				}

				String action = intent.getAction();
				// The receiver drops the alarm when the flag is off, so alarms already queued do
				// nothing after setRenewRegister(false).
				if(action.equals(RENEW_REGISTER_ALARM1)){
					if(!isRenewRegister1){
						return; 
					}
					long currentTime = SystemClock.elapsedRealtime();
					if ((currentTime-registerTime1)< 2000) return;//2s内有执行过注册就不执行
					// registerTime1 starts at 0, so the first alarm passes this check whenever
					// uptime is over two seconds; later alarms are measured from the last accepted
					// one.
					registerTime1 = currentTime;
					Log.debug(TAG,"action:"+action);
					// The lock is taken before the thread starts so the CPU stays on through
					// register; schedule1 releases it when the next alarm is set.
					acquireWakeLock1();
					new Thread(){
						public void run(){
							try{
								Log.info(TAG, "renewRegister1::expires time:"+ConfigParam.REG1_TIMES);
								engine.getEngine1().register();
							}catch(Exception e){
								Log.exception(TAG,e);
							}
						}
					}.start();		
				}
			}
		};

		Context context = Context_Android.context;
		if(context==null){
			alarmReceiver1 = null;
			isRenewRegister1 = false;
			return;
		}

		// Both managers are fetched once and shared by the two chains, whichever monitor call gets
		// a context first.
		if(alarmManager==null){
			alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		}
		if(powerManager==null){
			powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		} 

		Intent intent1 = new Intent();
		intent1.setAction(RENEW_REGISTER_ALARM1);

		IntentFilter filter = new IntentFilter();
		filter.addAction(RENEW_REGISTER_ALARM1);
		context.registerReceiver(alarmReceiver1, filter);

		// Both chains use request code 0, but their intents carry different actions, so they yield
		// two separate PendingIntents; FLAG_UPDATE_CURRENT reuses an existing one with the same
		// action.
		operation1 = PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

	}
	private void acquireWakeLock1() {
		try{
			Log.debug(TAG,"keep System wakeLock1");

			if(powerManager != null){
				wakeLock1 = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				wakeLock1.acquire();
			}

		}catch(Exception e){
			Log.exception(TAG, e);
		}
	}
	private void releaseWakeLock1() {
		try{
			Log.debug(TAG,"release System wakeLock1");

			// release is called only on a held lock; the field is cleared either way, so the next
			// alarm builds a new lock.
			if(powerManager != null && wakeLock1!=null && wakeLock1.isHeld()){
				wakeLock1.release();
			}
			wakeLock1 = null;
		}catch(Exception e){
			Log.exception(TAG, e);
		}
	}

	public void monitorRegister2(){
		if(isRenewRegister2){
			return;
		}else{
			isRenewRegister2 = true;
		}
		Log.info(TAG,"RenewRegister_Android::monitorRegister2");

		if(alarmReceiver2!=null){
			return;
		}

		alarmReceiver2 = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if(intent==null){
					return;
				}

				String action = intent.getAction();
				if(action.equals(RENEW_REGISTER_ALARM2)){
					if(!isRenewRegister2){
						return; 
					}
					long currentTime = SystemClock.elapsedRealtime();
					if ((currentTime-registerTime2)< 2000) return;//2s内有执行过注册就不执行
					registerTime2 = currentTime;
					Log.debug(TAG,"action:"+action);
					acquireWakeLock2();
					new Thread(){
						public void run(){
							try{
								Log.info(TAG, "renewRegister2::expires time:"+ConfigParam.REG2_TIMES);
								engine.getEngine2().register();
							}catch(Exception e){
								Log.exception(TAG,e);
							}
						}
					}.start();						
				}
			}
		};

		Context context = Context_Android.context;
		if(context==null){
			alarmReceiver2 = null;
			isRenewRegister2 = false;
			return;
		}

		if(alarmManager==null){
			alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		}
		if(powerManager==null){
			powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		} 

		Intent intent2 = new Intent();
		intent2.setAction(RENEW_REGISTER_ALARM2);

		IntentFilter filter = new IntentFilter();
		filter.addAction(RENEW_REGISTER_ALARM2);
		context.registerReceiver(alarmReceiver2, filter);	

		operation2 = PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * 重新设置engine1注册下次时间
	 */
	public void schedule1(long timeMillis) {
		// A null alarmManager means no monitor call has found a context yet; a non-positive
		// interval schedules nothing.
		if(alarmManager==null){
			return;
		}
		if(timeMillis<=0){
			return;
		}
		long realtime = SystemClock.elapsedRealtime();
		// Called when a register has just succeeded, so the next alarm is measured from now. For
		// example, now at 100000 and timeMillis 60000 give 160000.
		long nextRealtime = realtime + timeMillis;
		Log.debug(TAG, "nextRealtime1:"+nextRealtime+" realtime:"+realtime);
		// set is one-shot, so each renewal needs another schedule1 call to keep the chain going.
		alarmManager.set(IVR_ALARM_TYPE, nextRealtime, operation1);
		releaseWakeLock1();
	}
	/**
	 * 重新设置engine2注册下次时间
	 */
	public void schedule2(long timeMillis) {
		if(alarmManager==null){
			return;
		}
		if(timeMillis<=0){
			return;
		}
		long realtime = SystemClock.elapsedRealtime();
		// The same arithmetic as schedule1: now + timeMillis.
		long nextRealtime = realtime + timeMillis;
		Log.debug(TAG, "nextRealtime2:"+nextRealtime+" realtime:"+realtime);
		alarmManager.set(IVR_ALARM_TYPE, nextRealtime, operation2);
		releaseWakeLock2();
	}
	/**
	 * 注册维持总开关
	 * @param renewRegister
	 */
	public void setRenewRegister(boolean renewRegister){
		isRenewRegister = renewRegister;
		// Setting true also raises the per-engine flags, after which monitorRegister1 and
		// monitorRegister2 return at once; they set up receivers only while their flags are false.
		isRenewRegister1 = renewRegister;
		isRenewRegister2 = renewRegister;
		// Turning off cancels both pending alarms but keeps the receivers registered; turning on
		// arms nothing until the next schedule call.
		if(!isRenewRegister){
			if(alarmManager!=null){
				alarmManager.cancel(operation1);
				alarmManager.cancel(operation2);
			}
		}
		
	}

	private void acquireWakeLock2() {
		try{
			Log.debug(TAG,"keep System wakeLock2");

			if(powerManager != null){
				wakeLock2 = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				wakeLock2.acquire();
			}

		}catch(Exception e){
			Log.exception(TAG, e);
		}
	}
	private void releaseWakeLock2() {
		try{
			Log.debug(TAG,"release System wakeLock2");

			if(powerManager != null && wakeLock2!=null && wakeLock2.isHeld()){
				wakeLock2.release();
			}
			wakeLock2 = null;
		}catch(Exception e){
			Log.exception(TAG, e);
		}
	}
}
