/*
 * Reacts to phone-state broadcasts while a redial session is flagged in the default shared
 * preferences. Going off hook marks a call as in progress and switches the speakerphone from the
 * stored "VivaVoz" setting. Returning to idle after such a call clears that mark, stores an
 * incremented "Tentativa" counter and reopens RediscadorActivity with "Rediscando" set. Idle only
 * counts as an attempt after an off-hook broadcast has stored "Chamando".
 */
package br.andre.almeida.rediscador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TESTE extends BroadcastReceiver {

	
	/**
	 * Remembers the current audio mode, changes the speaker under MODE_CURRENT, then restores the
	 * remembered mode so the call's own mode is unchanged.
	 */
	private void VivaVoz(Context context, boolean Ativar){
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE); 
		int mode = audioManager.getMode(); 
		audioManager.setMode(AudioManager.MODE_CURRENT); 
		audioManager.setSpeakerphoneOn(Ativar); //true:alto-falante; false:telefone
		audioManager.setMode(mode); 
	}
	
	/**
	 * Blocks the calling thread for five seconds, then uses reflection to get the internal
	 * CallManager instance and logs whether it reports an active background call. Any failure
	 * along the way, reflective or otherwise, is only logged.
	 */
	private void DerrubarLigacao(Context context){
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Log.d("REDISCADOR","Thread de 5000");
			Thread.sleep(5000);
			Class<?> c = context.getApplicationContext().getClass().getClassLoader().loadClass("com.android.internal.telephony.CallManager");
			Method m = c.getDeclaredMethod("getInstance");
			m.setAccessible(true);
			Object callManager = m.invoke(tm);
			Class callManagerClass = Class.forName(callManager.getClass().getName());
			Method hasActiveBgCall = callManagerClass.getDeclaredMethod("hasActiveBgCall");
			Field f = callManagerClass.getDeclaredField("INSTANCE");
			f.setAccessible(true);
			hasActiveBgCall.setAccessible(true);
			
			Log.d("REDISCADOR","Resultado: " + ((Boolean) hasActiveBgCall.invoke(callManager)).booleanValue());

		} catch (Exception e) {
			Log.e("REDISCADOR","Erro no DerrubarLigacao: " + e.getMessage());
		}
	}

	
	@Override 
	public void onReceive(Context context, Intent intent) { 
 
		//--get the phone state string from intent--
		String estado = "";
		// These defaults stand if reading the preferences fails, so no session is assumed and the
		// attempt count starts at 1.
		boolean Tentando = false;
		boolean Chamando = false;
		int Tentativa = 1;
		
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		    Chamando = prefs.getBoolean("Chamando", false);
		    Tentando = prefs.getBoolean("Executando", false);
		    Tentativa = prefs.getInt("Tentativa", 1);
		} catch (Exception ex){
			Log.e("DISCAGEM","Erro ao ler preferencias (onReceive): " + ex.getMessage());
		}
        
        // Broadcasts are ignored unless a session has stored "Executando" as true.
        if (Tentando) {
        	Bundle bundle = intent.getExtras(); 
        	if (bundle != null) { 
	        	estado = bundle.getString(TelephonyManager.EXTRA_STATE); 
	        	if (estado.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) { 

	        		Log.d("DISCAGEM","FORA DO GANCHO"); 
		            
		            try {
		            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		                SharedPreferences.Editor editor = prefs.edit();
		    			editor.putBoolean("Chamando", true);
		    			// commit writes synchronously, so the flag is saved before the idle
		    			// broadcast that follows reads it.
		    			editor.commit();
		    			
		    			VivaVoz(context,prefs.getBoolean("VivaVoz", false));
		            } catch (Exception ex){
	        			Log.e("DISCAGEM","Erro ao atribuir preferencias EXECUTANDO (onCreate): " + ex.getMessage());
	        		} 
	        	} 
	        	else if (estado.equals(TelephonyManager.EXTRA_STATE_IDLE) && Chamando) { 
	        		
	        		// Counted only when "Chamando" was set, so an idle state without a preceding
	        		// off-hook in this session changes nothing; for example, stored 1 becomes 2.
	        		Tentativa += 1;
	        		
	        		Log.d("DISCAGEM","NO GANCHO"); 
	        		
	                try {
	                	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	                    SharedPreferences.Editor editor = prefs.edit();
	    				editor.putBoolean("Chamando", false);
	    				editor.putInt("Tentativa", Tentativa);
	    				editor.commit();
	                } catch (Exception ex){
	        			Log.e("DISCAGEM","Erro ao atribuir preferencias NO GANCHO(onCreate): " + ex.getMessage());
	        		} 

	        		Log.d("DISCAGEM","Chamando:false Tentativa:" + Tentativa); 
	        		
	        		Intent intento = new Intent(context,RediscadorActivity.class);
	        		// NEW_TASK is needed to start an activity from a receiver's context, and
	        		// CLEAR_TOP reuses an existing RediscadorActivity instead of stacking another
	        		// one.
	        		intento.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		intento.putExtra("Rediscando", true);
	        		context.startActivity(intento);
	        		
	        		Log.d("DISCAGEM","Activity aberta"); 
	        	}
        	} 
        }
    } 
}
