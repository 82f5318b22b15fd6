/*
 * Shows a step-by-step tutorial overlay on top of an Activity's window. mostrar attaches a
 * full-screen GuiaView to the decor view, tagged so that aberto and any later mostrar call can
 * find it, and then opens step 0. Each Passo names a target view and two string resources. irPara
 * fills the balloon's texts and buttons, and posicionar computes a hole around the target and
 * places the balloon above or below it; onDraw then paints the dimmed layer with that hole.
 * Skipping, pressing back or confirming the last step all go through terminar, which records the
 * tutorial as seen and detaches the overlay.
 */
package dev.privinia.fusioncore.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import dev.privinia.fusioncore.R;

import java.util.List;

/**
 * Guia visual numerado, passo a passo.
 *
 * <p>Desenha uma camada escura por cima da tela com um furo arredondado
 * em volta do elemento sob explicação e um balão com o texto.
 *
 * <p>A camada toda é {@code clickable}/{@code focusable} e consome os
 * toques, o botão "pular" fica no rodapé do balão ao lado do primário
 * ("próximo"/"entendi") e o contador aparece só quando vale a pena
 * mostrar progresso (mais de um passo, ou o passo atual está feito).
 *
 * <p>O balão é uma live region educada: o TalkBack anuncia o texto da
 * etapa ao trocar, sem precisar mover o foco.
 */
public final class Guia {

    /**
     * Private constructor, so callers use only the static helpers and the nested types.
     */
    private Guia() {}

    private static final String PREFS = "cricri_guia";
    /**
     * Key of the seen flag; marcarVisto only ever writes true and nothing here resets it.
     */
    private static final String VISTO = "visto_v2";

    /** Um passo do tutorial: que elemento destacar e o que dizer. */
    public static final class Passo {
        /**
         * The view to highlight; it must be attached and laid out, because its on-screen location
         * and size define the hole.
         */
        final View alvo;
        /**
         * String resource ids for the title and body, passed straight to setText.
         */
        final int titulo;
        final int texto;
        /**
         * When true, the counter uses the done format and the ok color, and it stays visible even
         * for a single step.
         */
        boolean feito;

        public Passo(View alvo, int titulo, int texto) {
            this.alvo = alvo;
            this.titulo = titulo;
            this.texto = texto;
        }

        /** Marca como "você acabou de fazer isso". */
        public Passo feito(boolean feito) {
            this.feito = feito;
            return this;
        }
    }

    public static boolean jaVisto(Context context) {
        // Returns false when the flag was never written.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(VISTO, false);
    }

    public static void marcarVisto(Context context) {
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // following jaVisto already sees true.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(VISTO, true).apply();
    }

    public static boolean aberto(Activity activity) {
        // Searches the whole decor tree by tag; this is true only while an overlay is attached,
        // since terminar removes it.
        ViewGroup raiz = (ViewGroup) activity.getWindow().getDecorView();
        return raiz.findViewWithTag(GuiaView.TAG) != null;
    }

