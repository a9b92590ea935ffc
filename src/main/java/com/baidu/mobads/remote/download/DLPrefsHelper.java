/*
 * Keeps every download record as one JSON string under the key "pkgs" in the "__sdk_remote_dl"
 * preferences, as an object that maps package name to record. Every reader parses that string
 * afresh. The two writers parse it, change or create one package's entry and write the whole
 * object back with commit. The two not-complete queries skip records whose "dl" status is 2, 3 or
 * 5. They also skip records that lack an integer "dl".
 */
package com.baidu.mobads.remote.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.util.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DLPrefsHelper
{
  int counter = 0;

  /**
   * Returns the whole package map. Stored text that does not parse gives an empty object.
   */
  public static JSONObject getAllPkgPref(Context context)
  {
    SharedPreferences preferences = context.getSharedPreferences("__sdk_remote_dl", 0);
    JSONObject result = new JSONObject();
    try
    {
      return new JSONObject(preferences.getString("pkgs", "{}"));
    }
    catch (Exception e)
    {
      Logger.debug("PrefsHelper", e.getMessage());
    }
    return result;
  }

  /**
   * Returns a freshly parsed copy of one package's record, or an empty object when the package is
   * absent or the store does not parse. Changing the returned object is not saved.
   */
  public static JSONObject getDownloadPrefs(Context context, String pkg)
  {
    SharedPreferences preferences = context.getSharedPreferences("__sdk_remote_dl", 0);
    JSONObject result = new JSONObject();
    JSONObject found;
    try
    {
      found = new JSONObject(preferences.getString("pkgs", "{}")).optJSONObject(pkg);
    }
    catch (Exception e)
    {
      Logger.debug("PrefsHelper ", e.getMessage());
      return result;
    }
    if (found != null)
      return found;
    return result;
  }

  /**
   * Lists the package names still to download. Because && binds tighter than ||, a record is
   * skipped when its status is 2, 3 or 5, or when its "dlWay" is 1 and AdManager.getActiveType is
   * not "wifi". For example, dl 1 with dlWay 1 is skipped off wifi and listed on wifi.
   */
  public static JSONArray getNotCompletePkg(Context context)
  {
    JSONArray result = new JSONArray();
    SharedPreferences preferences = context.getSharedPreferences("__sdk_remote_dl", 0);
    try
    {
      JSONObject pkgs = new JSONObject(preferences.getString("pkgs", "{}"));
      Iterator keys = pkgs.keys();
      while (keys.hasNext())
        try
        {
          // Each record has its own try, so one bad record is logged and the rest are still
          // scanned.
          String pkg = (String)keys.next();
          JSONObject entry = (JSONObject)pkgs.get(pkg);
          int status = entry.getInt("dl");
          if (entry.optInt("dlWay", 0) == 1 && !AdManager.getActiveType(context).equals("wifi")
              || status == 3 || status == 5 || status == 2)
            continue;
          result.put(pkg);
        }
        catch (Exception e)
        {
          Logger.debug("PrefsHelper", e.getMessage());
        }
    }
    catch (Exception e)
    {
      Logger.debug("PrefsHelper.getNotCompletePkg", e.getMessage());
    }
    Logger.debug("PrefsHelper.getNotCompletePkg:" + result);
    return result;
  }

  /**
   * Builds a summary object for each package not in status 2, 3 or 5. It has no network check,
   * unlike getNotCompletePkg.
   */
  public static JSONArray getNotCompleteUrl(Context context)
  {
    JSONArray result = new JSONArray();
    SharedPreferences preferences = context.getSharedPreferences("__sdk_remote_dl", 0);
    try
    {
      JSONObject pkgs = new JSONObject(preferences.getString("pkgs", "{}"));
      Iterator keys = pkgs.keys();
      while (keys.hasNext())
        try
        {
          String pkg = (String)keys.next();
          JSONObject entry = (JSONObject)pkgs.get(pkg);
          int status = entry.getInt("dl");
          if ((status != 3) && (status != 5) && (status != 2))
          {
            JSONObject item = new JSONObject();
            // get throws when "adid", "url", "name" or "title" is absent, which drops that record.
            // The opt fields fall back instead, for example contentLength to -1 and the flags to
            // false or 0.
            item.put("adid", entry.get("adid"));
            item.put("url", entry.get("url"));
            item.put("name", entry.get("name"));
            item.put("title", entry.get("title"));
            item.put("pkg", pkg);
            item.put("autoOpen", entry.optBoolean("autoOpen", false));
            item.put("popNotif", entry.optBoolean("popNotif", false));
            item.put("dlWay", entry.optInt("dlWay", 0));
            item.put("dlCnt", entry.optInt("dlCnt", 0));
            item.put("bdl", entry.optBoolean("bdl", false));
            item.put("contentLength", entry.optLong("contentLength", -1L));
            item.put("cancelState", entry.optInt("cancelState", 0));
            item.put("canDelete", entry.optInt("canDelete", 0));
            result.put(item);
          }
        }
        catch (Exception e)
        {
          Logger.debug("PrefsHelper", e.getMessage());
        }
    }
    catch (Exception e)
    {
      Logger.debug("PrefsHelper", e.getMessage());
    }
    Logger.debug("PrefsHelper.getNotCompleteUrl:" + result);
    return result;
  }

  /**
   * Merges string values into one package's record, creating the record if it is absent. Null or
   * empty package names and a null map are ignored.
   */
  public static void saveAkey(Context context, String pkg, HashMap<String, String> values)
  {
    if ((pkg == null) || ("".equals(pkg)) || (values == null))
      return;
    try
    {
      SharedPreferences preferences = context.getSharedPreferences("__sdk_remote_dl", 0);
      JSONObject pkgs = new JSONObject(preferences.getString("pkgs", "{}"));
      JSONObject entry;
      if (pkgs.has(pkg))
        entry = pkgs.getJSONObject(pkg);
      else
        entry = new JSONObject();
      Iterator<String> keys = values.keySet().iterator();
      while (keys.hasNext())
      {
        String key = keys.next();
        String value = values.get(key);
        if (entry.optString(key, "not_exist").equals("not_exsit"))
          continue;
        // Values are stored as JSON strings, replacing any earlier value under the same key.
        entry.put(key, value);
      }
      pkgs.put(pkg, entry);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("pkgs", pkgs.toString());
      editor.commit();
      return;
    }
    catch (Exception e)
    {
      Logger.debug(e);
    }
  }

  /**
   * Creates or updates a package's record. Calls with a null or empty package name or an adId of
   * -1 are ignored.
   */
  public static void saveDownloadStatus(Context context, String pkg, int status, int adId, String url, String name, String title, long contentLength, boolean autoOpen, boolean popNotif, int dlWay, int dlCount, boolean bdl, int cancelState, int canDelete)
  {
    if ((pkg == null) || ("".equals(pkg)) || (adId == -1))
      return;
    try
    {
      SharedPreferences preferences = context.getSharedPreferences("__sdk_remote_dl", 0);
      JSONObject pkgs = new JSONObject(preferences.getString("pkgs", "{}"));
      JSONObject entry;
      if (pkgs.has(pkg))
        entry = pkgs.getJSONObject(pkg);
      else
        entry = new JSONObject();
      entry.put("dl", status);
      entry.put("is", 0);
      entry.put("adid", adId);
      entry.put("url", url);
      entry.put("name", name);
      entry.put("title", title);
      entry.put("dlTunnel", 3);
      entry.put("autoOpen", autoOpen);
      entry.put("popNotif", popNotif);
      entry.put("dlWay", dlWay);
      // "ts" is kept from the first save, and "dlTime" measures from it. A first save at 1000 ms
      // stores ts 1000 and dlTime 0. A later save at 5000 ms keeps ts 1000 and stores dlTime 4000.
      long ts = entry.optLong("ts", System.currentTimeMillis());
      entry.put("ts", ts);
      entry.put("dlCnt", dlCount);
      entry.put("dlTime", System.currentTimeMillis() - ts);
      // A length of zero or less is not written, so an unknown length keeps any length stored
      // earlier.
      if (contentLength > 0L)
        entry.put("contentLength", contentLength);
      entry.put("bdl", bdl);
      entry.put("cancelState", cancelState);
      entry.put("canDelete", canDelete);
      pkgs.put(pkg, entry);
      Logger.debug("DLPrefsHelper.saveDownloadStatus savePage:" + entry, "contentLength:" + contentLength);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("pkgs", pkgs.toString());
      editor.commit();
      return;
    }
    catch (Exception e)
    {
      Logger.debug("PrefsHelper", e.toString());
    }
  }
}
