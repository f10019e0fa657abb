/*
 * Edits the video clips of a draft that arrives as a JSON string extra, and returns the updated
 * draft to the caller when the activity finishes. onCreate parses the draft, rebuilds the clip
 * list from its "clips" array and builds the screen. Every clip edit changes the shared clips list
 * and then calls showClip, which redraws the clip strip and reloads the player with the selected
 * clip's trimmed range and speed. Global settings are written straight into the draft object:
 * audio, look, transition, music, logo and voice recording. Imports and logo saves run on one
 * background executor, and finishWith copies the clips and text fields back into the draft before
 * returning it.
 */
package com.velbenia.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StudioActivity extends Activity {
    /**
     * Clips in playback order; selected indexes into this list, and each edit that changes its
     * size also resets selected.
     */
    private final List<StudioClip> clips = new ArrayList<>();
    /**
     * Only one worker thread, so video imports and logo saves run one after another in the order
     * they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private ExoPlayer player;
    private LinearLayout strip;
    private TextView summary;
    private EditText titleInput;
    private EditText endInput;
    /**
     * Non-null only while a voice recording is running; record uses this to decide between
     * starting and stopping.
     */
    private MediaRecorder recorder;
    private File recording;
    /**
     * Working copy of the caller's draft. Settings are put into it as they change, and finishWith
     * copies in the clips, title and end text.
     */
    private JSONObject draft = new JSONObject();
    private int selected = 0;

    @Override public void onCreate(Bundle saved){ super.onCreate(saved);
        // A missing extra is parsed as an empty object, and any parse failure also falls back to
        // an empty draft, so the later opt lookups always have an object to read.
        try { draft = new JSONObject(getIntent().getStringExtra("draft") == null ? "{}" : getIntent().getStringExtra("draft")); } catch(Exception e){ draft = new JSONObject(); }
        // Runs before the UI is built so that the first showClip already has the restored clips.
        readClips();
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(11,31,58));
        root.addView(header());
        // Height 0 with weight 1 lets the player fill whatever height the header, summary, strip
        // and the fixed 250dp tool panel leave over.
        player=new ExoPlayer.Builder(this).build(); PlayerView view=new PlayerView(this); view.setPlayer(player); root.addView(view,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        summary=label("先添加视频，再裁掉多余的部分"); summary.setPadding(dp(12),dp(8),dp(12),dp(4)); root.addView(summary);
        HorizontalScrollView clipScroll=new HorizontalScrollView(this); strip=new LinearLayout(this); clipScroll.addView(strip); root.addView(clipScroll);
        ScrollView lower=new ScrollView(this); lower.addView(toolPanel()); root.addView(lower,new LinearLayout.LayoutParams(MATCH_PARENT,dp(250)));
        // showClip uses strip, summary and player, so it can only run after all three exist.
        setContentView(root); showClip();
    }
    /**
     * Both buttons finish the activity. Export is sent as "save" when there are no clips, and
     * finishWith checks that case again.
     */
    private LinearLayout header(){ LinearLayout h=new LinearLayout(this); h.setGravity(Gravity.CENTER_VERTICAL); h.setPadding(dp(8),dp(8),dp(8),dp(8)); Button back=button("保存"); back.setOnClickListener(v->finishWith("save")); h.addView(back); TextView t=label("企业自创"); t.setGravity(Gravity.CENTER); t.setTextSize(18); h.addView(t,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); Button export=button("导出"); export.setOnClickListener(v->finishWith(clips.isEmpty()?"save":"export")); h.addView(export); return h; }
    private LinearLayout toolPanel(){ LinearLayout p=new LinearLayout(this); p.setOrientation(LinearLayout.VERTICAL); p.setPadding(dp(12),dp(8),dp(12),dp(16));
        p.addView(row(action("添加视频",v->addVideos()),action("分割",v->split()),action("删除",v->remove()),action("前移",v->move(-1)),action("后移",v->move(1))));
        p.addView(label("裁掉多余的")); p.addView(row(action("开头少1秒",v->trim(true)),action("结尾少1秒",v->trim(false)),action("用整段",v->resetTrim())));
        p.addView(label("变速")); p.addView(row(speed(0.5f),speed(1f),speed(1.5f),speed(2f),speed(3f)));
        // Captions are read from the draft once, at build time: audio shows as on unless keepAudio
        // is false, and the voice button reads "重录" once a voicePath is stored.
        p.addView(row(action(draft.optBoolean("keepAudio",true)?"原声开":"原声关",v->toggleAudio((Button)v)),action(draft.optString("voicePath").isEmpty()?"录音":"重录",v->record((Button)v)),action("画面",v->cycle("look",new String[]{"original","bright","warm","food","fresh","film"},new String[]{"原片","明亮","暖调","美食","清透","质感"})),action("转场",v->cycle("transition",new String[]{"none","dip","flash","soft"},new String[]{"直接切","黑场","闪白","轻过渡"}))));
        titleInput=field("开头标题，例如：今日特价",draft.optString("title")); endInput=field("片尾一句，例如：欢迎到店",draft.optString("endText")); p.addView(titleInput); p.addView(endInput);
        // The music button shows the chosen track's name when musicName is set, and the generic
        // caption otherwise.
        p.addView(row(action("标题样式",v->cycle("titleStyle",new String[]{"bold","outline","bar","promo","clean","shop"},new String[]{"大标题","描边","字幕条","促销","简约","店名"})),action("店铺标志",v->pickLogo()),action(draft.optString("musicName").isEmpty()?"背景音乐":draft.optString("musicName"),v->cycleMusic((Button)v)))); return p;
    }
    private LinearLayout row(View... views){ LinearLayout r=new LinearLayout(this); for(View v:views) r.addView(v); return r; }
    /**
     * Entries that fail to parse are skipped without notice, so a partly broken array still loads
     * its valid clips.
     */
    private void readClips(){ JSONArray a=draft.optJSONArray("clips"); if(a==null) return; for(int i=0;i<a.length();i++) try{clips.add(StudioClip.fromJson(a.getJSONObject(i)));}catch(Exception ignored){}}
    /**
     * Each strip button shows the clip's output length in seconds; for example, a 0–6000 ms clip
     * at 2x shows "1 3.0秒". The selected clip is loaded with clipping, so the player's timeline
     * starts at startMs and stops at endMs, at the clip's speed. When the list is empty, only the
     * summary text is reset.
     */
    private void showClip(){ strip.removeAllViews(); for(int i=0;i<clips.size();i++){ StudioClip c=clips.get(i); Button b=button((i+1)+" "+(c.outputMs()/1000.0)+"秒"); if(i==selected) b.setTextColor(Color.rgb(11,31,58)); int index=i; b.setOnClickListener(v->{selected=index; showClip();}); strip.addView(b);} if(!clips.isEmpty()&&selected<clips.size()){StudioClip c=clips.get(selected); summary.setText("第"+(selected+1)+"段  "+(c.startMs/1000.0)+"秒 – "+(c.endMs/1000.0)+"秒  "+c.speed+"倍"); MediaItem item=new MediaItem.Builder().setUri(Uri.parse(c.path)).setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder().setStartPositionMs(c.startMs).setEndPositionMs(c.endMs).build()).build(); player.setMediaItem(item); player.setPlaybackSpeed(c.speed); player.prepare(); player.play();} else summary.setText("先添加视频，再裁掉多余的部分"); }
    /**
     * On API 33 and later the video permission is requested first under code 31, and
     * onRequestPermissionsResult calls this method again once it is granted. Results come back
     * under request code 21.
     */
    private void addVideos(){ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.READ_MEDIA_VIDEO},31);return;} startActivityForResult(new Intent(this,VideoPickerActivity.class).putExtra("count",6),21);}    
    private void pickLogo(){ Intent i=new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); startActivityForResult(i,22); }
    /**
     * Request 22 with a URI goes to storeLogo; every other successful result is treated as picked
     * videos. URIs come from ClipData when several are returned, or from getData for a single one.
     * Copies run on io, and each copied clip is added to clips on the UI thread; a failed clip only
     * shows a toast while the rest continue. Afterwards the last clip is selected on the UI thread.
     */
    @Override protected void onActivityResult(int req,int res,Intent data){ super.onActivityResult(req,res,data); if(res!=RESULT_OK||data==null) return; if(req==22&&data.getData()!=null){storeLogo(data.getData());return;} List<Uri> uris=new ArrayList<>(); if(data.getClipData()!=null) for(int j=0;j<data.getClipData().getItemCount();j++) uris.add(data.getClipData().getItemAt(j).getUri()); else if(data.getData()!=null) uris.add(data.getData()); summary.setText("正在导入…"); io.execute(()->{for(Uri u:uris){ try{ StudioClip c=importClip(u); runOnUiThread(()->clips.add(c)); }catch(Exception ignored){ runOnUiThread(()->toast("有一段视频没有导入")); }} runOnUiThread(()->{selected=Math.max(0,clips.size()-1);showClip();}); });
    }
    /**
     * Copies the video into app storage under a random name in 128 KiB chunks, then reads the
     * duration from the copied file. Clips shorter than 400 ms are deleted and rejected. A new
     * clip covers 0 to its full duration at 1x.
     */
    private StudioClip importClip(Uri uri) throws Exception { File dir=new File(getFilesDir(),"local-video"); if(!dir.isDirectory()&&!dir.mkdirs()) throw new IOException("无法保存视频"); File out=new File(dir,UUID.randomUUID()+".mp4"); try(InputStream in=getContentResolver().openInputStream(uri); OutputStream os=new FileOutputStream(out)){byte[] b=new byte[131072];int n;while(in!=null&&(n=in.read(b))!=-1)os.write(b,0,n);} MediaMetadataRetriever r=new MediaMetadataRetriever(); long d; try{r.setDataSource(out.getAbsolutePath()); d=Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));}finally{r.release();} if(d<400){out.delete(); throw new IOException("视频太短");} return new StudioClip(Uri.fromFile(out).toString(),"视频",d,0,d,1f); }
    /**
     * The player's position is added to startMs because the clipped item's timeline starts at
     * startMs; for example, clip 2000–8000 with playback at 1500 splits at 3500. Inserting
     * parts[1] and then parts[0] at the same index keeps the halves in order and leaves the first
     * half selected.
     */
    private void split(){ if(clips.isEmpty()) return; StudioClip c=clips.get(selected); long at=c.startMs+(player==null?(c.endMs-c.startMs)/2:player.getCurrentPosition()); StudioClip[] parts=StudioClip.split(c,at); if(parts==null){toast("这段太短，不能再分");return;} clips.remove(selected); clips.add(selected,parts[1]); clips.add(selected,parts[0]); showClip(); }
    /**
     * After removal, selected is clamped to the new last index, or to 0 when the list is empty.
     */
    private void remove(){ if(clips.isEmpty())return; clips.remove(selected); selected=Math.max(0,Math.min(selected,clips.size()-1)); showClip(); }
    /**
     * The selection follows the moved clip; a move past either end is ignored.
     */
    private void move(int delta){ int n=selected+delta; if(n<0||n>=clips.size())return; StudioClip c=clips.remove(selected); clips.add(n,c); selected=n; showClip(); }
    /**
     * keepAudio defaults to true, so the first tap on a fresh draft stores false.
     */
    private void toggleAudio(Button b){ boolean on=!draft.optBoolean("keepAudio",true); try{draft.put("keepAudio",on);}catch(Exception ignored){} b.setText(on?"原声开":"原声关"); }
    /**
     * A second tap stops the recording. Without microphone permission this method only requests
     * it, and the user has to tap again, because the permission callback re-runs only addVideos.
     * On any failure recorder is released and cleared so the next tap starts over.
     */
    private void record(Button b){ if(recorder!=null){ stopRecording(b); return; } if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},32); return;} try{ if(player!=null) player.pause(); File dir=new File(getFilesDir(),"local-video"); if(!dir.isDirectory()) dir.mkdirs(); recording=new File(dir,UUID.randomUUID()+".m4a"); recorder=new MediaRecorder(); recorder.setAudioSource(MediaRecorder.AudioSource.MIC); recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); recorder.setOutputFile(recording.getAbsolutePath()); recorder.prepare(); recorder.start(); b.setText("停止"); toast("开始录音，说完再点停止"); }catch(Exception e){if(recorder!=null)recorder.release();recorder=null;toast("录音没有开始");} }
    /**
     * Release errors are ignored so that recorder is always cleared. A failed stop, for example
     * right after the start, deletes the file and keeps any earlier voice; otherwise the file is
     * stored as voicePath, replacing any earlier voice.
     */
    private void stopRecording(Button b){ boolean stopped=true; try{recorder.stop();}catch(Exception e){stopped=false;} try{recorder.release();}catch(Exception ignored){} recorder=null; if(!stopped){recording.delete(); b.setText(draft.optString("voicePath").isEmpty()?"录音":"重录"); toast("录音没有成功"); return;} try{draft.put("voicePath",Uri.fromFile(recording).toString());}catch(Exception ignored){} b.setText("重录"); toast("录音已加到成片"); }
    /**
     * Advances to the next id and wraps at the end; for example, transition "soft" at index 3
     * gives (3+1)%4 = 0, which is "none". A stored value that matches no id resets to ids[0].
     */
    private void cycle(String key,String[] ids,String[] names){ String cur=draft.optString(key,ids[0]); int n=0; for(int i=0;i<ids.length;i++) if(ids[i].equals(cur)) n=(i+1)%ids.length; try{draft.put(key,ids[n]);}catch(Exception ignored){} toast(names[n]); }
    /**
     * Cycles through the tracks plus one extra "no music" slot, which is why the modulo is
     * length+1. With 3 choices, the third track gives n=3, which clears path and name, and the
     * next tap picks the first track. No current match also picks the first track.
     */
    private void cycleMusic(Button b){ JSONArray a=draft.optJSONArray("musicChoices"); if(a==null||a.length()==0){toast("还没有可用的背景音乐");return;} String cur=draft.optString("musicPath"); int n=0; for(int i=0;i<a.length();i++) if(cur.equals(a.optJSONObject(i).optString("url"))) n=(i+1)%(a.length()+1); try{ if(n==a.length()){draft.put("musicPath","");draft.put("musicName","");b.setText("背景音乐");} else {JSONObject o=a.getJSONObject(n); draft.put("musicPath",o.optString("url")); draft.put("musicName",o.optString("name")); b.setText(o.optString("name"));}}catch(Exception ignored){} }
    /**
     * Decodes the picked image and re-encodes it as JPEG at quality 90 in app storage; any
     * failure, including an image that cannot be decoded, ends in a toast.
     */
    private void storeLogo(Uri uri){ io.execute(()->{try{File dir=new File(getFilesDir(),"local-video"); if(!dir.isDirectory())dir.mkdirs(); File out=new File(dir,UUID.randomUUID()+".jpg"); try(InputStream in=getContentResolver().openInputStream(uri); OutputStream os=new FileOutputStream(out)){Bitmap b=BitmapFactory.decodeStream(in); b.compress(Bitmap.CompressFormat.JPEG,90,os); b.recycle();} String logo=Uri.fromFile(out).toString(); runOnUiThread(()->{try{draft.put("logoPath",logo);}catch(Exception ignored){} toast("已加上店铺标志");}); }catch(Exception e){runOnUiThread(()->toast("标志没有加上"));} }); }
    /**
     * Each tap removes up to 1000 ms from the chosen end but stops where 300 ms would remain; for
     * example, start-trimming 0–1200 gives 900–1200.
     */
    private void trim(boolean start){ if(clips.isEmpty())return; StudioClip c=clips.get(selected); long s=start?Math.min(c.endMs-300,c.startMs+1000):c.startMs, e=start?c.endMs:Math.max(c.startMs+300,c.endMs-1000); if(e-s<300){toast("这段已经很短了");return;} clips.set(selected,new StudioClip(c.path,c.name,c.durationMs,s,e,c.speed)); showClip(); }
    /**
     * Start goes back to 0 and end to the full duration, or stays at endMs if that is larger.
     */
    private void resetTrim(){ if(clips.isEmpty())return; StudioClip c=clips.get(selected); clips.set(selected,new StudioClip(c.path,c.name,c.durationMs,0,Math.max(c.durationMs,c.endMs),c.speed)); showClip(); }
    /**
     * Only speed changes; the StudioClip constructor limits it to the 0.5–3 range.
     */
    private Button speed(float v){ Button b=button(v+"x"); b.setOnClickListener(x->{ if(clips.isEmpty())return; StudioClip c=clips.get(selected); clips.set(selected,new StudioClip(c.path,c.name,c.durationMs,c.startMs,c.endMs,v)); showClip(); }); return b; }
    /**
     * A recording still running is stopped first, with a throwaway button, so its voicePath is
     * saved. The action is "export" only when clips exist.
     */
    private void finishWith(String a){ if(recorder!=null) stopRecording(button("")); try{ draft.put("title",titleInput.getText().toString().trim()); draft.put("endText",endInput.getText().toString().trim()); JSONArray arr=new JSONArray(); for(StudioClip c:clips) arr.put(c.toJson()); draft.put("clips",arr);}catch(Exception ignored){} setResult(RESULT_OK,new Intent().putExtra("action",clips.isEmpty()&&"export".equals(a)?"save":a).putExtra("draft",draft.toString())); finish(); }
    /**
     * dp scales by display density; for example, 12 at density 2.75 rounds to 33 pixels.
     */
    private Button action(String s,View.OnClickListener l){Button b=button(s);b.setOnClickListener(l);return b;} private Button button(String s){Button b=new Button(this);b.setText(s);b.setTextColor(gold());b.setAllCaps(false);b.setTextSize(13);return b;} private TextView label(String s){TextView t=new TextView(this);t.setText(s);t.setTextColor(Color.WHITE);t.setTextSize(13);return t;} private EditText field(String hint,String value){EditText e=new EditText(this);e.setHint(hint);e.setText(value);e.setTextColor(Color.WHITE);e.setHintTextColor(Color.rgb(170,180,196));e.setSingleLine(true);return e;} private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);} private int gold(){return Color.rgb(226,182,87);} private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}
    /**
     * Only request 31 is retried after a grant; any denial shows the same toast.
     */
    @Override public void onRequestPermissionsResult(int c,String[] p,int[] g){ super.onRequestPermissionsResult(c,p,g); if(g.length>0&&g[0]==PackageManager.PERMISSION_GRANTED){if(c==31)addVideos();}else toast("需要允许后才能继续"); }
    /**
     * Releases the recorder and the player, and shutdownNow interrupts any pending import or logo
     * save.
     */
    @Override protected void onDestroy(){ if(recorder!=null){try{recorder.release();}catch(Exception ignored){}} if(player!=null)player.release(); io.shutdownNow(); super.onDestroy(); }
}
