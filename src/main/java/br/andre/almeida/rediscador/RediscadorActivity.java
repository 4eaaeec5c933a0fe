package br.andre.almeida.rediscador;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

/**
 * Redials Telefone up to Tentativas times with a countdown between calls. The countdown and stop
 * check run only when onCreate is reached with the boolean extra "Rediscando".
 */
public class RediscadorActivity extends Activity {

	/**
	 * These fields are static, so they outlive any one instance of this activity within the same
	 * process.
	 */
	private static MyCount contador;
	private static String Telefone;
	private static int Tentativas;
	/**
	 * Current attempt, counted from 1. Parar, the end of a run and a launch without extras all
	 * write 1 back to "Tentativa" in preferences.
	 */
	private static int Tentativa = 1;
	/**
	 * This class only ever sets chamada to 1, so the Parar label from Iniciar always shows "(1)".
	 */
	private static int chamada = 1; // Guarda o valor da chamada quando
									// discado.

	// Activitys que precisam de retorno de de dados
	private static final int ACTIVITY_HISTORICO = 1;
	private static final int ACTIVITY_CONTATO = 2;

	// Constantes dos requestCode para as permissoes, usadas no
	// onRequestPermissionsResult(int, String[], int[])
	private static final int MY_PERMISSIONS_GROUP_CALL = 100;
	private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 101;
	private static final int MY_PERMISSIONS_GROUP_AUDIO = 102;

	/*
	 * Verificar se a chamada foi atendida ou recusada. Para isso eh consultado
	 * o registro de chamadas do usuario e vericicar se a duracao armazenada
	 * eh maior que 0. Se for, significa que a chamada foi atendida.
	 */
    private boolean Atendido() {
        // Retorno
        boolean retorno = false;
        // Only the newest call-log row is read, so the answer reflects the last logged call,
        // whatever its number. An empty log gives false.
        Cursor c;
        // Select
        String[] vcursor = new String[] { CallLog.Calls.DURATION,
                CallLog.Calls.NUMBER };
        // Busca apenas a chamada mais recente do historico
        c = getContentResolver().query(CallLog.Calls.CONTENT_URI, vcursor, null,
                null, CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT 1");
        Log.i("DISCAGEM", "Montou a select");
        if (c.moveToFirst()) { // Pega a primeira posicao do select
            String duration = c.getString(c
                    .getColumnIndex(CallLog.Calls.DURATION));
            Log.i("DISCAGEM", "Telefone: "
                    + c.getString(c.getColumnIndex(CallLog.Calls.NUMBER))
                    + " - Duração: " + duration);

            // A duration above 0 seconds counts as answered. A duration of 0 counts as not
            // answered.
            if (c.getInt(c.getColumnIndex(CallLog.Calls.DURATION)) > 0) { // Verifica
                // a
                // duracao
                // da
                // chamada.
                Log.i("DISCAGEM", "Atendido(): true");
                retorno = true;
            } else {
                Log.i("DISCAGEM", "Atendido(): false");
            }
        } else {
            Log.i("DISCAGEM", "Atendido(): false 3");
        }
        c.close();
        return retorno;
    }
	
	/**
	 * contador is only assigned in the Rediscando branch of onCreate, and that assignment comes
	 * just before this call.
	 */
	private void Aguardar() {
		// Inicia a rotina de contagem
		contador.start();
	}

	/************** Funcoes referentes ao Android M **************/

	// Verifica se o programa possuí a permissao passada
    private boolean possuiPermissao(String permissao) {

		// Se estiver permitido retorna true, caso contrario false
		return (ContextCompat.checkSelfPermission(this, permissao)
				== PackageManager.PERMISSION_GRANTED);
	}

	// Função para solicitar permissão ao usuário
	private boolean solicitarPermissao(String permissao,
							 int mensagemExplicacao, int requestCode) {

		// Returns false only when the rationale toast is shown. In that case no request is made,
		// and the user has to trigger the action again.
		boolean retorno = true;

		if (!possuiPermissao(permissao)) {// Se nao possuir a permissao

			// Verifica se deve aparecer a explicacao para o usuario
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, permissao)) {
				// Exibe a explicação
				Toast.makeText(this, mensagemExplicacao, Toast.LENGTH_LONG)
						.show();

				retorno = false;
			}else{
				// Solicita a permissão
				ActivityCompat.requestPermissions(this,
						new String[]{permissao}, requestCode);
			}
		}

