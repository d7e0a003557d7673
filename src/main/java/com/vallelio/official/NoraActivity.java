/*
 * Runs a chat screen that builds its whole UI in code, loads past turns from a panel endpoint,
 * groups them into threads, and posts new messages or status checks over HTTPS. Every network call
 * runs on one background worker and reports back through runOnUiThread, where the busy flag and
 * setBusy gate the inputs so only one request is in flight at a time. A session cookie is read
 * from preferences at start, replaced only by a successful panel response, and sent on every
 * request. The threads map holds each thread's turns. The active key picks what render draws and
 * where submit posts. open must succeed before the input controls appear.
 */
package com.vallelio.official;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoraActivity extends Activity {
  static final String HOST="https://chat-service.example";
  static final int BG=0xFF101A2D,PANEL=0xFF202E49,INK=0xFF182137,PAPER=0xFFF4F4F8,ACCENT=0xFFF5C272,BLUE=0xFF253B63;
  /**
   * HTTP status plus parsed body; data is an empty object when the body is absent or not JSON, so
   * it is never null.
   */
  static class Result{ final int code; final JSONObject data; Result(int c,JSONObject d){code=c;data=d;} }
  /**
   * A single-thread executor runs requests one after another in submission order; onDestroy shuts
   * it down.
   */
  SharedPreferences prefs; final ExecutorService worker=Executors.newSingleThreadExecutor();
  /**
   * sq picks the second string in t and lang "sq". opened turns true only after a panel load
   * succeeds. busy is held while a request runs and blocks new ones.
   */
  boolean sq,opened,busy; String cookie="";
  /**
   * Insertion order is kept, so spinner position i maps to the i-th key. pending holds the last
   * unconfirmed outgoing message so a resend reuses its id.
   */
  final LinkedHashMap<String,ArrayList<JSONObject>> threads=new LinkedHashMap<>(); String active="main"; JSONObject pending;
  LinearLayout root,messages,controls; ScrollView log; EditText field; Spinner picker; Button create,send,retry; TextView status;
  String t(String it,String sqText){return sq?sqText:it;}
  /**
   * Converts dp to pixels, e.g. 46 at density 2.0 gives 92.
   */
  int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
  GradientDrawable shape(int color,int radius){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(radius));return d;}
  LinearLayout column(){LinearLayout v=new LinearLayout(this);v.setOrientation(LinearLayout.VERTICAL);return v;}
  TextView text(String value,int sp,int color,boolean bold){TextView text=new TextView(this);text.setText(value);text.setTextSize(sp);text.setTextColor(color);if(bold)text.setTypeface(null,Typeface.BOLD);return text;}
  Button btn(String l,int bg,int fg){Button b=new Button(this);b.setAllCaps(false);b.setText(l);b.setTextColor(fg);b.setBackground(shape(bg,10));b.setMinHeight(dp(46));return b;}
  void add(LinearLayout parent,View child){parent.addView(child,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}
  void gap(LinearLayout parent,int h){parent.addView(new View(this),new LinearLayout.LayoutParams(1,dp(h)));}
  void pad(View v,int p){v.setPadding(dp(p),dp(p),dp(p),dp(p));}
  @Override public void onCreate(Bundle state){super.onCreate(state);sq=getIntent().getBooleanExtra("sq",false);
    // A stored cookie is kept only in the exact form nora_web= followed by 64 lowercase hex
    // digits; anything else becomes empty and is not sent.
    prefs=getSharedPreferences("nora_session",MODE_PRIVATE);cookie=prefs.getString("cookie","");if(!cookie.matches("nora_web=[a-f0-9]{64}"))cookie="";
    getWindow().setStatusBarColor(BG);getWindow().setNavigationBarColor(BG);getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    root=column();root.setBackgroundColor(BG);pad(root,12);setContentView(root);
    // Padding is recomputed from the system-bar insets on each dispatch, keeping the 12dp margin
    // inside the bars; requestApplyInsets triggers the first pass.
    root.setOnApplyWindowInsetsListener((view,insets)->{Insets bars=insets.getInsets(WindowInsets.Type.systemBars());view.setPadding(dp(12)+bars.left,dp(12)+bars.top,dp(12)+bars.right,dp(12)+bars.bottom);return insets;});
    root.requestApplyInsets();
    Button back=btn(t("‹ Torna alla radio","‹ Kthehu te radioja"),BLUE,PAPER);back.setOnClickListener(v->finish());add(root,back);gap(root,9);
    add(root,text("Nora",24,ACCENT,true));add(root,text(t("Dediche e richieste","Kërkesa dhe dedikime"),15,PAPER,true));gap(root,8);
    TextView notice=text(t("Per prevenire abusi, IP e messaggi sono registrati per 30 giorni e consultabili solo dal gestore. Non inserire dati sensibili. Contatti: info@station.example.","Për të parandaluar abuzimet, IP-ja dhe mesazhet ruhen për 30 ditë dhe mund të shihen vetëm nga administratori. Mos shkruaj të dhëna të ndjeshme. Kontakt: info@station.example."),12,0xFFDBE4F1,false);pad(notice,8);notice.setBackground(shape(PANEL,8));add(root,notice);gap(root,8);
    LinearLayout threadBar=new LinearLayout(this);picker=new Spinner(this);picker.setBackground(shape(PANEL,8));threadBar.addView(picker,new LinearLayout.LayoutParams(0,dp(46),1));threadBar.addView(create=btn(t("Nuova richiesta","Kërkesë e re"),BLUE,PAPER),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(46)));add(root,threadBar);
    // Ignored while busy. A new thread gets a random UUID key and an empty list; clearing pending
    // makes the next send build a fresh id.
    create.setOnClickListener(v->{if(busy)return;active=UUID.randomUUID().toString();threads.put(active,new ArrayList<>());field.setText("");pending=null;updateThreads();render();});
    // The position is mapped back to a key through the map's key order. Choosing the already
    // active key does nothing, so the setSelection in updateThreads leaves the field untouched.
    picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long id){if(i<0||i>=threads.size()||busy)return;String key=new ArrayList<>(threads.keySet()).get(i);if(!key.equals(active)){active=key;pending=null;field.setText("");render();}}public void onNothingSelected(AdapterView<?>p){}});
    // Height 0 with weight 1 lets the log take all remaining vertical space.
    log=new ScrollView(this);messages=column();log.addView(messages);root.addView(log,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));gap(root,6);
    add(root,status=text(t("Apro la chat…","Po hap bisedën…"),13,PAPER,false));retry=btn(t("Riprova","Provo përsëri"),ACCENT,INK);retry.setVisibility(View.GONE);retry.setOnClickListener(v->open());add(root,retry);
    // Input is capped at 700 characters. The controls stay hidden, and create and picker stay
    // disabled, until open succeeds.
    controls=column();field=new EditText(this);field.setTextColor(PAPER);field.setHintTextColor(0xFFAABBD2);field.setHint(t("Scrivi a Nora…","Shkruaji Norës…"));field.setBackground(shape(PANEL,12));pad(field,12);field.setMinLines(2);field.setMaxLines(3);field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(700)});add(controls,field);gap(controls,6);send=btn(t("Invia","Dërgo"),ACCENT,INK);send.setOnClickListener(v->submit());add(controls,send);add(root,controls);controls.setVisibility(View.GONE);create.setEnabled(false);picker.setEnabled(false);open();}
  /**
   * Only three paths are allowed; any other throws before connecting. Redirects are not followed.
   * A body turns the call into a POST with Origin and a JSON type, and a body over 4096 UTF-8
   * bytes throws. Only a 200 from the panel may replace the cookie: each Set-Cookie value is cut
   * at the first ';' and kept only in the expected form, then saved. Status 400 or above reads the
   * error stream. A response over 2,097,152 bytes throws. The connection is always disconnected.
   */
  Result request(String path,JSONObject body) throws Exception{if(!Arrays.asList("/nora/panel","/nora/chat","/nora/status").contains(path))throw new IOException("route");HttpsURLConnection c=(HttpsURLConnection)new URL(HOST+path).openConnection();try{c.setInstanceFollowRedirects(false);c.setConnectTimeout(10000);c.setReadTimeout(35000);c.setUseCaches(false);c.setRequestProperty("Accept","application/json");if(!cookie.isEmpty())c.setRequestProperty("Cookie",cookie);if(body!=null){c.setRequestMethod("POST");c.setRequestProperty("Origin",HOST);c.setRequestProperty("Content-Type","application/json");c.setDoOutput(true);byte[] bytes=body.toString().getBytes("UTF-8");if(bytes.length>4096)throw new IOException("size");c.setFixedLengthStreamingMode(bytes.length);try(OutputStream output=c.getOutputStream()){output.write(bytes);}}int code=c.getResponseCode();if(path.equals("/nora/panel")&&code==200)for(Map.Entry<String,List<String>>e:c.getHeaderFields().entrySet()){if(e.getKey()==null||!e.getKey().equalsIgnoreCase("Set-Cookie"))continue;for(String raw:e.getValue()){String pair=raw.split(";",2)[0];if(pair.matches("nora_web=[a-f0-9]{64}")){cookie=pair;prefs.edit().putString("cookie",cookie).apply();}}}InputStream stream=code>=400?c.getErrorStream():c.getInputStream();JSONObject data=new JSONObject();if(stream!=null){ByteArrayOutputStream out=new ByteArrayOutputStream();try(InputStream in=stream){byte[] buffer=new byte[4096];for(int n;(n=in.read(buffer))!=-1;){out.write(buffer,0,n);if(out.size()>2_097_152)throw new IOException("size");}}try{data=new JSONObject(out.toString("UTF-8"));}catch(JSONException ignored){}}return new Result(code,data);}finally{c.disconnect();}}
  /**
   * The load fails when there is no response, the status is not 200, history is missing, or the
   * cookie is still empty; retry is then shown, with the HTTP code when a response came. On
   * success the threads are rebuilt, each item grouped by its answer's thread, or "main" when
   * there is no answer. active ends on the last item's thread. Empty history leaves one empty
   * thread under the current key.
   */
  void open(){if(busy)return;busy=true;retry.setVisibility(View.GONE);status.setText(t("Apro la chat…","Po hap bisedën…"));worker.execute(()->{Result result=null;try{result=request("/nora/panel",null);}catch(Exception error){Log.w("NoraChat","Panel transport "+error.getClass().getSimpleName());}Result done=result;runOnUiThread(()->{if(isFinishing()||isDestroyed())return;busy=false;if(done==null||done.code!=200||!done.data.has("history")||cookie.isEmpty()){status.setText(t("Chat non disponibile","Biseda nuk është e disponueshme")+(done==null?"":" (HTTP "+done.code+")"));retry.setVisibility(View.VISIBLE);return;}threads.clear();JSONArray history=done.data.optJSONArray("history");if(history!=null)for(int i=0;i<history.length();i++){JSONObject item=history.optJSONObject(i);if(item==null)continue;JSONObject answer=item.optJSONObject("answer");String thread=answer==null?"main":answer.optString("thread","main");threads.computeIfAbsent(thread,k->new ArrayList<>()).add(item);active=thread;}if(threads.isEmpty())threads.put(active,new ArrayList<>());opened=true;controls.setVisibility(View.VISIBLE);status.setText("");updateThreads();render();setBusy(false);});});}
  /**
   * Each thread is labelled by its first turn's text, or by the new-request text when empty.
   * indexOf gives -1 if active is absent, which is clamped to position 0.
   */
  void updateThreads(){ArrayList<String>keys=new ArrayList<>(threads.keySet());ArrayList<String>labels=new ArrayList<>();for(String key:keys){ArrayList<JSONObject>turns=threads.get(key);labels.add(turns.isEmpty()?t("Nuova richiesta","Kërkesë e re"):turns.get(0).optString("text","Nora"));}ArrayAdapter<String>adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels);picker.setAdapter(adapter);picker.setSelection(Math.max(0,keys.indexOf(active)));}
  void bubble(String who,String message,boolean mine){LinearLayout bubble=column();pad(bubble,12);bubble.setBackground(shape(mine?BLUE:PANEL,12));add(bubble,text(who,12,ACCENT,true));gap(bubble,4);add(bubble,text(message,15,PAPER,false));add(messages,bubble);gap(messages,8);}
  /**
   * Redraws the active thread from scratch. An empty thread shows only the greeting. Each turn
   * shows the user's text, then the reply when an answer exists. Only the last turn in the
   * "versions" state gets choice buttons; each writes its 1-based number into the field and shows
   * element 1 of its option array. Any turn in "ready" or "in_ricerca" gets a status button. The
   * scroll is posted so it runs after layout.
   */
  void render(){messages.removeAllViews();ArrayList<JSONObject>turns=threads.get(active);if(turns==null||turns.isEmpty())bubble("Nora",t("Ciao, sono Nora. Cosa vuoi ascoltare? Puoi scrivermi anche una dedica o un saluto.","Përshëndetje, jam Nora. Çfarë dëshiron të dëgjosh? Mund të më shkruash edhe një dedikim ose një përshëndetje."),false);if(turns!=null)for(int i=0;i<turns.size();i++){JSONObject item=turns.get(i);JSONObject answer=item.optJSONObject("answer");bubble(t("Tu","Ti"),item.optString("text"),true);if(answer==null)continue;bubble("Nora",answer.optString("reply"),false);if(i==turns.size()-1&&answer.optString("state").equals("versions")){JSONArray options=answer.optJSONArray("options");if(options!=null)for(int n=0;n<options.length();n++){int no=n+1;JSONArray option=options.optJSONArray(n);Button b=btn(t("Scegli ","Zgjidh ")+no+(option==null?"":" · "+option.optString(1)),BLUE,PAPER);b.setOnClickListener(v->field.setText(String.valueOf(no)));add(messages,b);gap(messages,6);}}if(Arrays.asList("ready","in_ricerca").contains(answer.optString("state"))){Button b=btn(t("Aggiorna stato","Përditëso gjendjen"),BLUE,PAPER);b.setOnClickListener(v->checkStatus(item));add(messages,b);gap(messages,6);}}log.post(()->log.fullScroll(View.FOCUS_DOWN));}
  /**
   * The four inputs are enabled only when no request is running and the panel has opened.
   */
  void setBusy(boolean value){busy=value;send.setEnabled(!busy&&opened);create.setEnabled(!busy&&opened);picker.setEnabled(!busy&&opened);field.setEnabled(!busy&&opened);}
  /**
   * pending is reused when the text and thread are unchanged, so resending after an unconfirmed
   * send keeps the same id; any change creates a new id. The thread is captured before the async
   * call. A 200 with a reply stores a turn of id, text and the full response as its answer. A 403
   * in the "blocked" state shows the suspension notice. Any other failure keeps the text and
   * pending for another try.
   */
  void submit(){if(busy||!opened)return;String text=field.getText().toString().trim();if(text.isEmpty())return;if(pending==null||!text.equals(pending.optString("text"))||!active.equals(pending.optString("thread"))){try{pending=new JSONObject().put("id",UUID.randomUUID().toString()).put("thread",active).put("text",text).put("lang",sq?"sq":"it");}catch(JSONException e){return;}}JSONObject current=pending;String thread=active;setBusy(true);status.setText(t("Invio a Nora…","Po i dërgohet Norës…"));worker.execute(()->{Result result=null;try{result=request("/nora/chat",current);}catch(Exception ignored){}Result done=result;runOnUiThread(()->{if(isFinishing()||isDestroyed())return;setBusy(false);if(done!=null&&done.code==200&&done.data.has("reply")){try{threads.get(thread).add(new JSONObject().put("id",current.getString("id")).put("text",current.getString("text")).put("answer",done.data));}catch(JSONException ignored){}pending=null;field.setText("");status.setText("");updateThreads();render();return;}if(done!=null&&done.code==403&&"blocked".equals(done.data.optString("state"))){status.setText(t("Accesso a Nora temporaneamente sospeso.","Qasja te Nora është pezulluar përkohësisht."));return;}status.setText(t("Invio non confermato. Il messaggio è ancora qui.","Dërgimi nuk u konfirmua. Mesazhi është ende këtu.")+(done==null?"":" (HTTP "+done.code+")"));});});}
  /**
   * Resends the turn's id and text with the current language. A 200 shows its reply or the
   * fallback text; anything else shows the fallback. threads is never changed.
   */
  void checkStatus(JSONObject item){if(busy)return;JSONObject payload;try{payload=new JSONObject().put("id",item.getString("id")).put("text",item.getString("text")).put("lang",sq?"sq":"it");}catch(JSONException e){return;}setBusy(true);worker.execute(()->{Result result=null;try{result=request("/nora/status",payload);}catch(Exception ignored){}Result done=result;runOnUiThread(()->{if(isFinishing()||isDestroyed())return;setBusy(false);status.setText(done!=null&&done.code==200?done.data.optString("reply",t("Stato non disponibile","Gjendja nuk është e disponueshme")):t("Stato non disponibile","Gjendja nuk është e disponueshme"));});});}
  /**
   * shutdownNow interrupts queued work; callbacks that still arrive return early through their
   * isFinishing and isDestroyed checks.
   */
  @Override public void onDestroy(){worker.shutdownNow();super.onDestroy();}
}
