/*
 * Sends phone-state broadcasts to the app and checks what the receiver writes to the default
 * preferences and what it starts. Off-hook during a run sets Chamando and, with VivaVoz on, turns
 * on the speaker. The idle state that follows clears Chamando, stores Tentativa 2 and reopens
 * RediscadorActivity with Rediscando, CLEAR_TOP and NEW_TASK. Outside a run, or when idle arrives
 * with no call marked, nothing is written or started.
 */
package br.andre.almeida.rediscador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone-state receiver TESTE, reached through the manifest by a PHONE_STATE broadcast. */
@RunWith(RobolectricTestRunner.class)
public class TESTETest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** Sends the broadcast the phone sends when its state changes. */
	static void enviar(String estado) {
		// This helper is static and package-private so RediscadorActivityTest can play a call's
		// end. It therefore reaches the application directly instead of through the field.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, estado));
		// Draining the main looper runs the receiver before returning, so the caller's assertions
		// see its writes and started intents.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void foraDoGanchoLigaOVivaVozENoGanchoReabreORediscador() {
		prefs.edit().putBoolean("Executando", true).putBoolean("VivaVoz", true).commit();

		enviar(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertTrue(prefs.getBoolean("Chamando", false));
		assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

		enviar(TelephonyManager.EXTRA_STATE_IDLE);
		assertFalse(prefs.getBoolean("Chamando", true));
		// No Tentativa was stored before the call, and the idle state is expected to leave 2.
		assertEquals(2, prefs.getInt("Tentativa", 0));
		Intent aberta = shadowOf(app).getNextStartedActivity();
		assertEquals(RediscadorActivity.class.getName(), aberta.getComponent().getClassName());
		assertTrue(aberta.getBooleanExtra("Rediscando", false));
		// Masking the flags keeps any other flags on the intent from failing the check.
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
		assertEquals(flags, aberta.getFlags() & flags);
	}

	@Test
	public void ignoraForaDeExecucaoENoGanchoSemChamada() {
		// Executando is not set, so the off-hook state is ignored and Chamando is never written.
		enviar(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertFalse(prefs.contains("Chamando"));

		prefs.edit().putBoolean("Executando", true).commit();
		// With a run marked but no Chamando, the idle state is expected to write no Tentativa and
		// start no screen.
		enviar(TelephonyManager.EXTRA_STATE_IDLE);
		assertFalse(prefs.contains("Tentativa"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
