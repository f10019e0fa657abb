/*
 * An immutable clip: a source path, a trimmed [startMs, endMs] window and a playback speed, with
 * JSON conversion for the studio draft. The constructor clamps every value, so times are never
 * negative, the end never comes before the start, and speed stays within 0.5 to 3.
 */
package com.velbenia.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class StudioClip {
    public final String path; public final String name; public final long durationMs; public final long startMs; public final long endMs; public final float speed;
    /**
     * Speed 5 becomes 3 and 0.2 becomes 0.5; an endMs below startMs collapses the clip to zero
     * length.
     */
    public StudioClip(String path, String name, long durationMs, long startMs, long endMs, float speed){ this.path=path; this.name=name==null?"":name; this.durationMs=Math.max(0,durationMs); this.startMs=Math.max(0,startMs); this.endMs=Math.max(this.startMs,endMs); this.speed=speed<0.5f?0.5f:Math.min(3f,speed); }
    /**
     * Playback length after speed, at least 1 ms; for example, 6000 ms at 1.5x gives 4000.
     */
    public long outputMs(){ return Math.max(1, Math.round((endMs-startMs)/speed)); }
    /**
     * Needs a window of at least 600 ms and a split point at least 300 ms from each end, so each
     * half is at least 300 ms long.
     */
    public static StudioClip[] split(StudioClip source, long atMs){ if(source.endMs-source.startMs<600||atMs<source.startMs+300||atMs>source.endMs-300) return null; return new StudioClip[]{ new StudioClip(source.path,source.name,source.durationMs,source.startMs,atMs,source.speed), new StudioClip(source.path,source.name,source.durationMs,atMs,source.endMs,source.speed) }; }
    public JSONObject toJson() throws JSONException{ return new JSONObject().put("path",path).put("name",name).put("durationMs",durationMs).put("startMs",startMs).put("endMs",endMs).put("speed",speed); }
    /**
     * Only path is required; a missing speed reads as 1 and missing times as 0.
     */
    public static StudioClip fromJson(JSONObject item) throws JSONException{ return new StudioClip(item.getString("path"),item.optString("name"),item.optLong("durationMs"),item.optLong("startMs"),item.optLong("endMs"),(float)item.optDouble("speed",1d)); }
}
