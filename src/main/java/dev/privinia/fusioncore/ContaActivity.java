/*
 * Accepts a login handed back to the app, either as shared text (ACTION_SEND) or as the data
 * string of a custom action, and keeps it only if a login was asked for earlier. On success Conta
 * parses and saves it, the pending request is cleared, and a toast shows the name and the expiry
 * time. It then either brings the already running game's app task forward or restarts the
 * selector, passing on the "play after login" flag that EntradaRapidaActivity stored. Every
 * failure ends in a dialog whose dismissal finishes the activity.
 */
package dev.privinia.fusioncore;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dev.privinia.fusioncore.hooks.GameRuntime;
import dev.privinia.fusioncore.tools.Conta;

import java.text.DateFormat;
import java.util.Date;

public class ContaActivity extends AppCompatActivity {
    private static final String TAG = "CriCriConta";

    @Override
    protected void onCreate(Bundle salvo) {
        super.onCreate(salvo);

        Intent intent = getIntent();
        // Any other action, or a null intent, leaves dados null; it still reaches Conta.extrair
        // once the request check passes.
        String dados = intent != null && Intent.ACTION_SEND.equals(intent.getAction())
            ? intent.getStringExtra(Intent.EXTRA_TEXT)
            : intent != null && Conta.ACAO_USAR.equals(intent.getAction())
                ? intent.getDataString()
                : null;

        // The request check runs before any parsing, so a login nobody asked for is rejected
        // without reading dados.
        if (!Conta.loginFoiPedido(this)) {
            Log.w(TAG, "login recebido sem o jogador ter pedido: ignorado");
            mostrarErro(R.string.conta_erro_nao_pedido);
            return;
        }

        try {
            Conta.Login login = Conta.extrair(dados);
            Conta.salvar(this, login);
            // The request is cleared only after salvar succeeds; if extrair or salvar throws, it
            // stays pending so a second attempt is still accepted.
            Conta.esquecerPedidoDeLogin(this);
            String validade = DateFormat.getTimeInstance(DateFormat.SHORT)
                .format(new Date(login.expiraEmMs));
            String nome = login.nome.isEmpty()
                ? getString(R.string.conta_sem_nome)
                : login.nome;
            Toast.makeText(getApplicationContext(),
                getString(R.string.conta_logado_format, nome, validade),
                Toast.LENGTH_LONG).show();

            // Read before the running-game branch so the flag is cleared even when it goes unused,
            // and a stale flag cannot start play after a later login.
            boolean jogarAgora = EntradaRapidaActivity.consumirJogarDepoisDoLogin(this);
            if (GameRuntime.jogoAberto()) {
                voltarProApp();
                return;
            }

            // NEW_TASK with CLEAR_TASK replaces the existing task, so Back does not return to this
            // screen or to the old stack.
            Intent inicio = new Intent(this, SelectorActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (jogarAgora) inicio.putExtra("dev.privinia.fusioncore.JOGAR_AGORA", true);
            startActivity(inicio);
            finish();
        } catch (Conta.Problema problema) {
            mostrarErro(problema.mensagem);
        } catch (Exception ex) {
            // Only the exception's class name is logged, not its message.
            Log.w(TAG, "nao salvei o login: " + ex.getClass().getSimpleName());
            mostrarErro(R.string.conta_erro_salvar);
        }
    }

    private void mostrarErro(int mensagem) {
        // The dismiss listener finishes the activity whether the dialog closes by its button or by
        // Back.
        new MaterialAlertDialogBuilder(this)
            .setTitle(R.string.conta_erro_title)
            .setMessage(mensagem)
            .setPositiveButton(R.string.conta_fechar, null)
            .setOnDismissListener(dialog -> finish())
            .show();
    }

    private void voltarProApp() {
        // If the package has no launch intent, the activity just finishes without opening
        // anything.
        Intent atual = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (atual != null) {
            atual.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(atual);
        }
        finish();
    }
}