    /** Abre o tutorial sobre a tela. Fechar (pular ou o último) marca como visto. */
    public static void mostrar(Activity activity, List<Passo> passos) {
        ViewGroup raiz = (ViewGroup) activity.getWindow().getDecorView();
        // Keeps at most one guide per window; an empty list returns here because irPara(0) reads
        // passos.get(0).
        if (raiz.findViewWithTag(GuiaView.TAG) != null || passos.isEmpty()) return;
        // The callback captures the activity, so the seen flag is written however the guide
        // closes.
        GuiaView guia = new GuiaView(activity, passos, () -> marcarVisto(activity));
        guia.setTag(GuiaView.TAG);
        // Added as the decor view's last child, so it draws above the content and is hit-tested
        // first.
        raiz.addView(guia, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs after addView; the positioning that irPara posts then executes once the overlay has
        // a size.
        guia.irPara(0);
    }

    // ────────────────────────────────────────────────────────────────

    static final class GuiaView extends FrameLayout {

        static final String TAG = "cricri_guia";
        private final List<Passo> passos;
        private final Runnable aoTerminar;
        /**
         * Index of the shown step; irPara writes it, and posicionar and the primary button read
         * it.
         */
        private int atual;

        private final Paint escuro = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint borda = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * furo and janela are recomputed by posicionar and only read by onDraw.
         */
        private final Path furo = new Path();
        private final RectF janela = new RectF();

        private final LinearLayout painel;
        private final TextView contador;
        private final TextView titulo;
        private final TextView texto;
        private final MaterialButton proximo;
        private final MaterialButton pular;

        /**
         * Stays null when the activity is not a ComponentActivity, in which case back presses are
         * not intercepted here.
         */
        private OnBackPressedCallback voltar;

        GuiaView(Activity activity, List<Passo> passos, Runnable aoTerminar) {
            super(activity);
            this.passos = passos;
            this.aoTerminar = aoTerminar;
            // FrameLayout skips onDraw by default; without this the dim layer and border would
            // never paint.
            setWillNotDraw(false);
            // Consome todo toque: nada cai na tela de baixo enquanto o guia
            // está aberto.
            setClickable(true);
            setFocusable(true);

            escuro.setColor(Color.argb(200, 0x06, 0x04, 0x08));
            borda.setStyle(Paint.Style.STROKE);
            borda.setStrokeWidth(dp(2));
            borda.setColor(ContextCompat.getColor(activity, R.color.cricri_accent));

            // ── balão ──
            painel = new LinearLayout(activity);
            painel.setOrientation(LinearLayout.VERTICAL);
            // h is reused as both the left and right padding.
            int h = dp(18);
            painel.setPadding(h, dp(16), h, dp(10));
            GradientDrawable fundoPainel = new GradientDrawable();
            fundoPainel.setColor(ContextCompat.getColor(activity, R.color.cricri_barra));
            fundoPainel.setCornerRadius(dp(12));
            // Borda sutil em vez de sombra.
            fundoPainel.setStroke(dp(1), ContextCompat.getColor(activity, R.color.cricri_linha));
            painel.setBackground(fundoPainel);
            painel.setElevation(0);

            contador = textoComo(activity, 14, false);
            contador.setTextColor(ContextCompat.getColor(activity, R.color.cricri_secundario));
            titulo = textoComo(activity, 20, true);
            titulo.setPadding(0, dp(4), 0, 0);
            texto = textoComo(activity, 16, false);
            texto.setPadding(0, dp(6), 0, dp(10));
            texto.setLineSpacing(0f, 1.15f);

            painel.addView(contador);
            painel.addView(titulo);
            painel.addView(texto);

            // Rodapé: "pular" (texto fraco) + primário, juntos à direita.
            LinearLayout rodape = new LinearLayout(activity);
            rodape.setOrientation(LinearLayout.HORIZONTAL);
            rodape.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            pular = new MaterialButton(activity);
            // The transparent tint makes this a text-only button, and a null state animator keeps
            // its elevation from changing on press.
            pular.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
            pular.setTextColor(Color.argb(200, 0xFF, 0xFF, 0xFF));
            pular.setElevation(0);
            pular.setStateListAnimator(null);
            pular.setText(R.string.guia_pular);
            pular.setOnClickListener(v -> terminar());

            proximo = new MaterialButton(activity);
            proximo.setTextColor(ContextCompat.getColor(activity, R.color.cricri_fundo));
            proximo.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(activity, R.color.cricri_texto)));
            proximo.setRippleColor(ColorStateList.valueOf(Color.argb(40, 0, 0, 0)));
            proximo.setOnClickListener(v -> {
                // Advances while steps remain and otherwise closes; with 3 steps at atual=2, 3 < 3
                // is false, so terminar runs.
                if (atual + 1 < passos.size()) irPara(atual + 1);
                else terminar();
            });

            rodape.addView(pular);

            LinearLayout.LayoutParams lpProximo = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpProximo.setMarginStart(dp(8));
            rodape.addView(proximo, lpProximo);
            painel.addView(rodape);
            // Live region educada: quando irPara() troca o texto, o TalkBack
            // anuncia a etapa sozinho, sem forçar o foco no nó.
            painel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

            LayoutParams lpPainel = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // These 16dp side margins total the dp(32) that posicionar subtracts when measuring
            // the balloon.
            lpPainel.leftMargin = lpPainel.rightMargin = dp(16);
            addView(painel, lpPainel);

            if (activity instanceof ComponentActivity) {
                // Registered enabled, so back closes the guide instead of the activity until
                // terminar removes the callback.
                voltar = new OnBackPressedCallback(true) {
                    @Override public void handleOnBackPressed() { terminar(); }
                };
                ((ComponentActivity) activity).getOnBackPressedDispatcher().addCallback(voltar);
            }
        }

        /**
         * Builds a white TextView at the given sp size, bold when asked.
         */
        private TextView textoComo(Context c, int sp, boolean negrito) {
            TextView t = new TextView(c);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            t.setTextColor(Color.WHITE);
            if (negrito) t.setTypeface(t.getTypeface(), Typeface.BOLD);
            return t;
        }

        private int dp(float v) {
            // Converts dp to pixels, rounding; at density 2.75, dp(18) is 49.5, which rounds to
            // 50.
            return Math.round(v * getResources().getDisplayMetrics().density);
        }

