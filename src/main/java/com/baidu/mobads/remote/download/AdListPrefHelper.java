/*
 * Stores one ad JSON string per package in the "__sdk_remote_adlist" preferences and builds ad
 * lists for requested URLs. saveJson writes the entries that getAdFromPkg and getAdList read back.
 * getAdList parses the request's per-URL counts and walks the download records from DLPrefsHelper
 * in TimestampComparator order. It maps each package to a URL with CacheUtils.fillTemplate and
 * appends that package's stored ad string under the URL, up to the requested count.
 */
package com.baidu.mobads.remote.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;

public class AdListPrefHelper
{
  /**
   * A missing key falls back to "{}", and stored text that does not parse gives an empty object,
   * so this never returns null.
   */
  public static JSONObject getAdFromPkg(Context context, String pkg)
  {
    SharedPreferences preferences = context.getSharedPreferences("__sdk_remote_adlist", 0);
    String adJson = preferences.getString(pkg, "{}");
    try
    {
      return new JSONObject(adJson);
    }
    catch (Exception e)
    {
    }
    return new JSONObject();
  }

  /**
   * The request is a JSON object of URL to wanted count, such as {"u":2}. The result maps each URL
   * to a JSONArray of stored ad JSON strings, not parsed objects. A request that does not parse
   * leaves countByUrl empty, so the result is empty.
   */
  public static JSONObject getAdList(Context context, String request)
  {
    JSONObject result = new JSONObject();
    HashMap countByUrl = new HashMap();
    Logger.debug("AdListPrefHelper.getAdList:需要：" + request);
    try
    {
      JSONObject requestJson = new JSONObject(request);
      Iterator requestKeys = requestJson.keys();
      while (requestKeys.hasNext())
        try
        {
          String url = (String)requestKeys.next();
          countByUrl.put(url, Integer.valueOf(requestJson.getInt(url)));
        }
        catch (Exception e)
        {
          Logger.debug(e);
        }
    }
    catch (Exception e)
    {
      Logger.debug(e);
    }
    try
    {
      JSONObject allPkgPref = DLPrefsHelper.getAllPkgPref(context);
      Iterator pkgKeys = allPkgPref.keys();
      // Packages are keyed by their "ts" value. Two packages whose timestamps compare equal share
      // one key, so only the last one put is kept. Records with no "ts", which read as 0, are left
      // out.
      TreeMap pkgsByTime = new TreeMap(new TimestampComparator());
      while (pkgKeys.hasNext())
        try
        {
          String pkg = (String)pkgKeys.next();
          long ts = ((JSONObject)allPkgPref.get(pkg)).optLong("ts", 0L);
          Logger.debug("AdListPrefHelper.get ts:" + pkg + ":" + ts);
          if (ts != 0L)
            pkgsByTime.put(ts, pkg);
        }
        catch (Exception e)
        {
          Logger.debug(e);
        }
      Iterator timeKeys = pkgsByTime.keySet().iterator();
      while (timeKeys.hasNext())
        try
        {
          String pkg = (String)pkgsByTime.get(((Long)timeKeys.next()).longValue());
          // The template result is matched against the request keys exactly, so a package counts
          // only when its filled URL equals a requested URL string.
          String url = CacheUtils.fillTemplate(context, pkg, "{originalUrl}", new HashMap());
          Logger.debug("AdListPrefHelper.getAdList:" + pkg + ":" + url);
          if (countByUrl.containsKey(url))
          {
            JSONArray ads = result.optJSONArray(url);
            if (ads == null)
              ads = new JSONArray();
            // With {"u":2} and three packages that map to "u", the first two in timestamp order
            // are appended and the third is skipped once the length reaches 2.
            if (ads.length() < ((Integer)countByUrl.get(url)).intValue())
            {
              String adJson = context.getSharedPreferences("__sdk_remote_adlist", 0).getString(pkg, "");
              // A package with no saved ad string is passed over without touching the result, so
              // the URL appears only once some package supplies an ad.
              if (adJson.equals(""))
                continue;
              ads.put(adJson);
            }
            // This runs even when the count is already reached, so a count of 0 still puts "u":[]
            // in the result if any package maps to "u".
            result.put(url, ads);
          }
        }
        catch (Exception e)
        {
          Logger.debug(e);
        }
      Logger.debug("AdListPrefHelper.getAdList:返回" + result);
      return result;
    }
    catch (Exception e)
    {
      Logger.debug(e);
      return result;
    }
  }

  /**
   * Null or empty package names are ignored. commit writes synchronously before returning.
   */
  public static void saveJson(Context context, String pkg, String adJson)
  {
    if ((pkg == null) || ("".equals(pkg)))
      return;
    try
    {
      Logger.debug("AdListPrefHelper.getAdList:保存：" + pkg + ":adJson" + adJson);
      SharedPreferences preferences = context.getSharedPreferences("__sdk_remote_adlist", 0);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString(pkg, adJson);
      editor.commit();
      return;
    }
    catch (Exception e)
    {
      Logger.debug("PrefsHelper", e.toString());
    }
  }
}