		return retorno;
	}

	// Função para solicitar permissões ao usuário
	private boolean solicitarPermissoes(String[] permissoes,
							  final int mensagemExplicacao,
							  final int requestCode) {

		// Always true. The outcome arrives later in onRequestPermissionsResult under the given
		// requestCode.
		boolean retorno = true;

		//Solicita a permissão
		ActivityCompat.requestPermissions(this,
				permissoes, requestCode);

		/* Não há necessidade de verificar se o usuário solicitou a permissão
		antes. O próprio sistema exibe a explicação.*/

		return retorno;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Caso nao tenha permissao para fazer ligacoes
			case MY_PERMISSIONS_GROUP_CALL:
				// usuário permitiu
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

					// Discar needs READ_PHONE_STATE too. Without it, Discar would request both again,
					// and a permanent denial would answer at once, in a loop; the toast below tells why.
					if (grantResults[1] == PackageManager.PERMISSION_GRANTED)
						Discar(Telefone);

				} else {// Caso o usuário tenha negado
					Toast.makeText(this,
							R.string.msg_permissao_negada_discar,
							Toast.LENGTH_LONG).show();
				}

				// Caso o usuário tenha negado a leitura do status, alerta sobre a rediscagem automática
				if ((grantResults.length == 0)
						|| (grantResults[1] == PackageManager.PERMISSION_DENIED)) {
					Toast.makeText(this,
							R.string.msg_permissao_negada_status,
							Toast.LENGTH_LONG).show();
				}
				break;

			// Verifica se deu permissao para ler contatos
			case MY_PERMISSIONS_REQUEST_READ_CONTACTS:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

					listarContatos();

				} else {
					// Permissão negada
					Toast.makeText(this,
							R.string.msg_permissao_negada_contato,
							Toast.LENGTH_LONG).show();
				}
				break;

			// Verifica se deu permissoa para modificar o status do sistema
			case MY_PERMISSIONS_GROUP_AUDIO:
				// The order follows the toggle listener's array: [0] is MODIFY_AUDIO_SETTINGS and
				// [1] is MODIFY_PHONE_STATE. A denial of [0] turns the toggle back off.
				if ((grantResults.length == 0) || (grantResults[0] == PackageManager.PERMISSION_DENIED)) {
					((ToggleButton)
							(findViewById(R.id.ckVivaVoz))).setChecked(false);
					Toast.makeText(this,
							R.string.msg_permissao_negada_audio, Toast.LENGTH_LONG).show();
					return;
				}
				if ((grantResults.length != 0) && (grantResults[1] != PackageManager.PERMISSION_GRANTED))
					alertaVivaVoz();
				break;
		}
	}

	// Função para chamar um número
	private void Discar(String Call) {

		// Both permissions are needed to dial. Without them, the call is placed from
		// onRequestPermissionsResult once they are granted.
		if(possuiPermissao(Manifest.permission.CALL_PHONE)
				&& possuiPermissao(Manifest.permission.READ_PHONE_STATE)) {

			// The number goes into the URI as typed. For example, 5551234 becomes tel:5551234.
			Uri uri = Uri.parse("tel:" + Call);
			Intent intent = new Intent(Intent.ACTION_CALL, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Extras para escolher o slot do chip
			intent.putExtra("com.android.phone.extra.slot", 1);
			intent.putExtra("simSlot", 1);
			intent.putExtra("slotId", 1);
			startActivity(intent);
		}else{//Se nao possuir a permissão
			//Solicita a permissão
			solicitarPermissoes(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE},
					R.string.msg_permissao_negada_discar, MY_PERMISSIONS_GROUP_CALL);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout);

		// Pegamos a referencia de todos os elementos
		final Button btnIniciar = (Button) findViewById(R.id.btnIniciar);
		final Button btnParar = (Button) findViewById(R.id.btnParar);
		Button btnContatos = (Button) findViewById(R.id.btnContatos);
        ToggleButton vivaVoz = (ToggleButton) findViewById(R.id.ckVivaVoz);

		// Defaults are an empty Telefone, 10 Tentativas, 3 Segundos and VivaVoz off. If reading
		// fails, it is only logged, and the statics keep their earlier values.
		SharedPreferences preferencias = null;
		try {
			preferencias = PreferenceManager
					.getDefaultSharedPreferences(RediscadorActivity.this);
			((TextView) findViewById(R.id.txtTelefone)).setText(preferencias
					.getString("Telefone", ""));
			((TextView) findViewById(R.id.txtTentativas))
					.setText(String.valueOf(preferencias.getInt("Tentativas",
							10)));
			((TextView) findViewById(R.id.txtSegundos)).setText(String
					.valueOf(preferencias.getInt("Segundos", 3)));
			((ToggleButton) findViewById(R.id.ckVivaVoz)).setChecked(preferencias.getBoolean("VivaVoz", false));

			// Tentativa and Tentativas feed the stop test in the Rediscando branch further down.
			Tentativa = preferencias.getInt("Tentativa", 1); // Valor atual da tentativa.
			Tentativas = preferencias.getInt("Tentativas", 10); // Número
																// total de
																// tentativas.
		} catch (Exception e) {
			Log.e("DISCAGEM",
					"Erro ao ler preferencias (onCreate): " + e.getMessage());
		}

        //Associa a ação ao clicar do tog
        vivaVoz.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // This listener is attached after the saved VivaVoz state is restored, so restoring it
            // raises no permission request or notice. Unchecking the toggle does nothing.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
            	//Estamos ativando o modo viva voz
                if (check) {
                	//Verifica se o usuário possui as permissões necessárias
					if (possuiPermissao(Manifest.permission.MODIFY_PHONE_STATE)
							&& possuiPermissao(Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
						// Exibi a explicação da funcionalidade do botão.
						alertaVivaVoz();
					} else {
						//Solicita a permissão
						solicitarPermissoes(
								new String[]
										{Manifest.permission.MODIFY_AUDIO_SETTINGS,
												Manifest.permission.MODIFY_PHONE_STATE},
								R.string.msg_permissao_negada_modificar_status, MY_PERMISSIONS_GROUP_AUDIO);
					}
                }
            }
        });

		// Ao clicar no botão Iniciar
		btnIniciar.setOnClickListener(new View.OnClickListener() {

			// Only emptiness is validated. The first empty field gets focus, and the remaining
			// fields are not checked.
			@Override
			public void onClick(View v) {
				// Pegamos a referencia aos componentes
				EditText txtTelefone = (EditText) findViewById(R.id.txtTelefone);
				EditText txtTentativas = (EditText) findViewById(R.id.txtTentativas);
				EditText txtSegundos = (EditText) findViewById(R.id.txtSegundos);
                ToggleButton vivaVoz = (ToggleButton) findViewById(R.id.ckVivaVoz);

				// Verificamos se os campos obrigatórios foram preenchidos
				if (txtTelefone.getText().toString().trim().length() == 0) {
					Toast.makeText(RediscadorActivity.this, R.string.msg_telefone, Toast.LENGTH_LONG).show();
					txtTelefone.requestFocus();
					return;// Cancela
				}
				if (txtTentativas.getText().toString().trim().length() == 0) {
					Toast.makeText(RediscadorActivity.this, R.string.msg_qtde,
							Toast.LENGTH_LONG).show();
					txtTentativas.requestFocus();
					return;// Cancela
				}

				if (txtSegundos.getText().toString().trim().length() == 0) {
					Toast.makeText(RediscadorActivity.this, R.string.msg_segundos,
							Toast.LENGTH_LONG).show();
					txtSegundos.requestFocus();
					return;// Cancela
				}

				// Lemos o campo "Segundos"
				int Segundos = Integer.parseInt(txtSegundos.getText()
						.toString());

                //Validamos se o modo viva voz está ativo
                boolean VivaVoz = vivaVoz.isChecked();

				chamada = 1; // Zera a chamada para retornar na label do botão
				// parar

				// Jah que os dados sao digitados quando se aperta o botão
				// Iniciar Preenche as variaveis principais aqui
				Tentativas = Integer.parseInt(txtTentativas.getText()
						.toString());
				// Telefone is trimmed here, and the trimmed value is both saved and dialed.
				Telefone = txtTelefone.getText().toString().trim();

				// Salva os dados e marca como executando
				try {
					SharedPreferences preferencias = PreferenceManager
							.getDefaultSharedPreferences(RediscadorActivity.this);
					SharedPreferences.Editor editor = preferencias.edit();
					editor.putString("Telefone", Telefone);
					editor.putInt("Tentativas", Tentativas);
					editor.putInt("Segundos", Segundos);
					editor.putBoolean("VivaVoz", VivaVoz);
					editor.putBoolean("Executando", true);
					// commit writes synchronously, so the preferences are stored before Discar
					// starts the call.
					editor.commit();
				} catch (Exception e) {
					Log.e("DISCAGEM",
							"Atribuir preferencia (Iniciar onClick): "
									+ e.getMessage());
				}

				btnParar.setText(getString(R.string.botao_parar) + " (" + chamada + ")");
				// Iniciar dials directly. It starts no countdown and does not change which buttons
				// are enabled.
				Discar(Telefone);

			}
		});

		// Ao clicar no botão Parar
		btnParar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//Mantém o botão iniciar ativo
				btnIniciar.setEnabled(true);
				//Desativa o botão parar
				btnParar.setEnabled(false);//Desativa o botão parar

				btnParar.setText(getString(R.string.botao_parar));// Removemos
																	// a contagem
																	// da label
																	// do botão
																	// parar.
				// Remove a contagem regressiva
				((TextView) findViewById(R.id.contagem))
						.setVisibility(View.INVISIBLE);

				// contador is assigned only in the Rediscando branch of onCreate, which is also
				// where Parar gets enabled.
				contador.cancel();// Cancela a contagem

				Log.w("DISCAGEM", "BOTÃO PARAR CHAMADO!");

				// Marca como parado e volta a tentativa para 1
				try {
					SharedPreferences preferencias = PreferenceManager
							.getDefaultSharedPreferences(RediscadorActivity.this);
					SharedPreferences.Editor editor = preferencias.edit();
					editor.putBoolean("Executando", false);
					// Resetting to 1 makes the next run count its attempts from the start.
					editor.putInt("Tentativa", 1);
					editor.commit();
				} catch (Exception e) {
					Log.e("DISCAGEM",
							"Erro ao atribuir (Botão Parar onClick): "
									+ e.getMessage());
				}
			}
		});

		// Ao clicar no botão de listar contatos
		btnContatos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listarContatos();
			}
		});

		// Ao clicar no botão de histórico de chamadas
		((Button) findViewById(R.id.btnHistorico)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(RediscadorActivity.this, ListHistorico.class), ACTIVITY_HISTORICO);
			}
		});

		// Aguarda 2 segundos antes de continuar
		try {
			Thread.sleep(2000);
		} catch (final InterruptedException ex) {
			Log.e("REDISCADOR", "Erro no sleep. Tempo interrompido.");
		}

		// Logica de vericicacao das tentativas
		Log.d("DISCAGEM", "onCreate");
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// If extras exist but lack "Rediscando", getBoolean returns false and nothing below
			// runs. Tentativa is not reset in that case.
			boolean Rediscando = extras.getBoolean("Rediscando"); // Flag
																	// de
																	// rediscagem
			if (Rediscando) { // Se estava rediscando o numero
				// Pegamos a tentativa atual e o numero total de tentativas
				if (Tentativa > Tentativas) { // Se for maior, para o serviço

					// The run ends once Tentativa exceeds Tentativas. With Tentativas 10, attempts
					// 1 through 10 dial and attempt 11 stops.
					Log.d("DISCAGEM", "FINALIZADO!");

					//Mantém o botão iniciar ativo
					btnIniciar.setEnabled(true);
					//Desativa o botão parar
					btnParar.setEnabled(false);//Desativa o botão parar

					btnParar.setText(getString(R.string.botao_parar)); // Removemos a contagem
																		// da label do
																		// botão parar.
					// Remove a contagem regressiva
					((TextView) findViewById(R.id.contagem))
							.setVisibility(View.INVISIBLE);

					try {
						preferencias = PreferenceManager
								.getDefaultSharedPreferences(RediscadorActivity.this);
						SharedPreferences.Editor editor = preferencias.edit();
						editor.putBoolean("Executando", false);
						editor.putInt("Tentativa", 1);
						editor.commit();
					} catch (Exception e) {
						Log.e("DISCAGEM", "Atribuir preferencias (onCreate): "
								+ e.getMessage());
					}

				} else { // Se a tentativa atual for <= ao numero de tentativas,
							// continue chamando.

					Log.d("DISCAGEM", "NÃO ATENDIDO - Tentativa: " + Tentativa
							+ " - Tentativas: " + Tentativas);

					//Desativa o botão iniciar
					btnIniciar.setEnabled(false);
					//Ativa o botão parar
					btnParar.setEnabled(true);

					// The Parar label shows the current attempt, for example "(3)".
					btnParar.setText(getString(R.string.botao_parar)
							+ " (" + Tentativa + ")");

					// Exibe o texto da contagem regressiva
					((TextView) findViewById(R.id.contagem))
							.setVisibility(View.VISIBLE);

					// Aguarda para ligar novamente
					int segundos = Integer
							.parseInt(((TextView) findViewById(R.id.txtSegundos))
									.getText().toString());

					// A countdown left by an earlier instance (the screen rotated) is cancelled, so
					// only one dials.
					if (contador != null)
						contador.cancel();
					// Configura as novas variaveis da contagem regressiva
					contador = new MyCount(((segundos + 2) * 1000), 1000);// Acrescenta
																			// 2
																			// segundos
																			// à
																			// espera

					// Coloca o valor do telefone na variavel
					Telefone = ((TextView) findViewById(R.id.txtTelefone))
							.getText().toString().trim();

					// The wait is Segundos plus 2 seconds. Segundos 3 gives 5000 ms, ticking every
					// 1000 ms, and onFinish then dials the Telefone read just above.
					Aguardar();
				}
			}
		} else {
			// A launch without extras resets only the stored "Tentativa". The static Tentativa
			// keeps the value read earlier in this method.
			Log.d("DISCAGEM", "Incializando as tentativas em 1");
			// Se não estiver rediscando um numero ele inicializa as tentativas
			// como 1
			try {
				preferencias = PreferenceManager
						.getDefaultSharedPreferences(RediscadorActivity.this);
				SharedPreferences.Editor editor = preferencias.edit();
				editor.putInt("Tentativa", 1);
				editor.commit();
			} catch (Exception e) {
				Log.e("DISCAGEM", "Atribuir preferencia (onCreate): "
						+ e.getMessage());
			}
		}// Não estava rediscando um numero

		alertaAtualizacaoPropaganda();

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

		AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest solicitacao = new AdRequest.Builder().build();
		adView.loadAd(solicitacao);

	}

	private void alertaAtualizacaoPropaganda() {
		SharedPreferences preferencias = PreferenceManager
				.getDefaultSharedPreferences(RediscadorActivity.this);
		// The flag is written right after show(), so the notice appears once even if it is closed
		// without pressing OK.
		boolean removeAlerta = preferencias.getBoolean("AvisoAtualizaAds",
				false);
		if (!removeAlerta) {
			// Cria o gerador do AlertDialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// define a mensagem
			builder.setMessage(R.string.msg_alerta_atualiza_ads);

			// cria o AlertDialog
			AlertDialog alerta = builder.create();

			// Exibe
			alerta.show();
			// Setamos AvisoAtualizaAds para true, para não dar esse alerta
			// novamente.
			SharedPreferences.Editor editor = preferencias.edit();
			editor.putBoolean("AvisoAtualizaAds", true);
			editor.commit();
		}
	}

	// Função para exibir um alerta quando o usuário selecionar o botão
	// Vivavoz
	private void alertaVivaVoz() {
		SharedPreferences preferencias = PreferenceManager
				.getDefaultSharedPreferences(RediscadorActivity.this);
		// Same one-time rule as the ads notice, tracked by the "AvisoVivaVoz" flag.
		boolean remover = preferencias.getBoolean("AvisoVivaVoz",
				false);
		if (!remover) {
			// Cria o gerador do AlertDialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// define a mensagem
			builder.setMessage(R.string.msg_alerta_vivavoz);

			// cria o AlertDialog
			AlertDialog alerta = builder.create();

			// Exibe
			alerta.show();
			// Setamos AvisoVivaVoz para true, para não dar esse alerta
			// novamente.
			SharedPreferences.Editor editor = preferencias.edit();
			editor.putBoolean("AvisoVivaVoz", true);
			editor.commit();
		}
	}

	// Abre a lista de contatos, solicitando a permissão de leitura se necessário
    private void listarContatos() {
        // Verifica se a permissão de leitura do contatos foi dada
        if (possuiPermissao(Manifest.permission.READ_CONTACTS)) {
            // Abre a activity contatos
            Uri uri = Uri
                    .parse("content://com.android.contacts/contacts/");
            // The picked contact's URI comes back as intent data in onActivityResult under
            // ACTIVITY_CONTATO.
            Intent intent = new Intent(Intent.ACTION_PICK, uri);
            startActivityForResult(intent, ACTIVITY_CONTATO);
        } else {
            //Solicita a permissão
            solicitarPermissao(Manifest.permission.READ_CONTACTS, R.string.msg_permissao_negada_contato, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        }

    }
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// OnKeyDown
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first presses Parar if it is enabled, which cancels the countdown and resets the
		// stored state, then falls through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Log.w("DISCAGEM", "BACK BUTTON pressionado.");
			//Pressionamos o botão parar caso esteja habilitado
			if(((Button) findViewById(R.id.btnParar)).isEnabled()){
				((Button) findViewById(R.id.btnParar)).performClick();
			}
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	// Ação ao obter o retorno da chamada da intent.
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Bundle extras = null;

		if (requestCode == ACTIVITY_HISTORICO) { // Response de Historico
			// 1 is the result code that ListHistorico sets when an entry is tapped.
			if (resultCode == 1) { // Co o Historico
				if (intent != null) {
					extras = intent.getExtras();
				}
				if (extras != null) {
					((TextView) findViewById(R.id.txtTelefone)).setText(extras
							.getString("TELEFONE")); // Atribuimos o telefone
				}
			}

		} else if (requestCode == ACTIVITY_CONTATO) { // Response de Contatos
			// A cancelled pick delivers no intent, so the phone field is left unchanged.
			if (intent != null) {
				Cursor cursor = managedQuery(intent.getData(), null, null, null,
						null);
				// The cursor starts before the first row, so this moves onto the single row of the
				// picked contact.
				cursor.moveToNext();
				String numero = null;

				if (cursor.getInt(cursor
						.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER)) == 0) { // Se
																										// o
																										// contato
																										// selecionado
																										// nao
																										// possuir
																										// telefone
																										// cadastrado,
																										// apenas
																										// exibe
																										// uma
																										// notificacao
					Toast.makeText(this, R.string.contato_selecionado,
							Toast.LENGTH_LONG).show();
				} else {
					ContentResolver contentResolver = this
							.getContentResolver();

					Cursor phoneCursor;

					// Buscamos o telefone com base no id do contato selecionado
					// anteriormente
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						phoneCursor = contentResolver.query(
								Phone.CONTENT_URI, // Fonte de dados
								null, // Todas as colunas
								Phone.CONTACT_ID + " = " + // Condicao
										cursor.getString(cursor
												.getColumnIndexOrThrow(ContactsContract.Contacts._ID)), // Id
																											// do
																											// contato
								null, // Argumentos da condicao
								null // Ordem. Neste caso não tem
								);
					} else {
						phoneCursor = contentResolver.query(
								Phone.CONTENT_URI, // Fonte de dados
								null, // Todas as colunas
								Phone.CONTACT_ID + " = " + // Condicao
										cursor.getString(cursor
												.getColumnIndexOrThrow(ContactsContract.Contacts._ID)) + ") GROUP BY (data1", // GRUPA
																							// PELOS
																							// TELEFONES
								null, // Argumentos da condicao
								null // Ordem. Neste caso não tem
								);
					}

					// Array de numeros, a ser exibido num dialog
					final CharSequence[] telefones = new CharSequence[phoneCursor
							.getCount()];

					// ArrayList auxiliar com os indices dos telefones
					ArrayList<Long> indicesTelefones = new ArrayList<Long>();

					// i indexes telefones, which is sized to the row count, so every number fits.
					int i = 0;
					// A single number fills the field directly. Zero rows fall into the else
					// branch and show an empty chooser.
					if (phoneCursor.getCount() == 1) { // Se for encontrado apenas um telefone
						// Obtem o unico telefone
						phoneCursor.moveToFirst(); // Primeira linha

						// Pegamos apenas o número
						numero = phoneCursor.getString(phoneCursor
								.getColumnIndexOrThrow(ContactsContract.Data.DATA1));

						((TextView) findViewById(R.id.txtTelefone))
								.setText(numero); // Escreve o número no txtTelefone
					} else {
						// Adiciona todos os telefones ao array de telefones
						while (phoneCursor.moveToNext()) {

							// Pegamos apenas o número
							telefones[i] = phoneCursor
									.getString(phoneCursor
											.getColumnIndexOrThrow(ContactsContract.Data.DATA1));
							indicesTelefones.add((long) i);// Guarda o indice do
														// telefone
							i++;// Aumenta o índice
						}
						// Exibe a notificação. Quanto o usuário selecionar,
						// coloca o valor no txtTelefone
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle("Selecione o número");
						builder.setItems(telefones,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int posicao) {
										((TextView) findViewById(R.id.txtTelefone))
												.setText(telefones[posicao]);
									}
								});
						builder.show();
					}
					// This cursor comes from the content resolver, not managedQuery, so it is closed here.
					phoneCursor.close();
				}// Há um ou mais numeros
				// This cursor comes from managedQuery, and the activity manages its lifecycle.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					cursor.close();
				}
			}
		}
	}

	// Componente do contador
	public class MyCount extends CountDownTimer {
		/**
		 * Counts down between attempts. onTick shows the whole seconds left and onFinish dials
		 * again.
		 */
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			Log.d("DISCAGEM", "ACABOU O CONTADOR");
			// Discar checks permissions again before dialing. The toast then reads like "3 ... 10"
			// for attempt 3 of 10.
			Discar(Telefone);

			Toast.makeText(
					RediscadorActivity.this,
					Tentativa + " " + getString(R.string.msg_tentativas) + " "
							+ Tentativas, Toast.LENGTH_SHORT).show();// Mensagem
																	// de aviso
																	// de
																	// tentativas
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Altera o nome da TextView para exibir o tempo
			((TextView) findViewById(R.id.contagem))
					.setText(getString(R.string.contagem_regressiva) + " "
							+ (millisUntilFinished / 1000));
		}
	}
}
