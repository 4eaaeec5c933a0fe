package br.andre.almeida.rediscador;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.ProvedorSubstituto;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric the way a phone would (not a test: mvn test does not run it).
 * Run with: mvn -q test-compile exec:exec. It registers the call log and contacts stand-in,
 * opens RediscadorActivity, prints each view of the screen and a shown dialog's message, and
 * writes the window to target/rediscador.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Lancador {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Lancador.class).wasSuccessful() ? 0 : 1);
	}

	/** Registers the host's call log and contacts providers (stand-in of stubs/). */
	public static void registrarProvedores() {
		Robolectric.buildContentProvider(ProvedorSubstituto.class).create("call_log");
		Robolectric.buildContentProvider(ProvedorSubstituto.class).create("com.android.contacts");
	}

	@Test
	public void iniciar() throws Exception {
		registrarProvedores();
		Activity tela = Robolectric.buildActivity(RediscadorActivity.class).setup().get();
		View janela = tela.getWindow().getDecorView();
		imprimir(janela.findViewById(android.R.id.content));
		AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialogo != null && dialogo.isShowing()) {
			System.out.println("Aviso: " + ((TextView) dialogo.findViewById(android.R.id.message)).getText());
		}
		Bitmap imagem = Bitmap.createBitmap(janela.getWidth(), janela.getHeight(), Bitmap.Config.ARGB_8888);
		janela.draw(new Canvas(imagem));
		File arquivo = new File("target/rediscador.png");
		try (FileOutputStream saida = new FileOutputStream(arquivo)) {
			imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
		}
		System.out.println("Tela gravada em " + arquivo.getAbsolutePath());
	}

	private static void imprimir(View v) {
		if (v.getId() != View.NO_ID) {
			System.out.println(v.getResources().getResourceEntryName(v.getId()) + " ("
					+ v.getClass().getSimpleName() + ")"
					+ (v instanceof TextView ? ": \"" + ((TextView) v).getText() + "\"" : "")
					+ (v.isEnabled() ? "" : " desativado")
					+ (v.getVisibility() == View.VISIBLE ? "" : " invisível"));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				imprimir(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
