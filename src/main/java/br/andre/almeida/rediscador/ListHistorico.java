/*
 * Shows the most recent call-log entries, newest first, and returns the tapped entry's number to
 * the activity that started this one. onCreate copies at most 51 rows into maps keyed "TELEFONE"
 * and "NOME" and binds them through a SimpleAdapter. onListItemClick reads the tapped map back
 * from that adapter and finishes.
 */
package br.andre.almeida.rediscador;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ListHistorico extends ListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<HashMap<String, String>> itens = new ArrayList<HashMap<String, String>>();

        //Busca as chamadas mais recentes do histórico de chamadas
        String[] columns = new String[] { CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER };
        Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI, columns, null, null, "date DESC");

        //Percorre o resultado da query
        int indice = 0;
        if (c.moveToFirst()) {
            do {
                HashMap<String, String> item = new HashMap<String, String>();

                item.put("TELEFONE", c.getString(c.getColumnIndex(CallLog.Calls.NUMBER)));

                // The "NOME" key is only added when a cached name exists, so rows without one have
                // no name entry.
                if (!c.isNull(c.getColumnIndex(CallLog.Calls.CACHED_NAME))) {
                    item.put("NOME", c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME)));
                }
                
                //Adiciona o item na lista de itens
                itens.add(item);
                
                indice++;
               
                // The counter rises after each add, so the loop stops after 51 rows (after the
                // 51st add, indice is 51 > 50).
                if (indice > 50)
                    break;
                
            } while (c.moveToNext());
        }
        
        //Define o list adapter para exibir o histórico de chamadas
        String[] from = new String[] {"TELEFONE", "NOME"};
        SimpleAdapter adapter = new SimpleAdapter(this, itens, R.layout.layout_historico, from, new int[] {R.id.Telefone, R.id.nome});
        
        setListAdapter(adapter);
        
    	c.close();         
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

    	super.onListItemClick(l, v, position, id);

    	// The adapter's items are the HashMaps built in onCreate, so this cast holds.
    	String valor = ((HashMap<String, String>) this.getListAdapter().getItem(position)).get("TELEFONE");
    	
    	Intent data = new Intent();

    	data.putExtra("TELEFONE", valor);
    	
    	// Result code 1 and the "TELEFONE" extra are exactly what RediscadorActivity checks for
    	// before it fills its phone field.
    	setResult(1, data);
    	
    	finish();
    }
}
