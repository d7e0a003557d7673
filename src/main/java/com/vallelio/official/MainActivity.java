/*
 * Builds the whole screen in code and keeps its player card in step with a background audio
 * service and a now-playing feed. build lays out the views, stores the ones render later rewrites,
 * and runs again from scratch whenever the language flag sq flips. While the activity is started,
 * tick redraws once a second and poll refreshes the shared track snapshot. poll takes the snapshot
 * from AudioService while it is playing, and otherwise fetches JSON on a single worker thread.
 * render reads AudioService.currentState and track to choose the button text, status line,
 * countdown and progress.
 */
package com.vallelio.official;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Colors are packed ARGB ints passed straight to setColor, setTextColor and the tint lists.
     */
    static final int BG=0xFF101A2D, PANEL=0xFF202E49, PAPER=0xFFF4F4F8, INK=0xFF182137,
            MUTED=0xFF465269, ACCENT=0xFFF5C272, BLUE=0xFF253B63, TRACK=0xFFE2E8F5,
            HERO=0xFF131F35;
    final Handler ui=new Handler(Looper.getMainLooper());
    final ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * sq selects the second string in t; visible gates both repeating runnables; busy keeps a
     * second fetch from being queued while one is in flight. build fills the view fields and
     * render reads them.
     */
    boolean sq,visible,busy; Button play; TextView status,title,remaining,timingLabel;
    /**
     * poll replaces track only on the UI thread; render copies it once into a local, so one pass
     * sees a single snapshot.
     */
    ProgressBar bar; volatile Track track;

    String t(String it,String sqText){return sq?sqText:it;}
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(52) gives 143.
     */
    int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    GradientDrawable shape(int color,int radius){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(radius));return d;}
    LinearLayout column(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    TextView text(String value,int sp,int color,boolean bold){TextView text=new TextView(this);text.setText(value);text.setTextSize(sp);text.setTextColor(color);if(bold)text.setTypeface(null,Typeface.BOLD);return text;}
    Button button(String label,int color,int textColor){Button button=new Button(this);button.setText(label);button.setTextColor(textColor);button.setTextSize(16);button.setAllCaps(false);button.setBackground(shape(color,12));button.setMinHeight(dp(52));return button;}
    void gap(LinearLayout parent,int h){parent.addView(new View(this),new LinearLayout.LayoutParams(1,dp(h)));}
    void pad(LinearLayout layout,int v){layout.setPadding(dp(v),dp(v),dp(v),dp(v));}
    /**
     * Adds the child at full parent width and its own height.
     */
    void add(LinearLayout parent,View child){parent.addView(child,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}

    /**
     * The language flag is read before build, so the first layout already uses the saved language.
     */
    @Override public void onCreate(Bundle bundle){super.onCreate(bundle);sq=getSharedPreferences("pilafi",MODE_PRIVATE).getBoolean("sq",false);build();}

    void build(){
        getWindow().setStatusBarColor(BG);getWindow().setNavigationBarColor(BG);
        ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setBackgroundColor(BG);
        LinearLayout root=column();pad(root,16);scroll.addView(root);setContentView(scroll);
        // The listener replaces the padding set by pad with 16 dp on the sides and 12 dp at top
        // and bottom, plus the system bar insets, so content clears the status and navigation
        // bars; requestApplyInsets makes it run.
        root.setOnApplyWindowInsetsListener((v,insets)->{Insets bars=insets.getInsets(WindowInsets.Type.systemBars());v.setPadding(dp(16)+bars.left,dp(12)+bars.top,dp(16)+bars.right,dp(12)+bars.bottom);return insets;});
        root.requestApplyInsets();

        LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text("Radio Pilafi",22,PAPER,true),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Button langButton=button(sq?"IT":"SQ",PANEL,PAPER);langButton.setContentDescription(t("Cambia lingua in albanese","Ndrysho gjuhën në italisht"));
        top.addView(langButton,new LinearLayout.LayoutParams(dp(58),dp(48)));
        // The flag is saved before build runs again; build makes a new view tree, setContentView
        // swaps it in, and the fields render uses are reassigned.
        langButton.setOnClickListener(v->{sq=!sq;getSharedPreferences("pilafi",MODE_PRIVATE).edit().putBoolean("sq",sq).apply();build();});
        add(root,top);
        gap(root,10);
        ImageView logo=new ImageView(this);logo.setImageResource(R.drawable.pilafi_logo);logo.setContentDescription("Radio Pilafi");logo.setScaleType(ImageView.ScaleType.FIT_CENTER);logo.setBackground(shape(HERO,12));logo.setClipToOutline(true);
        LinearLayout.LayoutParams logoLp=new LinearLayout.LayoutParams(dp(116),dp(116));logoLp.gravity=Gravity.CENTER;root.addView(logo,logoLp);
        gap(root,8);
        TextView tag=text(t("La tua radio albanese","Radioja jote shqiptare"),21,ACCENT,true);tag.setGravity(Gravity.CENTER);add(root,tag);
        gap(root,12);

        LinearLayout player=column();player.setBackground(shape(PAPER,20));pad(player,14);add(root,player);
        add(player,text(t("Ascolta in diretta","Dëgjo drejtpërdrejt"),21,INK,true));
        gap(player,9);
        play=button("",BLUE,Color.WHITE);add(player,play);
        play.setOnClickListener(v->{
            String state=AudioService.currentState;
            // The idle states stopped, error and paused start playback; any other state, including
            // loading, sends a toggle.
            String action=("stopped".equals(state)||"error".equals(state)||"paused".equals(state))
                    ?AudioService.PLAY:AudioService.TOGGLE;
            Intent service=new Intent(this,AudioService.class).setAction(action);
            // A start request goes through startForegroundService; a toggle uses plain
            // startService.
            if(AudioService.PLAY.equals(action)) startForegroundService(service);
            else startService(service);
        });
        status=text("",13,MUTED,false);gap(player,8);add(player,status);

        gap(player,9);
        LinearLayout onAir=column();onAir.setBackground(shape(TRACK,12));pad(onAir,12);add(player,onAir);
        add(onAir,text(t("IN ONDA","NË TRANSMETIM"),12,BLUE,true));gap(onAir,5);
        title=text("",19,INK,true);add(onAir,title);
        LinearLayout progressPanel=column();progressPanel.setBackground(shape(0xFF102639,8));pad(progressPanel,12);
        gap(onAir,10);add(onAir,progressPanel);
        LinearLayout timing=new LinearLayout(this);timingLabel=text("",13,PAPER,true);timing.addView(timingLabel,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        remaining=text("—",13,PAPER,true);timing.addView(remaining);add(progressPanel,timing);gap(progressPanel,7);
        // The bar runs from 0 to 1000, so progress can show tenths of a percent.
        bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(ACCENT));bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF496073));
        progressPanel.addView(bar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(6)));

        gap(root,12);LinearLayout nora=column();nora.setBackground(shape(PANEL,18));pad(nora,14);add(root,nora);
        add(nora,text("Nora",23,PAPER,true));gap(nora,6);
        add(nora,text(t("Richiedi una canzone o invia una dedica.","Kërko një këngë ose dërgo një dedikim."),15,PAPER,false));
        gap(nora,9);Button noraButton=button(t("Parla con Nora","Bisedo me Norën"),ACCENT,INK);add(nora,noraButton);
        // The current language flag is passed on as the sq extra.
        noraButton.setOnClickListener(v->startActivity(new Intent(this,NoraActivity.class).putExtra("sq",sq)));

        PushUi.attach(this,root);

        gap(root,8);TextView footer=text("Radio Pilafi  •  radio-station.example",12,0xFFB9C5D7,false);
        footer.setGravity(Gravity.CENTER);add(root,footer);
        render();
    }

    void render(){
        // The views exist only after build has run, so render does nothing before that.
        if(title==null)return;String s=AudioService.currentState;
        // Loading, buffering and reconnecting count as on, so the button offers pause while the
        // stream is still connecting.
        boolean on=s.equals("playing")||s.equals("loading")||s.equals("buffering")||s.equals("reconnecting");
        play.setText(on?t("Ⅱ  Pausa","Ⅱ  Pauzë"):t("▶  Ascolta","▶  Dëgjo"));
        status.setText(s.equals("playing")?t("In diretta","Drejtpërdrejt"):
                s.equals("reconnecting")?t("Riconnessione automatica…","Rilidhje automatike…"):
                on?t("Connessione…","Duke u lidhur…"):
                s.equals("error")?t("Stream non disponibile","Transmetimi nuk është i disponueshëm"):
                s.equals("paused")?t("In pausa","Në pauzë"):t("Pronto per l’ascolto","Gati për dëgjim"));

        // stale is the number of seconds since the snapshot arrived, and 999 when there is none. A
        // snapshot 15 seconds old or older counts as absent, and the title falls back to the
        // waiting text.
        Track tr = track;double stale=tr==null?999:(SystemClock.elapsedRealtime()-tr.received)/1000.0;
        boolean fresh=tr!=null&&stale<15;title.setText(fresh&&!tr.title.isEmpty()?tr.title:t("In attesa del titolo…","Në pritje të titullit…"));
        // Without a known playout position, the label says total duration and the countdown shows
        // the full length.
        timingLabel.setText(t(fresh&&tr.duration>0&&!tr.known?"Durata totale":"Tempo rimanente",fresh&&tr.duration>0&&!tr.known?"Kohëzgjatja totale":"Koha e mbetur"));
        // A duration that is non-finite, zero, negative or longer than a day shows a dash and an
        // empty bar.
        if(!fresh||!Double.isFinite(tr.duration)||tr.duration<=0||tr.duration>86400){
            remaining.setText("—");bar.setProgress(0);return;
        }
        // Example: duration 200, elapsed 50 and stale 10 give left 140, shown as 2:20, and
        // progress 1000*(1-140/200)=300. ceil rounds 139.2 up to 140. left is clamped at 0 once
        // the track should have ended.
        double left=tr.known?Math.max(0,tr.duration-tr.elapsed-stale):tr.duration;
        int sec=(int)Math.ceil(left);remaining.setText(String.format(Locale.ROOT,"%d:%02d",sec/60,sec%60));
        // Niente barra per tracce senza stato riproduttivo verificato.
        bar.setProgress(tr.known?(int)(1000*Math.max(0,Math.min(1,1-(left/tr.duration)))):0);
    }

    /**
     * Redraws each second from the current snapshot, so the countdown advances between polls; it
     * stops rescheduling once visible is false.
     */
    final Runnable tick=new Runnable(){public void run(){if(visible){render();ui.postDelayed(this,1000);}}};
    final Runnable poll=new Runnable(){public void run(){
        if(!visible)return;
        // While playing, the service's nowPlaying is copied every second and no network request is
        // made.
        if("playing".equals(AudioService.currentState)){track=AudioService.nowPlaying;render();ui.postDelayed(this,1000);return;}
        if(!busy){
            // The fetch runs on the worker. busy is cleared on the UI thread, and the result is
            // dropped if the activity stopped in the meantime. A failed fetch yields null, which
            // brings back the waiting title.
            busy=true;worker.execute(()->{Track value=Track.fetch();ui.post(()->{busy=false;if(visible){track=value;render();}});});
        }
        // Polls every second once eight or fewer seconds remain, and every five seconds otherwise.
        // A track without known timing reports infinite time left, so it stays at five.
        ui.postDelayed(this,track==null||!(track.left()<=8)?5000:1000);
    }};
    /**
     * Both runnables are posted on start and removed on stop, so they run only while the activity
     * is visible.
     */
    @Override public void onStart(){super.onStart();visible=true;ui.post(tick);ui.post(poll);}
    @Override public void onResume(){super.onResume();PushUi.onResume(this);}
    @Override public void onRequestPermissionsResult(int code,String[] perms,int[] results){super.onRequestPermissionsResult(code,perms,results);PushUi.onPermissionResult(this,code,results);}
    @Override public void onStop(){visible=false;ui.removeCallbacks(tick);ui.removeCallbacks(poll);super.onStop();}
    /**
     * shutdownNow tries to interrupt a fetch that is still in progress.
     */
    @Override public void onDestroy(){worker.shutdownNow();super.onDestroy();}

    /**
     * Immutable snapshot of one now-playing record, stamped with the elapsedRealtime at which it
     * was parsed.
     */
    static class Track{
        final String title;final double duration,elapsed;final long received;final boolean jingle,known;
        Track(JSONObject j){
            // The brano value counts only when it is a string that, once trimmed, is not the text
            // null; anything else leaves the title empty. A missing duration_s becomes 0.
            Object raw=j.opt("brano");title=raw instanceof String&&!"null".equalsIgnoreCase(((String)raw).trim())
                ?((String)raw).trim():"";duration=j.optDouble("duration_s",0);
            // jingle needs a jingle_id from 01 through 07 and a title that begins with the fixed
            // station prefix.
            jingle=j.optString("jingle_id","").matches("0[1-7]")&&title.startsWith("Radio Pilafi — ");
            double started=j.optDouble("started_at",Double.NaN),observed=j.optDouble("observed_at",Double.NaN);
            // Timing is trusted only for estimated_playout, with a finite, positive start and an
            // observation no earlier than that start. Example: started_at 1000 and observed_at
            // 31000 give elapsed 30 seconds.
            known="estimated_playout".equals(j.optString("timing"))&&Double.isFinite(started)&&Double.isFinite(observed)&&started>0&&observed>=started;
            elapsed=known?(observed-started)/1000.0:0;received=SystemClock.elapsedRealtime();
        }
        /**
         * Gives the seconds left now by also subtracting the time since receipt; returns infinity
         * when timing is unknown.
         */
        double left(){return known?duration-elapsed-(SystemClock.elapsedRealtime()-received)/1000.0:Double.POSITIVE_INFINITY;}
        static Track fetch(){
            // Every failure returns null: a 5 second timeout, a non-200 status, an oversized body
            // or bad JSON. The connection is disconnected in every case.
            HttpURLConnection c=null;try{c=(HttpURLConnection)new URL("https://www.radio-station.example/brano.json").openConnection();
                c.setConnectTimeout(5000);c.setReadTimeout(5000);c.setUseCaches(false);c.setRequestProperty("Accept","application/json");
                if(c.getResponseCode()!=200)return null;ByteArrayOutputStream buffer=new ByteArrayOutputStream();
                // The size check runs after each 4096-byte read and throws once the buffer passes
                // 65536 bytes, and the catch below turns that into null.
                try(InputStream input=c.getInputStream()){byte[] chunk=new byte[4096];int read;while((read=input.read(chunk))!=-1){buffer.write(chunk,0,read);if(buffer.size()>65536)throw new IOException("oversize");}}
                return new Track(new JSONObject(buffer.toString("UTF-8")));
            }catch(Exception e){return null;}finally{if(c!=null)c.disconnect();}
        }
    }
}
