/*
 * Drives the main screen under Robolectric. The default shared preferences act as the state that
 * the screen and the phone-state receiver share: Telefone, Tentativas, Segundos, VivaVoz,
 * Tentativa, Executando, Chamando and AvisoAtualizaAds. Helpers open the screen with or without
 * the Rediscando extra, fill its three fields, and drain started intents down to the next
 * ACTION_CALL. The tests cover the opening state, the field checks on Iniciar, and the permission
 * request codes 100, 101 and 102. They also cover the redial countdown after an idle broadcast,
 * the stopped state after Parar or Back, picking a contact's number and the one-time speakerphone
 * warning.
 */
package br.andre.almeida.rediscador;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.MODIFY_AUDIO_SETTINGS;
import static android.Manifest.permission.MODIFY_PHONE_STATE;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The main screen: its start, Iniciar, dialling, the redial cycle, Parar, Contatos and Viva voz. */
@RunWith(RobolectricTestRunner.class)
public class RediscadorActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Tests seed this before opening the screen and read it afterwards to check what the screen
	 * stored.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void preparar() {
		Lancador.registrarProvedores();
	}

	private RediscadorActivity abrir(Intent intent) {
		// setup() takes the activity through create, start and resume. The intent is passed as
		// given, null included.
		return Robolectric.buildActivity(RediscadorActivity.class, intent).setup().get();
	}

	private RediscadorActivity abrirRediscando() {
		// Rediscando true is the extra that TESTE puts on the intent when it reopens this screen
		// after a call.
		return abrir(new Intent(app, RediscadorActivity.class).putExtra("Rediscando", true));
	}

	private static String texto(Activity tela, int id) {
		return ((TextView) tela.findViewById(id)).getText().toString();
	}

	private static void preencher(Activity tela, String telefone, String tentativas, String segundos) {
		((EditText) tela.findViewById(R.id.txtTelefone)).setText(telefone);
		((EditText) tela.findViewById(R.id.txtTentativas)).setText(tentativas);
		((EditText) tela.findViewById(R.id.txtSegundos)).setText(segundos);
	}

	/** The next ACTION_CALL the app started, past the permission requests Robolectric records too. */
	private Intent proximaChamada() {
		Intent iniciada;
		// Each call consumes intents from the queue, so a later call sees only newer ones.
		// Non-call entries, such as recorded permission requests, are skipped. Null means no call
		// was started.
		do {
			iniciada = shadowOf(app).getNextStartedActivity();
		} while (iniciada != null && !Intent.ACTION_CALL.equals(iniciada.getAction()));
		return iniciada;
	}

	private void assertDiscou(String numero) {
		Intent chamada = proximaChamada();
		assertEquals(Intent.ACTION_CALL, chamada.getAction());
		// The number is expected exactly as saved. A field typed as " 5551234 " should dial
		// tel:5551234.
		assertEquals("tel:" + numero, chamada.getDataString());
	}

	private String ultimaMensagem() {
		// Reads the message of the most recent AlertDialog.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The screen and the stored state after a run stops; no countdown is left to dial. */
	private void assertParado(Activity tela) {
		assertTrue(tela.findViewById(R.id.btnIniciar).isEnabled());
		assertFalse(tela.findViewById(R.id.btnParar).isEnabled());
		assertEquals(app.getString(R.string.botao_parar), texto(tela, R.id.btnParar));
		assertEquals(View.INVISIBLE, tela.findViewById(R.id.contagem).getVisibility());
		assertFalse(prefs.getBoolean("Executando", true));
		assertEquals(1, prefs.getInt("Tentativa", 0));
		// With Segundos at 1, any countdown still running would have dialled within 5 seconds of
		// looper time, so a null call here shows the countdown was cancelled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(proximaChamada());
	}

	private void prepararRediscagem(int tentativa) {
		// Seeds a run in progress: 3 tries, a 1-second wait and the given current try. Granting
		// both permissions means a dial does not stop for a request.
		shadowOf(app).grantPermissions(CALL_PHONE, READ_PHONE_STATE);
		prefs.edit().putString("Telefone", "5551234").putInt("Tentativas", 3).putInt("Segundos", 1)
				.putInt("Tentativa", tentativa).putBoolean("Executando", true).commit();
	}

	@Test
	public void telaPrincipalAbreComOsValoresSalvosEOAvisoUmaVez() {
		// Tentativas is not stored here, so the field is expected to show 10. Tentativa 4 is
		// expected to be reset to 1 when the screen opens.
		prefs.edit().putString("Telefone", "5551234").putInt("Segundos", 7).putBoolean("VivaVoz", true)
				.putInt("Tentativa", 4).commit();
		RediscadorActivity tela = abrir(null);

		assertEquals("5551234", texto(tela, R.id.txtTelefone));
		assertEquals("10", texto(tela, R.id.txtTentativas));
		assertEquals("7", texto(tela, R.id.txtSegundos));
		assertTrue(((ToggleButton) tela.findViewById(R.id.ckVivaVoz)).isChecked());
		assertFalse(tela.findViewById(R.id.btnParar).isEnabled());
		assertEquals(View.INVISIBLE, tela.findViewById(R.id.contagem).getVisibility());
		assertTrue(tela.findViewById(R.id.adView) instanceof AdView);
		assertEquals(1, prefs.getInt("Tentativa", 0));
		// The ads notice is the dialog shown on the first open. Other tests store AvisoAtualizaAds
		// true to keep it out of their dialog checks.
		assertEquals(app.getString(R.string.msg_alerta_atualiza_ads), ultimaMensagem());

		abrir(null);
		// The second open adds no dialog, so the notice appears only once.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void iniciarSalvaOsDadosEDisca() {
		shadowOf(app).grantPermissions(CALL_PHONE, READ_PHONE_STATE);
		prefs.edit().putBoolean("VivaVoz", true).commit();
		RediscadorActivity tela = abrir(null);
		// The spaces around the number check that it is trimmed before it is saved and dialled.
		preencher(tela, " 5551234 ", "4", "6");

		tela.findViewById(R.id.btnIniciar).performClick();
		assertEquals("5551234", prefs.getString("Telefone", null));
		assertEquals(4, prefs.getInt("Tentativas", 0));
		assertEquals(6, prefs.getInt("Segundos", 0));
		assertTrue(prefs.getBoolean("VivaVoz", false));
		assertTrue(prefs.getBoolean("Executando", false));
		// Once a run starts, the Parar label carries the current try in parentheses, (1) on the
		// first dial.
		assertEquals(app.getString(R.string.botao_parar) + " (1)", texto(tela, R.id.btnParar));
		assertDiscou("5551234");
	}

	@Test
	public void iniciarComCampoVazioAvisaEFocaOCampo() {
		RediscadorActivity tela = abrir(null);
		// Each case pairs a field with its toast. The field is set to a single space, so a blank
		// value counts as empty. The other two fields are refilled every round, so only one field
		// is blank at a time.
		int[][] casos = { { R.id.txtSegundos, R.string.msg_segundos }, { R.id.txtTentativas, R.string.msg_qtde },
				{ R.id.txtTelefone, R.string.msg_telefone } };
		for (int[] caso : casos) {
			preencher(tela, "5551234", "4", "6");
			((EditText) tela.findViewById(caso[0])).setText(" ");
			tela.findViewById(R.id.btnIniciar).performClick();
			assertEquals(app.getString(caso[1]), ShadowToast.getTextOfLatestToast());
			assertTrue(tela.findViewById(caso[0]).hasFocus());
		}
		// None of the failed starts may begin a run or place a call, so Executando is never
		// written.
		assertFalse(prefs.contains("Executando"));
		assertNull(proximaChamada());
	}

	@Test
	public void discarPedePermissoesEAvisaAsNegadas() {
		// No permissions are granted here, so Iniciar should request them with code 100 instead of
		// dialling.
		RediscadorActivity tela = abrir(null);
		preencher(tela, "5551234", "4", "6");
		tela.findViewById(R.id.btnIniciar).performClick();
		PermissionsRequest pedido = shadowOf(tela).getLastRequestedPermission();
		assertEquals(100, pedido.requestCode);
		assertArrayEquals(new String[] { CALL_PHONE, READ_PHONE_STATE }, pedido.requestedPermissions);
		assertNull(proximaChamada());

		shadowOf(app).grantPermissions(CALL_PHONE, READ_PHONE_STATE);
		// The test invokes the callback by hand, so the shadow's grants are set to agree with the
		// result array it passes.
		tela.onRequestPermissionsResult(100, pedido.requestedPermissions, new int[] { PERMISSION_GRANTED, PERMISSION_GRANTED });
		assertDiscou("5551234");

		shadowOf(app).denyPermissions(CALL_PHONE, READ_PHONE_STATE);
		// When CALL_PHONE, the first entry, is denied, the dial toast is expected. When
		// READ_PHONE_STATE, the second entry, is denied, the status toast is expected.
		tela.onRequestPermissionsResult(100, pedido.requestedPermissions, new int[] { PERMISSION_DENIED, PERMISSION_GRANTED });
		assertEquals(app.getString(R.string.msg_permissao_negada_discar), ShadowToast.getTextOfLatestToast());
		shadowOf(app).grantPermissions(CALL_PHONE);
		tela.onRequestPermissionsResult(100, pedido.requestedPermissions, new int[] { PERMISSION_GRANTED, PERMISSION_DENIED });
		assertEquals(app.getString(R.string.msg_permissao_negada_status), ShadowToast.getTextOfLatestToast());
		// The request object is still the one from the click, which shows that a denial does not
		// start a new request.
		assertSame(pedido, shadowOf(tela).getLastRequestedPermission()); // sem pedir de novo, em laço
		assertNull(proximaChamada());
	}

	@Test
	public void rediscagemContaEDiscaDeNovo() {
		prepararRediscagem(1);
		// Chamando true followed by an idle broadcast plays the end of the first call. TESTE then
		// stores Tentativa 2 and starts this screen with Rediscando.
		prefs.edit().putBoolean("Chamando", true).commit();
		TESTETest.enviar(TelephonyManager.EXTRA_STATE_IDLE);
		// The screen is built from the intent TESTE started, then recreated mid-countdown to check
		// that the countdown and button state survive.
		RediscadorActivity tela = Robolectric.buildActivity(RediscadorActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().recreate().get(); // a tela gira durante a contagem

		assertFalse(tela.findViewById(R.id.btnIniciar).isEnabled());
		assertTrue(tela.findViewById(R.id.btnParar).isEnabled());
		// Try 2 appears on Parar while Iniciar stays disabled during the countdown.
		assertEquals(app.getString(R.string.botao_parar) + " (2)", texto(tela, R.id.btnParar));
		assertEquals(View.VISIBLE, tela.findViewById(R.id.contagem).getVisibility());
		String contagem = app.getString(R.string.contagem_regressiva);
		assertEquals(contagem + " 2", texto(tela, R.id.contagem));
		// idleFor advances the main looper clock, which runs the delayed countdown ticks. The
		// countdown should read 2, then 1 after one second, with no call yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(contagem + " 1", texto(tela, R.id.contagem));
		assertNull(proximaChamada());

		// Two more seconds should place exactly one call. The toast then reads "2 <msg_tentativas>
		// 3", meaning try 2 of the 3 stored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertDiscou("5551234");
		assertNull(proximaChamada());
		assertEquals("2 " + app.getString(R.string.msg_tentativas) + " 3", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rediscagemTerminaDepoisDaUltimaTentativa() {
		// Tentativa 4 is past the 3 stored tries, so opening with Rediscando is expected to stop
		// at once instead of counting down.
		prepararRediscagem(4);
		RediscadorActivity tela = abrirRediscando();
		assertParado(tela);
	}

	@Test
	public void pararCancelaAContagem() {
		// Try 2 of 3 leaves a countdown running, so the click has something to cancel.
		prepararRediscagem(2);
		RediscadorActivity tela = abrirRediscando();
		tela.findViewById(R.id.btnParar).performClick();
		assertParado(tela);
	}

	@Test
	public void voltarComPararAtivoPara() {
		prepararRediscagem(2);
		RediscadorActivity tela = abrirRediscando();
		// Back while Parar is enabled is expected to stop the run just as Parar does.
		tela.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertParado(tela);
	}

	private Uri inserirContato(String... telefones) {
		ContentValues contato = new ContentValues();
		// HAS_PHONE_NUMBER is 1 only when numbers are given. Each phone row links to the contact
		// through the id that the provider appends to the returned URI.
		contato.put(Contacts.HAS_PHONE_NUMBER, telefones.length > 0 ? 1 : 0);
		Uri uri = app.getContentResolver().insert(Contacts.CONTENT_URI, contato);
		for (String telefone : telefones) {
			ContentValues dado = new ContentValues();
			dado.put(Phone.CONTACT_ID, uri.getLastPathSegment());
			dado.put(Phone.NUMBER, telefone);
			app.getContentResolver().insert(Phone.CONTENT_URI, dado);
		}
		return uri;
	}

	@Test
	public void contatosAbreOSeletorEPreencheOTelefone() {
		shadowOf(app).grantPermissions(READ_CONTACTS);
		// A second contact with another number makes the screen find the picked contact by its id,
		// not just by taking any phone row.
		inserirContato("5550009");
		Uri contato = inserirContato("5550001");
		RediscadorActivity tela = abrir(null);

		tela.findViewById(R.id.btnContatos).performClick();
		IntentForResult seletor = shadowOf(tela).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, seletor.intent.getAction());
		assertEquals("content://com.android.contacts/contacts/", seletor.intent.getDataString());
		// The picker runs under request code 2 with ACTION_PICK on the contacts URI. The number of
		// the returned contact, 5550001, should fill the field.
		assertEquals(2, seletor.requestCode);
		shadowOf(tela).receiveResult(seletor.intent, Activity.RESULT_OK, new Intent().setData(contato));
		assertEquals("5550001", texto(tela, R.id.txtTelefone));
	}

	@Test
	public void contatosSemPermissaoPedeOuExplica() {
		RediscadorActivity tela = abrir(null);
		View contatos = tela.findViewById(R.id.btnContatos);
		String negada = app.getString(R.string.msg_permissao_negada_contato);

		// When a rationale is due, the click only shows the denial toast and makes no request.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_CONTACTS, true);
		contatos.performClick();
		assertEquals(negada, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tela).getLastRequestedPermission());

		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_CONTACTS, false);
		contatos.performClick();
		PermissionsRequest pedido = shadowOf(tela).getLastRequestedPermission();
		assertEquals(101, pedido.requestCode);
		assertArrayEquals(new String[] { READ_CONTACTS }, pedido.requestedPermissions);
		// Robolectric also records the permission request as a started activity. Draining it here
		// lets the null check after the denial see only what the denial started.
		shadowOf(tela).getNextStartedActivityForResult(); // Robolectric records the request as an activity
		tela.onRequestPermissionsResult(101, pedido.requestedPermissions, new int[] { PERMISSION_DENIED });
		// A denial adds a second toast and opens no picker. A later grant opens the picker.
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(shadowOf(tela).getNextStartedActivityForResult());

		shadowOf(app).grantPermissions(READ_CONTACTS);
		tela.onRequestPermissionsResult(101, pedido.requestedPermissions, new int[] { PERMISSION_GRANTED });
		assertEquals(Intent.ACTION_PICK, shadowOf(tela).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void contatoSemTelefoneComVariosOuCancelado() {
		shadowOf(app).grantPermissions(READ_CONTACTS);
		Uri semTelefone = inserirContato();
		Uri varios = inserirContato("5550001", "5550002");
		RediscadorActivity tela = abrir(null);
		tela.findViewById(R.id.btnContatos).performClick();
		Intent seletor = shadowOf(tela).getNextStartedActivityForResult().intent;

		// A contact with no phone gets the contato_selecionado toast and leaves the field empty.
		shadowOf(tela).receiveResult(seletor, Activity.RESULT_OK, new Intent().setData(semTelefone));
		assertEquals(app.getString(R.string.contato_selecionado), ShadowToast.getTextOfLatestToast());
		assertEquals("", texto(tela, R.id.txtTelefone));

		// With several numbers, a chooser titled "Selecione o número" lists them in insert order.
		// Item 1 is 5550002.
		shadowOf(tela).receiveResult(seletor, Activity.RESULT_OK, new Intent().setData(varios));
		AlertDialog escolha = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Selecione o número", shadowOf(escolha).getTitle().toString());
		shadowOf(escolha).clickOnItem(1);
		assertEquals("5550002", texto(tela, R.id.txtTelefone));

		// A cancelled pick carries no data and must leave the field as it was.
		shadowOf(tela).receiveResult(seletor, Activity.RESULT_CANCELED, null);
		assertEquals("5550002", texto(tela, R.id.txtTelefone));
	}

	@Test
	public void vivaVozMostraOAvisoUmaVez() {
		shadowOf(app).grantPermissions(MODIFY_PHONE_STATE, MODIFY_AUDIO_SETTINGS);
		// Granted permissions and AvisoAtualizaAds true leave the speakerphone warning as the only
		// dialog. Across three clicks (on, off, on), it should still appear only once.
		prefs.edit().putBoolean("AvisoAtualizaAds", true).commit();
		ToggleButton vivaVoz = abrir(null).findViewById(R.id.ckVivaVoz);

		vivaVoz.performClick();
		assertEquals(app.getString(R.string.msg_alerta_vivavoz), ultimaMensagem());
		vivaVoz.performClick();
		vivaVoz.performClick();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void vivaVozSemPermissoesPedeEAvisaAsNegadas() {
		prefs.edit().putBoolean("AvisoAtualizaAds", true).commit();
		RediscadorActivity tela = abrir(null);
		ToggleButton vivaVoz = tela.findViewById(R.id.ckVivaVoz);

		vivaVoz.performClick();
		PermissionsRequest pedido = shadowOf(tela).getLastRequestedPermission();
		assertEquals(102, pedido.requestCode);
		// The request is for audio settings first, then phone state. No dialog is shown until the
		// results come back.
		assertArrayEquals(new String[] { MODIFY_AUDIO_SETTINGS, MODIFY_PHONE_STATE }, pedido.requestedPermissions);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// Audio granted with phone state denied keeps the toggle on and shows the warning. Audio
		// denied with phone state granted turns the toggle off and shows the audio toast, so only
		// the first result decides.
		tela.onRequestPermissionsResult(102, pedido.requestedPermissions, new int[] { PERMISSION_GRANTED, PERMISSION_DENIED });
		assertTrue(vivaVoz.isChecked());
		assertEquals(app.getString(R.string.msg_alerta_vivavoz), ultimaMensagem());

		tela.onRequestPermissionsResult(102, pedido.requestedPermissions, new int[] { PERMISSION_DENIED, PERMISSION_GRANTED });
		assertFalse(vivaVoz.isChecked());
		assertEquals(app.getString(R.string.msg_permissao_negada_audio), ShadowToast.getTextOfLatestToast());
	}
}
