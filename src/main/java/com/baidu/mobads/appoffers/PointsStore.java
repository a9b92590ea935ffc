/*
 * Keeps the app's point balance and currency name in private SharedPreferences, storing the
 * balance encrypted with a key built from the package name and a fresh salt on every write.
 * Callers reach one shared instance through getInstance. addPoints and subPoints read the balance
 * through getPoints, check the result, and write it back through savePoints, which then notifies
 * the current listener. The balance methods are synchronized on that instance, so one
 * read-modify-write cannot interleave with another.
 */
package com.baidu.mobads.appoffers;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.mobads.appoffers.util.OffersLog;

class PointsStore {
    private static PointsStore instance = null;
    /**
     * The default listener only logs; setting it to null makes savePoints skip notification.
     */
    PointsChangeListener listener = new PointsChangeListener() {
        @Override
        public void onPointsChanged(int points) {
            OffersLog.debug("SDK", "onPointsChanged", points);
        }
    };

    public static PointsStore getInstance() {
        if(instance == null) {
            instance = new PointsStore();
        }

        return instance;
    }

    public String getCurrencyName(Context context) {
        // Returned as is when reading or decoding the stored name throws; otherwise the stored
        // value is decoded, or the built-in encoded default when nothing was saved.
        String name = "积分";

        try {
            SharedPreferences prefs = context.getSharedPreferences("89438CB21161B4222CE47F9AD5AC0A2E", Context.MODE_PRIVATE);
            String encoded = prefs.getString("2DDC3147B8BAB43565B3287A6576EA9F", "56ev5YiG");
            name = new String(CryptoUtil.decode(encoded));
        } catch (Exception e) {
            OffersLog.debug("SDK", "getCurrencyName", e);
        }

        return name;
    }

    /**
     * Stores the name encoded under the same key getCurrencyName reads, and returns false if
     * encoding or writing throws, for example on a null name.
     */
    protected boolean setCurrencyName(Context context, String name) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("89438CB21161B4222CE47F9AD5AC0A2E", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("2DDC3147B8BAB43565B3287A6576EA9F", CryptoUtil.encode(name.getBytes()));
            editor.commit();
            return true;
        } catch (Exception e) {
            OffersLog.debug("SDK", "setCurrencyName", e);
            return false;
        }
    }

    public synchronized int getPoints(Context context) {
        int points = 0;

        try {
            SharedPreferences prefs = context.getSharedPreferences("89438CB21161B4222CE47F9AD5AC0A2E", Context.MODE_PRIVATE);
            String storedPoints = prefs.getString("41E9FCD8ED9F27A38F3526F9D2B74D3C", null);
            String storedSalt = prefs.getString("E26F085B8BC51821170300832B0CE90A", null);
            // A balance without its salt, or a salt without its balance, cannot be decrypted, so
            // either one missing reads as zero.
            if(storedPoints == null || storedSalt == null) {
                return 0;
            }

            byte[] encrypted = CryptoUtil.decode(storedPoints);
            // The key must be derived exactly as in savePoints, from the trimmed package name, or
            // decryption fails and the balance reads as 0.
            String key = CryptoUtil.encode(context.getPackageName().trim().getBytes());
            byte[] salt = CryptoUtil.decodeSalt(storedSalt);
            byte[] decrypted = CryptoUtil.decrypt(encrypted, key, salt);
            // Any decode, decrypt or parse failure is caught below and leaves points at 0.
            points = Integer.parseInt(new String(decrypted));
        } catch (Exception e) {
            OffersLog.debug("SDK", "getPoints", e);
        }

        return points;
    }

    public synchronized boolean addPoints(Context context, int points) {
        try {
            // Zero and negative amounts are rejected rather than treated as a subtraction.
            if(points <= 0) {
                OffersLog.debug("SDK", "addPoints", "error: points negative");
                return false;
            }

            int current = this.getPoints(context);
            int total = current + points;
            // Int addition wraps on overflow, so with both values positive, 2147483600 plus 100
            // comes out negative; a non-positive total means the sum passed Integer.MAX_VALUE.
            if(total <= 0) {
                OffersLog.debug("SDK", "addPoints", "error: points overflow");
                return false;
            }

            return this.savePoints(context, total);
        } catch (Exception e) {
            OffersLog.debug("SDK", "addPoints", e);
            return false;
        }
    }

    public synchronized boolean subPoints(Context context, int points) {
        try {
            if(points <= 0) {
                OffersLog.debug("SDK", "subPoints", "error: points negative");
                return false;
            }

            int current = this.getPoints(context);
            int remaining = current - points;
            // The balance may reach exactly 0 but never go below it; 30 minus 50 gives -20 and is
            // refused without writing.
            if(remaining < 0) {
                OffersLog.debug("SDK", "subPoints", "erro: points not enough");
                return false;
            }

            return this.savePoints(context, remaining);
        } catch (Exception e) {
            OffersLog.debug("SDK", "subPoints", e);
            return false;
        }
    }

    public synchronized boolean savePoints(Context context, int points) {
        try {
            String pointsText = points + "";
            byte[] pointsBytes = pointsText.getBytes();
            String key = CryptoUtil.encode(context.getPackageName().trim().getBytes());
            // A new salt is made on every save and stored beside the ciphertext, so getPoints must
            // read both values from the same write.
            byte[] salt = CryptoUtil.newSalt();
            byte[] encrypted = CryptoUtil.encrypt(pointsBytes, key, salt);
            String storedSalt = CryptoUtil.encodeSalt(salt);
            String storedPoints = CryptoUtil.encode(encrypted);
            SharedPreferences prefs = context.getSharedPreferences("89438CB21161B4222CE47F9AD5AC0A2E", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("41E9FCD8ED9F27A38F3526F9D2B74D3C", storedPoints);
            editor.putString("E26F085B8BC51821170300832B0CE90A", storedSalt);
            editor.commit();
            // Runs after the commit, on the caller's thread, while the instance lock is still
            // held.
            if(this.listener != null) {
                this.listener.onPointsChanged(points);
            }

            return true;
        } catch (Exception e) {
            OffersLog.debug("SDK", "savePoints", e);
            return false;
        }
    }

    public void setPointsChangeListener(PointsChangeListener listener) {
        this.listener = listener;
    }
}