        void irPara(int i) {
            // Precondition: 0 <= i < passos.size(), since passos.get(i) is called unchecked.
            atual = i;
            Passo p = passos.get(i);
            // The counter is 1-based; step i=0 of 3 formats with 1 and 3.
            String cont = getContext().getString(
                    R.string.guia_contador_format, i + 1, passos.size());
            contador.setText(p.feito
                    ? getContext().getString(R.string.guia_contador_feito_format, cont,
                    getContext().getString(R.string.guia_feito)) : cont);
            contador.setTextColor(ContextCompat.getColor(getContext(),
                    p.feito ? R.color.cricri_ok : R.color.cricri_secundario));
            titulo.setText(p.titulo);
            texto.setText(p.texto);
            // On the last step the primary button shows guia_entendi and skip is hidden; with a
            // single step this holds at i=0.
            boolean ultimo = i + 1 >= passos.size();
            proximo.setText(ultimo ? R.string.guia_entendi : R.string.guia_proximo);
            pular.setVisibility(ultimo ? GONE : VISIBLE);
            // Contador só quando o progresso é informação (mais de um passo)
            // ou o passo atual está feito.
            contador.setVisibility(passos.size() > 1 || p.feito ? VISIBLE : GONE);
            // Garante que o alvo está visível antes de destacar (a tela pode
            // estar rolada).
            Rect r = new Rect(0, 0, p.alvo.getWidth(), p.alvo.getHeight());
            // The rectangle covers the whole target in its own coordinates, asking ancestors to
            // scroll it into view.
            p.alvo.requestRectangleOnScreen(r, true);
            // Posiciona o balão pós-layout e de novo depois do scroll animar.
            post(this::posicionar);
            // Both posts recompute everything from the current positions, so running posicionar
            // twice is harmless.
            postDelayed(this::posicionar, 250);
        }

        private void posicionar() {
            Passo p = passos.get(atual);
            View alvo = p.alvo;
            int[] origem = new int[2];
            int[] doAlvo = new int[2];
            // Subtracting the overlay's screen origin turns the target's position into overlay
            // coordinates. For example, a 200x50 target at (100,400) with density 1 gives janela
            // (92,392,308,458).
            getLocationOnScreen(origem);
            alvo.getLocationOnScreen(doAlvo);
            float margem = dp(8);
            janela.set(doAlvo[0] - origem[0] - margem, doAlvo[1] - origem[1] - margem,
                    doAlvo[0] - origem[0] + alvo.getWidth() + margem,
                    doAlvo[1] - origem[1] + alvo.getHeight() + margem);

            // Buraco: camada escura com retângulo recortado em volta do alvo.
            furo.reset();
            // With EVEN_ODD, the region inside both the full rectangle and the rounded window is
            // left unfilled, which forms the hole.
            furo.setFillType(Path.FillType.EVEN_ODD);
            furo.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            furo.addRoundRect(janela, dp(16), dp(16), Path.Direction.CW);

            // Balão: embaixo do alvo se couber; senão em cima, sem subir
            // além da margem do topo. Mede antes pra saber a altura de fato.
            painel.measure(
                    MeasureSpec.makeMeasureSpec(getWidth() - dp(32), MeasureSpec.EXACTLY),
                    MeasureSpec.UNSPECIFIED);
            // Measured at the exact width left after the side margins, with unbounded height, so h
            // is the balloon's full content height.
            int h = painel.getMeasuredHeight();
            LayoutParams lp = (LayoutParams) painel.getLayoutParams();
            float abaixo = janela.bottom + dp(14);
            // With janela.bottom 458 the balloon would start at 472; if h=300 in an 800px overlay,
            // 772 < 776 fits below, so topMargin is 472.
            if (abaixo + h < getHeight() - dp(24)) {
                lp.topMargin = Math.round(abaixo);
            } else {
                float acima = janela.top - dp(14) - h;
                // With h=320 it does not fit below, so 392-14-320=58 is used, and the result is
                // never less than 24dp from the top.
                lp.topMargin = Math.max(dp(24), Math.round(acima));
            }
            // New layout params trigger a relayout of the balloon, and invalidate repaints the
            // hole with the new janela.
            painel.setLayoutParams(lp);
            invalidate();
        }

        private void terminar() {
            // Removing the callback first lets later back presses reach the activity again.
            if (voltar != null) voltar.remove();
            aoTerminar.run();
            ViewGroup pai = (ViewGroup) getParent();
            // The null check skips detaching when the overlay has no parent.
            if (pai != null) pai.removeView(this);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The dimmed path is drawn first, then the accent border, stroked on the same rect
            // with the same 16dp radius as the hole.
            canvas.drawPath(furo, escuro);
            canvas.drawRoundRect(janela, dp(16), dp(16), borda);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Children such as the buttons receive their touches first; anything else that reaches
            // the overlay is consumed here.
            return true; // engole o toque
        }
    }
}
