/*
 * Checks the call history screen against rows written into the call log provider that Lancador
 * registers. One test opens ListHistorico through the request the main screen starts and checks
 * that rows come newest first. It then sends a row's number back as the main screen's result. The
 * other test checks that the list stops at 51 rows.
 */
package br.andre.almeida.rediscador;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The call history, opened from the main screen's Histórico button. */
@RunWith(RobolectricTestRunner.class)
public class ListHistoricoTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void preparar() {
		// The inserts and the screens both go through the content resolver, so the providers must
		// be registered before either one runs.
		Lancador.registrarProvedores();
	}

	/**
	 * Only name, number and date are set. The expected rows below follow DATE, newest first.
	 */
	private void inserirChamada(String nome, String numero, long data) {
		ContentValues valores = new ContentValues();
		valores.put(CallLog.Calls.CACHED_NAME, nome);
		valores.put(CallLog.Calls.NUMBER, numero);
		valores.put(CallLog.Calls.DATE, data);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, valores);
	}

	private String linha(ListView lista, int posicao, int id) {
		// Asks the adapter for a new row view with nothing to reuse, so the list needs no layout
		// or scrolling.
		View v = lista.getAdapter().getView(posicao, null, lista);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void historicoListaAsMaisRecentesEDevolveONumeroTocado() {
		// The dates 1000, 3000 and 2000 are out of insert order. Newest first gives 5550002, then
		// Bia's 5550003, then Ana's 5550001.
		inserirChamada("Ana", "5550001", 1000);
		inserirChamada(null, "5550002", 3000);
		inserirChamada("Bia", "5550003", 2000);
		RediscadorActivity tela = Robolectric.buildActivity(RediscadorActivity.class).setup().get();

		tela.findViewById(R.id.btnHistorico).performClick();
		IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
		assertEquals(1, pedido.requestCode);
		ListHistorico historico = Robolectric.buildActivity(ListHistorico.class, pedido.intent).setup().get();
		ListView lista = historico.getListView();
		assertEquals("5550002", linha(lista, 0, R.id.Telefone));
		assertEquals("", linha(lista, 0, R.id.nome));
		assertEquals("Bia", linha(lista, 1, R.id.nome));
		assertEquals("5550001", linha(lista, 2, R.id.Telefone));

		// Position 1 is Bia's 5550003. The screen should finish with result code 1, which the main
		// screen then receives for its request code 1.
		lista.performItemClick(null, 1, 0);
		assertEquals(1, shadowOf(historico).getResultCode());
		shadowOf(tela).receiveResult(pedido.intent, 1, shadowOf(historico).getResultIntent());
		assertEquals("5550003", ((TextView) tela.findViewById(R.id.txtTelefone)).getText().toString());
	}

	@Test
	public void historicoMostraNoMaximo51Chamadas() {
		for (int i = 1; i <= 52; i++) {
			// Dates 1 to 52 make 5551 the oldest call. With 51 rows kept, positions 0 to 50 hold
			// dates 52 down to 2, so the last row is 5552.
			inserirChamada(null, "555" + i, i);
		}
		ListView lista = Robolectric.buildActivity(ListHistorico.class).setup().get().getListView();
		assertEquals(51, lista.getAdapter().getCount());
		assertEquals("5552", linha(lista, 50, R.id.Telefone));
	}
}
