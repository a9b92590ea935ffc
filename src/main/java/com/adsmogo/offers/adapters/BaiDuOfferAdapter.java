/*
 * Adapts the Baidu app-offers SDK to the MogoOfferAdapter contract. The constructor reads AppID
 * and AppSEC from the offer's JSON key and registers them with the static OffersManager, which
 * getPoints and showOffer then use. SDK failures are logged rather than thrown.
 */
package com.adsmogo.offers.adapters;

import android.content.Context;

import com.adsmogo.offers.MogoOffer;
import com.adsmogo.offers.obj.Offer;
import com.adsmogo.offers.util.MogoOffersUtil;
import com.baidu.mobads.appoffers.OffersManager;

import net.cavas.show.util.L;

import org.json.JSONObject;

public class BaiDuOfferAdapter extends MogoOfferAdapter {

	public BaiDuOfferAdapter(Context context,Offer offer) {
		super(context,offer);
		// If registration throws, construction still succeeds and the failure is only logged.
		try {
			OffersManager.setAppSid(getIdOrKey(offer.key, "AppID"));
			OffersManager.setAppSec(getIdOrKey(offer.key, "AppSEC"));
			
			L.i(MogoOffersUtil.ADSMOGO, "打开百度积分墙");
		} catch (Exception e) {
			L.i(MogoOffersUtil.ADSMOGO, "打开百度积分墙失败:" + e.getMessage());
		}
	}

	/**
	 * Returns "" when keyJson isn't valid JSON or lacks name.
	 */
	public String getIdOrKey(String keyJson, String name) {
		String key = "";
		try {
			// For {"AppID":"x"} and name "AppID" this yields "x"; a missing name makes getString
			// throw, so the catch leaves "".
			key = new JSONObject(keyJson).getString(name);
		} catch (Exception e) {
			L.e(MogoOffersUtil.ADSMOGO, "百度积分墙 请检查您积分墙ID填写是否正确; " + e.getMessage());
		}
		return key;
	}

	@Deprecated
	@Override
	public void handle(Context context) {
		
	}

	@Override
	public long getPoints(Context context,int currencyType) {
		// currencyType is not used; the result is 0 if the SDK call throws, or the fetched balance
		// if pointChange throws.
		int points = 0;
		try {
			points = OffersManager.getPoints(context);
			MogoOffer.pointChange(context, this,offer.type, points);
			L.i(MogoOffersUtil.ADSMOGO, "获取百度积分墙积分");
		} catch (Exception e) {
			L.e(MogoOffersUtil.ADSMOGO, "百度积分墙获取积分失败：" + e.getMessage());
			return points;
		}
		return points;
	}

	@Deprecated
	@Override
	public void spendPoints(Context context,int pointTotal) {
		
	}

	@Deprecated
	@Override
	public void addPoints( Context context,int pointTotal) {
		
	}

	@Override
	public void showOffer(Context context) {
		try {
			OffersManager.showOffers(context);
			L.i(MogoOffersUtil.ADSMOGO, "展示百度积分墙");
		} catch (Exception e) {
			L.e(MogoOffersUtil.ADSMOGO, "百度积分墙显示失败：" + e.getMessage());
		}
	}

	@Override
	public void clear() {
		// Only logs; nothing is released here.
		L.i(MogoOffersUtil.ADSMOGO, "释放百度积分墙");
	}

}
